/*
 * Stores and reads app data for the logged-in user through one shared DBHelper. The tables are
 * users, messages, devices, groups, group-to-device links in MAP, and generic COMMON_DATA rows.
 * Most queries and updates are scoped to the username taken from Global.instance().getUser() at
 * call time, so they need a logged-in user. Each cursor is closed inside the method that opened
 * it, or by the convertCursor2* helper it is passed to. The COMMON_DATA methods return JSON text
 * carrying a "success" flag of 1 or 0 instead of throwing.
 */
package com.garrevan.lib.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.garrevan.lib.domain.Device;
import com.garrevan.lib.domain.Group;
import com.garrevan.lib.domain.Msg;
import com.garrevan.lib.domain.User;
import com.garrevan.lib.domain.UserExtension;
import com.garrevan.lib.service.GroupManager;
import com.garrevan.lib.util.Global;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton over the shared DBHelper; get it through getInstance, because the
 * constructor is private.
 */
public class DBUtil implements DBConst {
	public static final String TAG = DBUtil.class.getSimpleName();

	/**
	 * Result of dbHelper.insert that the insert methods treat as a failed insert.
	 */
	private static final long INSERT_ERROR = -1;

	/**
	 * Created lazily on the first getInstance call and kept for the rest of the process.
	 */
	private static DBUtil instance;
	private DBHelper dbHelper;

	/**
	 * Synchronized so two threads calling it at once cannot create two instances. It takes the
	 * application context so the long-lived singleton keeps no shorter-lived context, and Global
	 * must already hold a context when this first runs.
	 */
	public static synchronized DBUtil getInstance() {
		if (instance == null) {
			instance = new DBUtil(Global.instance().getContext().getApplicationContext());
		}
		return instance;
	}

	private DBUtil(Context context) {
		this.dbHelper = new DBHelper(context);
	}

	/**
	 * True when at least one USER row has this username; the finally block closes the cursor even
	 * though the method returns from inside the try.
	 */
	private boolean userExist(String username) {
		String sql = "select * from USER where USERNAME=?";
		Cursor cursor = dbHelper.rawQuery(sql, new String[] { username });
		try {
			return cursor.moveToNext();
		} finally {
			cursor.close();
		}
	}

	/**
	 * Insert-or-update keyed by username. A null user, username or password returns false and
	 * touches nothing. For an existing user only PASSWORD and APIKEY are rewritten and the other
	 * stored profile columns keep their values. That branch returns true whatever the update
	 * matched, because updateUser returns nothing.
	 */
	public boolean addUser(User user) {
		boolean ret = true;
		if (user == null || user.getUsername() == null || user.getPassword() == null) {
			return false;
		}
		ContentValues cv = new ContentValues();
		if (userExist(user.getUsername())) {
			cv.put("PASSWORD", user.getPassword());
			cv.put("APIKEY", user.getAPIkey());
			DBUtil.getInstance().updateUser(user.getUsername(), cv);
		} else {
			cv.put("USERNAME", user.getUsername());
			cv.put("NICKNAME", user.getNickname());
			cv.put("TELEPHONE", user.getTelephone());
			cv.put("PASSWORD", user.getPassword());
			cv.put("USERTYPE", user.getUserType());
			cv.put("APIKEY", user.getAPIkey());
			cv.put("SUBSCRIBE", user.getSubscribe());
			cv.put("AVATAR", user.getAvatar());
			cv.put("EMAIL", user.getEmail());
			cv.put("EXTPROP", user.getExtProp());
			// Only a new user gets all profile columns; an insert result equal to INSERT_ERROR
			// makes the method return false.
			long id = dbHelper.insert("USER", null, cv);
			if (id == INSERT_ERROR) {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Fills the given User in place instead of returning one. With a null username the query has
	 * no filter and only the first row of the whole table is read. Any exception is printed and
	 * swallowed, so the fields set before the failure stay set and the rest keep their earlier
	 * values.
	 */
	public void loadUser(User user) {
		if (user == null)
			return;
		String sql = "select * from USER";
		String[] condition = null;
		if (user.getUsername() != null) {
			sql += " where USERNAME=?";
			condition = new String[] { user.getUsername() };
		}
		Cursor cursor = dbHelper.rawQuery(sql, condition);
		if (cursor != null) {
			try {
				if (cursor.moveToNext()) {
					user.setNickname(cursor.getString(cursor.getColumnIndex("NICKNAME")));
					user.setTelephone(cursor.getString(cursor.getColumnIndex("TELEPHONE")));
					user.setPassword(cursor.getString(cursor.getColumnIndex("PASSWORD")));
					user.setAPIkey(cursor.getString(cursor.getColumnIndex("APIKEY")));
					user.setAvatar(cursor.getString(cursor.getColumnIndex("AVATAR")));
					user.setSubscribe(cursor.getString(cursor.getColumnIndex("SUBSCRIBE")));
					user.setEmail(cursor.getString(cursor.getColumnIndex("EMAIL")));
					user.setExtProp(cursor.getString(cursor.getColumnIndex("EXTPROP")));
					// USERTYPE is read as text and parsed; a null or non-numeric value throws, so
					// the catch below skips the UserExtension step.
					user.setUserType(Integer.parseInt(cursor.getString(cursor.getColumnIndex("USERTYPE"))));
					// EXTPROP holds JSON that Gson maps onto UserExtension; an empty or null value
					// leaves the extension untouched.
					if (!TextUtils.isEmpty(user.getExtProp())) {
						Gson gson = new Gson();
						UserExtension userExt = gson.fromJson(user.getExtProp(), UserExtension.class);
						user.setUserExtent(userExt);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}
		}
	}

	/**
	 * 更新用户表
	 * 
	 * @param condi
	 * @param values
	 */
	public void updateUser(String condi, ContentValues values) {
		// Matches rows by username only, so condi must be a username and not a general where
		// clause.
		String whereClause = "USERNAME=?";
		dbHelper.update("USER", values, whereClause, new String[] { condi });
	}

	/**
	 * 向消息表添加消息
	 * 
	 * @param msg
	 */
	public long addMsg(Msg msg) {
		// Returns the new row id, or 0 both for a null msg and for a failed insert, so callers
		// treat 0 as "not stored".
		long result = 0;
		if (msg == null)
			return result;
		ContentValues cv = new ContentValues();
		cv.put("TITLE", msg.getTitle());
		cv.put("DESCRIPTION", msg.getDescription());
		cv.put("CONTENT", msg.getContent());
		cv.put("DEVICE", msg.getDeviceId());
		cv.put("RECV_TIME", msg.getRecvTime());
		cv.put("ISREAD", msg.getIsRead());
		cv.put("TYPE", msg.getType());
		cv.put("LEVEL", msg.getLevel());
		cv.put("OFFICIALID", msg.getOfficialId());
		cv.put("DUSER", msg.getUser());

		long id = dbHelper.insert("MSG", null, cv);// 添加记录
		if (id == INSERT_ERROR)
			id = 0;
		result = id;
		return result;
	}

	/**
	 * 
	 * 删除Msg表中对应id的消息msgId为id
	 * 
	 * @param msgId
	 */

	public void deleteMsg(String msgId) {
		dbHelper.delete("MSG", "ID=?", new String[] { msgId });
	}

	/**
	 * 返回指定did的所有的消息，如果did=null则返回所有的消息
	 * 
	 * @param did
	 */

	public List<Msg> getAllMsg(String did) {
		// Filters by device only and not by DUSER, so it can return messages of every user; newest
		// first.
		List<Msg> result = new ArrayList<Msg>();
		String sql = "select * from MSG";
		String[] args = null;
		if (did != null) {
			sql += " where DEVICE=?";
			args = new String[] { did };
		}
		sql += " order by RECV_TIME desc";
		Cursor cursor = dbHelper.rawQuery(sql, args);
		convertCursor2Msg(cursor, result);
		return result;
	}

	/**
	 * 更新消息表
	 * 
	 * @param v
	 * @param whereClause
	 * @param whereArgs
	 */

	public void updateMsg(ContentValues v, String whereClause, String[] whereArgs) {
		dbHelper.update("MSG", v, whereClause, whereArgs);
	}

	public int getUnReadMsgCount(String deviceId) {
		int count = 0;
		// String.valueOf turns a null username into the text "null", so the query still runs and a
		// null username throws nothing here.
		String username = String.valueOf(Global.instance().getUser().getUsername());
		String[] args = new String[] { username };
		StringBuffer sql = new StringBuffer();
		sql.append("select count(*) from MSG where ISREAD='0' and DUSER=?");
		if (deviceId != null) {
			sql.append(" and DEVICE=?");
			// The argument array is rebuilt so its order matches the placeholders: username first,
			// then device.
			args = new String[] { username, deviceId };
		}
		Cursor cursor = dbHelper.rawQuery(sql.toString(), args);
		try {
			if (cursor.moveToNext()) {
				count = cursor.getInt(0);
			}
		} finally {
			cursor.close();
		}
		return count;
	}

	/**
	 * 按附加条件查询当前用户的未读消息条数；
	 * 
	 * @param condi
	 * @param pkId
	 */
	public int getUnReadMsgCount(String condi, String[] pkId) {
		int count = 0;
		StringBuffer sql = new StringBuffer();
		sql.append("select count(*) from MSG where ISREAD='0' and DUSER=?");
		if (!TextUtils.isEmpty(condi)) {
			sql.append(" " + condi);
		}
		String[] args = prependArg(String.valueOf(Global.instance().getUser().getUsername()), pkId);
		Cursor cursor = dbHelper.rawQuery(sql.toString(), args);
		try {
			if (cursor.moveToNext()) {
				count = cursor.getInt(0);
			}
		} finally {
			cursor.close();
		}
		return count;
	}

	/**
	 * 按附加条件分页加载当前用户的消息，按接收时间倒序
	 * 
	 * @param offset
	 * @param pageSize
	 * @param condi
	 * @param values
	 */
	public List<Msg> getMsgWithPage(int offset, int pageSize, String condi, String[] values) {
		// Same condi and values contract as the conditional getUnReadMsgCount; condi is inserted
		// before the ordering and limit clauses.
		List<Msg> result = new ArrayList<Msg>();
		String sql = "select * from MSG where DUSER=?";
		if (!TextUtils.isEmpty(condi)) {
			sql += (" " + condi);
		}
		// offset is the number of rows already loaded. For example, offset 20 with pageSize 10
		// gives "limit 20,10", which skips the 20 newest rows and returns rows 21 to 30.
		sql += " order by RECV_TIME desc limit " + offset + "," + pageSize;
		String[] args = prependArg(String.valueOf(Global.instance().getUser().getUsername()), values);
		Cursor cursor = dbHelper.rawQuery(sql, args);
		convertCursor2Msg(cursor, result);
		return result;
	}

	/**
	 * Builds the bind array for queries whose first placeholder is the username. For example, null
	 * gives {first}, and {"a","b"} gives {first,"a","b"}.
	 */
	private static String[] prependArg(String first, String[] rest) {
		if (rest == null) {
			return new String[] { first };
		}
		String[] args = new String[rest.length + 1];
		args[0] = first;
		System.arraycopy(rest, 0, args, 1, rest.length);
		return args;
	}

	/**
	 * Wraps a name in double quotes and doubles any quote inside, so SQLite reads it as one column
	 * name and not as SQL. For example, ab"c becomes "ab""c".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Returns the first message with this ID, or null when none matches.
	 */
	public Msg getMsgWithId(String id, String[] values) {
		List<Msg> result = new ArrayList<Msg>();
		String sql = "select * from MSG where ID=?";
		Cursor cursor = dbHelper.rawQuery(sql, new String[] { String.valueOf(id) });
		convertCursor2Msg(cursor, result);
		return result.size() <= 0 ? null : result.get(0);
	}

	/**
	 * Appends to the caller's list and always closes the cursor. An exception ends the loop early,
	 * and rows already read stay in the list. The DUSER column is not copied into Msg.
	 */
	public void convertCursor2Msg(Cursor cursor, List<Msg> result) {
		try {
			while (cursor.moveToNext()) {
				Msg m = new Msg();
				m.setId(cursor.getString(cursor.getColumnIndex("ID")));
				m.setTitle(cursor.getString(cursor.getColumnIndex("TITLE")));// 设置消息的标题
				// 消息的内容
				m.setDescription(cursor.getString(cursor.getColumnIndex("DESCRIPTION")));
				m.setContent(cursor.getString(cursor.getColumnIndex("CONTENT")));
				m.setDeviceId(cursor.getString(cursor.getColumnIndex("DEVICE")));
				m.setRecvTime(cursor.getString(cursor.getColumnIndex("RECV_TIME")));
				m.setIsRead(cursor.getString(cursor.getColumnIndex("ISREAD")));
				m.setLevel(cursor.getString(cursor.getColumnIndex("LEVEL")));
				m.setOfficialId(cursor.getString(cursor.getColumnIndex("OFFICIALID")));
				m.setType(cursor.getString(cursor.getColumnIndex("TYPE")));
				result.add(m);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
	}

	/**
	 * 向设备表添加指定用户的设备，已存在则重新设为显示
	 * 
	 * @param device
	 * @param user
	 */

	public boolean addDevice(Device device, String user) {
		// If the device already exists for this user, it is made visible again, flagged new and
		// renamed, and true is returned without checking the update. Otherwise a new visible,
		// non-default row is inserted, and false is returned only when the insert fails. device
		// must not be null.
		boolean ret = true;
		if (isDeviceExists(device.getId(), user)) {
			ContentValues values = new ContentValues();
			values.put("ISSHOW", "1");
			values.put("NEW", "1");
			values.put("NAME", device.getName());
			updateDevice(device.getId(), values);
		} else {
			ContentValues cv = new ContentValues();
			cv.put("DID", device.getId());
			cv.put("PID", device.getPid());
			cv.put("MODEL", device.getType());
			cv.put("NAME", device.getName());
			cv.put("NEW", "1");
			cv.put("ISSHOW", "1");
			cv.put("ISDEFAULT", "0");
			cv.put("DUSER", user);
			cv.put("VERSION", device.getVersion());
			long result = dbHelper.insert("DEVICE", null, cv);
			if (result == INSERT_ERROR) {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * 判断指定用户下device did是否存在
	 * 
	 * @param did
	 * @param user
	 */
	public boolean isDeviceExists(String did, String user) {
		// True when this user already has a row for this did, visible or hidden.
		String sql = "select * from DEVICE where DID=? and DUSER=?";
		Cursor cursor = dbHelper.rawQuery(sql, new String[] { did, user });
		try {
			return cursor.moveToNext();
		} finally {
			cursor.close();
		}
	}

	/**
	 * Soft delete: the row stays with ISSHOW set to "0", so addDevice can later restore it.
	 * Returns the number of rows updated.
	 */
	public int delDevice(String did, String user) {
		String whereClause = "DUSER=? and DID=?";
		ContentValues cv = new ContentValues();
		cv.put("ISSHOW", "0");
		return dbHelper.update("DEVICE", cv, whereClause, new String[] { Global.instance().getUser().getUsername(), did });
	}

	/**
	 * With a user, only that user's visible devices are returned. With null, the query has no
	 * filter and returns every row, including hidden ones.
	 */
	public List<Device> getDevice(String user) {
		List<Device> list = new ArrayList<Device>();
		String[] condition = null;
		String sql = "select * from DEVICE";
		if (user != null) {
			sql += " where DUSER=? and ISSHOW=?";
			condition = new String[] { user, "1" };
		}
		Cursor cursor = dbHelper.rawQuery(sql, condition);
		convertCursor2Device(cursor, list);
		return list;
	}

	/**
	 * Returns the first matching row as a Device, or null when nothing matches.
	 */
	public Device getDeviceByDid(String did, String user) {
		List<Device> list = new ArrayList<Device>();
		String[] condition = null;
		String sql = "select * from DEVICE";
		if (user != null) {
			sql += " where DUSER=? and DID=?";
			condition = new String[] { user, did };
		}
		Cursor cursor = dbHelper.rawQuery(sql, condition);
		convertCursor2Device(cursor, list);
		return list.size() > 0 ? list.get(0) : null;
	}

	/**
	 * Appends to the caller's list and always closes the cursor; NEW and ISDEFAULT become booleans
	 * only when they equal "1".
	 */
	public void convertCursor2Device(Cursor cursor, List<Device> result) {
		try {
			while (cursor.moveToNext()) {
				Device d = new Device();
				d.setId(cursor.getString(cursor.getColumnIndex("DID")));// 设置did
				d.setName(cursor.getString(cursor.getColumnIndex("NAME")));// 设置设备名字
				d.setType(cursor.getString(cursor.getColumnIndex("MODEL")));// 设置设备类型
				String isNew = cursor.getString(cursor.getColumnIndex("NEW"));
				d.setFirstShow("1".equals(isNew));
				String isDefault = cursor.getString(cursor.getColumnIndex("ISDEFAULT"));
				d.setDefault("1".equals(isDefault));
				// msgId is not stored but rebuilt on each load. Math.random()*100 cast to int
				// gives 0 to 99; if Global.nid() returns 17 and Math.random() gives 0.384, msgId
				// is "1738".
				d.setMsgId(String.valueOf(Global.nid()) + (int) (Math.random() * 100));
				d.setPid(cursor.getString(cursor.getColumnIndex("PID")));
				d.setVersion(cursor.getString(cursor.getColumnIndex("VERSION")));
				result.add(d);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
	}

	/**
	 * Scoped to the logged-in user and the did, so a device with the same did under another user
	 * is unaffected.
	 */
	public void updateDevice(String did, ContentValues values) {
		String whereClause = "DUSER=? and DID=?";
		dbHelper.update("DEVICE", values, whereClause, new String[] { Global.instance().getUser().getUsername(), did });
	}

	/**
	 * Deleting first makes a repeated add replace the group's row instead of adding a second row
	 * with the same GID.
	 */
	public void addGroup(String groupId, String groupName) {
		deleteGroup(groupId);
		ContentValues values = new ContentValues();
		values.put("GUSER", Global.instance().getUser().getUsername());
		values.put("GID", groupId);
		values.put("NAME", groupName);
		dbHelper.insert("GROUP_TABLE", null, values);
	}

	public void deleteGroup(String groupId) {
		String whereClause = "GUSER=? and GID=?";
		dbHelper.delete("GROUP_TABLE", whereClause, new String[] { Global.instance().getUser().getUsername(), groupId });
	}

	/**
	 * Removes only the logged-in user's groups; MAP rows are left in place.
	 */
	public void deleteAllGroup() {
		String whereClause = "GUSER=?";
		dbHelper.delete("GROUP_TABLE", whereClause, new String[] { Global.instance().getUser().getUsername() });
	}

	/**
	 * Rebuilds GroupManager's contents from the table, clearing it first so stale groups do not
	 * remain. GID is parsed as an integer, and each group costs one extra MAP query for its device
	 * ids.
	 */
	public void getLocalGroupList() {
		GroupManager.instance().clear();
		String whereClause = "GUSER=?";
		Cursor cursor = dbHelper.query("GROUP_TABLE", null, whereClause, new String[] { Global.instance().getUser().getUsername() }, null, null, null);
		while (cursor.moveToNext()) {
			Group group = new Group();
			group.setGroupId(Integer.valueOf(cursor.getString(cursor.getColumnIndex("GID"))));
			group.setName(cursor.getString(cursor.getColumnIndex("NAME")));
			group.setDids(getGroupDidsFromMap(cursor.getString(cursor.getColumnIndex("GID"))));
			GroupManager.instance().addGroup(group);
		}
		cursor.close();
	}

	public void updateGroup(String groupId, String groupName) {
		ContentValues values = new ContentValues();
		values.put("NAME", groupName);
		String whereClause = "GUSER=? and GID=?";
		dbHelper.update("GROUP_TABLE", values, whereClause, new String[] { Global.instance().getUser().getUsername(), groupId });
	}

	/**
	 * Replaces the user's whole group list with the given one; device links in MAP are not changed
	 * here.
	 */
	public void updateAllGroup(ArrayList<Group> groups) {
		deleteAllGroup();
		for (Group group : groups) {
			addGroup(String.valueOf(group.getGroupId()), group.getName());
		}
	}

	/**
	 * Replaces the group's device links: old rows are deleted first, and a null set just leaves
	 * the group with none. The HashSet cannot hold a device id twice.
	 */
	public void insertMapSetData(int groupId, HashSet<String> deviceSet) {
		deleteMapData(groupId);
		if (deviceSet != null) {
			Iterator<String> iterator = deviceSet.iterator();
			while (iterator.hasNext()) {
				String deviceId = iterator.next();
				insertMapData(groupId, deviceId);
			}
		}
	}

	/**
	 * Adds one link row without checking for an existing one, so calling it twice with the same
	 * ids stores two rows.
	 */
	public void insertMapData(int groupId, String deviceId) {
		ContentValues values = new ContentValues();
		values.put("MUSER", Global.instance().getUser().getUsername());
		values.put("GROUPID", groupId);
		values.put("DEVICEID", deviceId);
		dbHelper.insert("MAP", null, values);

	}

	public void deleteMapData(int groupId) {
		String whereClause = "MUSER=? and GROUPID=?";
		dbHelper.delete("MAP", whereClause, new String[] { Global.instance().getUser().getUsername(), String.valueOf(groupId) });
	}

	/**
	 * Returns an empty set when the group has no links.
	 */
	public HashSet<String> getGroupDidsFromMap(String groupId) {
		Cursor cursor = dbHelper.query("MAP", null, "MUSER=? and GROUPID=?", new String[] { Global.instance().getUser().getUsername(), groupId },
				null, null, null);
		HashSet<String> devices = new HashSet<String>();
		while (cursor.moveToNext()) {
			String deviceId = cursor.getString(cursor.getColumnIndex("DEVICEID"));
			devices.add(deviceId);
		}
		cursor.close();
		return devices;
	}

	/**
	 * 新增通用数据
	 * 
	 * @param dataJSON
	 */
	public String addCommonData(JSONObject dataJSON) {
		Iterator<String> keyIt = dataJSON.keys();
		ContentValues cv = new ContentValues();
		JSONObject ret = new JSONObject();
		try {
			// Success is set first and overwritten with 0 on either failure path.
			ret.put("success", 1);
			while (keyIt.hasNext()) {
				String key = keyIt.next();
				String value = dataJSON.getString(key);
				cv.put(key, value);
			}
			long result = dbHelper.insert("COMMON_DATA", null, cv);
			if (result == INSERT_ERROR) {
				Log.e(TAG, "配置文件添加数据失败");
				ret.put("success", 0);
			}
		} catch (JSONException e) {
			Log.e(TAG, "配置文件添加数据失败");
			try {
				ret.put("success", 0);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
		return ret.toString();
	}

	/**
	 * 删除通用数据
	 * 
	 * @param id
	 */
	public String delCommonData(String id) {
		JSONObject ret = new JSONObject();
		int flag = dbHelper.delete("COMMON_DATA", "ID=?", new String[] { id });
		try {
			if (flag > 0) {
				ret.put("success", 1);
			} else {
				ret.put("success", 0);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret.toString();
	}

	/**
	 * 更新通用数据
	 * 
	 * @param dataJSON
	 */
	public String updateCommonData(JSONObject dataJSON) {
		Iterator<String> keyIt = dataJSON.keys();
		ContentValues cv = new ContentValues();
		JSONObject ret = new JSONObject();
		String id = null;
		try {
			while (keyIt.hasNext()) {
				String key = keyIt.next();
				if ("ID".equalsIgnoreCase(key)) {
					id = dataJSON.getString(key);
				} else {
					cv.put(key, dataJSON.getString(key));
				}
			}
			// "{}" (more values than params) has no column and no ID, which update refuses: report failure
			int flag = cv.size() > 0 && id != null ? dbHelper.update("COMMON_DATA", cv, "ID=?", new String[] { id }) : 0;
			if (flag > 0) {
				ret.put("success", 1);
			} else {
				ret.put("success", 0);
			}
		} catch (JSONException e) {
			Log.e(TAG, "配置文件更新数据失败");
			e.printStackTrace();
		}
		return ret.toString();
	}

	/**
	 * 查询通用数据
	 * 
	 * @param dataType
	 * @param sortName
	 * @param sortType
	 */
	public String queryCommonData(String dataType, String sortName, String sortType) {
		StringBuffer sqlSB = new StringBuffer();
		sqlSB.append("select * from COMMON_DATA where DATA_TYPE=?");
		if (sortName != null) {
			if (sortType == null || !"desc".equalsIgnoreCase(sortType.trim())) {
				sortType = "asc";
			} else {
				sortType = "desc";
			}
			sqlSB.append(" order by ").append(quoteIdentifier(sortName)).append(" ").append(sortType);
		}
		Cursor cursor = dbHelper.rawQuery(sqlSB.toString(), new String[] { String.valueOf(dataType) });
		JSONArray dataArray = new JSONArray();
		JSONObject ret = new JSONObject();
		try {
			ret.put("success", 1);
			while (cursor.moveToNext()) {
				JSONObject temp = new JSONObject();
				// org.json's put with a null value removes the key, so columns that are null in
				// the row are absent from that row's object.
				temp.put("ID", cursor.getString(cursor.getColumnIndex("ID")));
				temp.put("DATA_TYPE", cursor.getString(cursor.getColumnIndex("DATA_TYPE")));
				temp.put("DATA1", cursor.getString(cursor.getColumnIndex("DATA1")));
				temp.put("DATA2", cursor.getString(cursor.getColumnIndex("DATA2")));
				temp.put("DATA3", cursor.getString(cursor.getColumnIndex("DATA3")));
				temp.put("DATA4", cursor.getString(cursor.getColumnIndex("DATA4")));
				temp.put("DATA5", cursor.getString(cursor.getColumnIndex("DATA5")));
				temp.put("DATA6", cursor.getString(cursor.getColumnIndex("DATA6")));
				temp.put("DATA7", cursor.getString(cursor.getColumnIndex("DATA7")));
				temp.put("DATA8", cursor.getString(cursor.getColumnIndex("DATA8")));
				temp.put("DATA9", cursor.getString(cursor.getColumnIndex("DATA9")));
				temp.put("DATA10", cursor.getString(cursor.getColumnIndex("DATA10")));
				temp.put("DATA11", cursor.getString(cursor.getColumnIndex("DATA11")));
				temp.put("DATA12", cursor.getString(cursor.getColumnIndex("DATA12")));
				temp.put("DATA13", cursor.getString(cursor.getColumnIndex("DATA13")));
				temp.put("DATA14", cursor.getString(cursor.getColumnIndex("DATA14")));
				temp.put("DATA15", cursor.getString(cursor.getColumnIndex("DATA15")));
				dataArray.put(temp);
			}
			ret.put("data", dataArray);
			ret.put("size", dataArray.length());
		} catch (JSONException e) {
			Log.e(TAG, "配置文件查询数据失败");
			try {
				ret.put("success", 0);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		} finally {
			// Closed in finally so the cursor is released even when building the JSON fails.
			cursor.close();
		}
		return ret.toString();
	}

}
