/*
 * Shows one device's screen. The screen is built from the XML layout container loaded for the
 * device id in the launching intent, and it is kept in step with the device's status and user
 * list. loadViewLayout loads the container and attaches its root view. processLogic then requests
 * the user list, sets the offline banner, replays the cached status on a timer thread and fires
 * the layout's "init" listener. handleMsg reacts to UI actions and server replies; the user list
 * it stores decides host status and which delete flow runs. onDestroy fires "close" and detaches
 * the container from the device.
 */
package com.ixtero.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.ixtero.view.R;
import com.ixtero.adapter.ShareManager;
import com.garrevan.lib.action.Listener;
import com.garrevan.lib.core.CloudDialog;
import com.garrevan.lib.domain.Device;
import com.garrevan.lib.message.GetDeviceUsersMessage;
import com.garrevan.lib.message.ModuleUpdateMessage;
import com.garrevan.lib.message.QueryDeviceMessage;
import com.garrevan.lib.message.UnbindMessage;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.MessageManager;
import com.garrevan.lib.service.XmlContainer;
import com.garrevan.lib.task.GetDeviceVersionTask;
import com.garrevan.lib.util.ActionUtil;
import com.garrevan.lib.util.DialogUtil;
import com.garrevan.lib.util.FileUtil;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Log;
import com.garrevan.lib.util.NetworkUtil;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.util.XmlParserUtil;
import com.garrevan.lib.widget.BaseContainer;
import com.garrevan.lib.widget.BaseView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceActivity extends BaseContainer {

	private static final String TAG = DeviceActivity.class.getSimpleName();
	
	/**
	 * Shared by edit, delete and transferDelete; each call replaces the previous dialog, and the
	 * edit callback reads the typed name back from this field.
	 */
	private CloudDialog normalDialog;
	private FrameLayout layout = null;
	private BaseView view = null;
	private View coverView = null;
	private XmlContainer xmlContainer = null;
	private Device device = null;
	/**
	 * True only while a version query started by DEVICE_UPGRADE is pending. A GET_DEVICE_VERSION
	 * reply that arrives at any other time only closes the dialog.
	 */
	private boolean queryUpgrade = false;
	/**
	 * Latest user list from GET_DEVICE_USERS_SUCCESS. It stays null until the first reply arrives,
	 * and until then DEVICE_DELETE does nothing.
	 */
	private JSONArray mUserArray;
	private ModuleUpdateMessage updateMsg;
	/**
	 * Starts at 1 and is raised on each failed reply while it is at most 3. Counts 1, 2 and 3 pass
	 * and 4 stops, so the first request can be followed by up to three more.
	 */
	private int requestUserCount = 1;//获取用户列表的请求次数，最多3次

	private View offlineView;

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_device);
		layout = (FrameLayout) findViewById(R.id.container_frame_layout);
		coverView = findViewById(R.id.cover);
		offlineView=findViewById(R.id.offline_status_layout);
		// Published through Global so code outside this activity can reach the cover view.
		Global.instance().setCoverView(coverView);
		try {
			String deviceId = getIntent().getStringExtra("deviceId");
			// Ids with this prefix load a virtual layout and device. Any other id is looked up as
			// a real device, and its container is read back after loadMain.
			if(deviceId.startsWith("_virtual_")){
				xmlContainer = XmlParserUtil.loadVirtualMain(deviceId);
				device = DeviceManager.instance().getVirtualDevice(deviceId);
				// For a virtual device the container is attached here. For a real device, loadMain
				// is expected to set it on the device.
				device.setMainContainer(xmlContainer);
			} else {
				device = DeviceManager.instance().getDevice(deviceId);
				if (device != null) {
					XmlParserUtil.loadMain(device);
					xmlContainer = device.getMainContainer();
				}
			}
            if (xmlContainer != null) {
                view = xmlContainer.getRootView();
                // Index 0 places the root view below any children the frame already holds, so they
                // are drawn over it.
                layout.addView(view.getView(), 0);
                view.show();
            }

            // A status query is sent only if the device is reachable over cloud or LAN and it has
            // no status yet or its last query failed. Otherwise the timer in processLogic replays
            // the cached status.
            if ((device.isOnline()||device.isLanOnline())&&(device.getStatus()==null||device.isQueryFailed())) {
                MessageManager.instance().queryDeviceStatus(device.getId());
            }
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("devlog","XML格式错误");
		}
	}

	@Override
	protected void processLogic() throws Exception {
		// The user list decides host status and the delete flow, so it is requested as soon as the
		// screen has a device id.
		if (device != null && device.getId() != null) {
			GetDeviceUsersMessage msg = new GetDeviceUsersMessage(device.getId());
			MessageManager.instance().sendMsg(msg);
			if (!device.isLanOnline() && !device.isOnline()) {
				offlineView.setVisibility(View.VISIBLE);
			} else {
				offlineView.setVisibility(View.GONE);
			}
		}
		
		// After 10 ms, on the timer's thread, the cached status is fed back through
		// QueryDeviceMessage.handle so the new view shows it. About 150 ms later, a fresh query is
		// sent if the container still reports pending timers.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				if (device != null && device.getStatus() != null) {
					new QueryDeviceMessage(device.getId()).handle(device.getStatus());
					try {
						Thread.sleep(150);
						if (xmlContainer!=null&&xmlContainer.needReQuery()) {
							Log.i(TAG, "由于存在未更新的定时器，需要重新查询");
							MessageManager.instance().queryDeviceStatus(device.getId());
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}, 10);
		
		// Runs only the first "init" listener declared on the root view, after the status replay
		// has been scheduled.
		trigger("init");
	}
	
	@Override
	protected void handleMsg(Message msg) {
		switch (msg.what) {
			// 返回
			case ID.USER_LOGOUT:
			case ID.USER_KICK_OUT:
			case ID.MSG_DEVICE_UNBIND_SUCCESS:
				exit();
				break;
			// 分享设备
			case ID.DEVICE_TO_SHARE: {
				// Sharing, renaming and deleting all need both a network and a live server
				// connection; each failure shows a toast naming the missing one.
				if (NetworkUtil.isNetworkAvailable(this) && MessageManager.instance().isConnected()) {
					Intent intent = new Intent(context, ShareDeviceActivity.class);
					intent.putExtra("deviceId", (String) msg.obj);
					startActivity(intent);
				} else if (!NetworkUtil.isNetworkAvailable(this)) {
					Util.showToast(R.string.tip_network_unavailable);// 网络不可用
				} else if(!MessageManager.instance().isConnected()){
					Util.showToast(R.string.tip_server_unconnect);//未连接上云端服务器
				}
				break;
			}
			// 消息列表
			case ID.DEVICE_TO_MESSAGE: {
				Intent intent = new Intent(context, MsgListActivity.class);
				intent.putExtra("msgType", "2");
				intent.putExtra("deviceId", (String) msg.obj);
				startActivity(intent);
				break;
			}
			// 第三方分享
			case ID.SOCIAL_TO_SHARE: {
				if (NetworkUtil.isNetworkAvailable(this) && MessageManager.instance().isConnected()) {
					ShareManager manager = new ShareManager(this);
					manager.configPlatforms();
					setShareContent(manager);
					manager.createShareDialog();
				} else if (!NetworkUtil.isNetworkAvailable(this)) {
					Util.showToast(R.string.tip_network_unavailable);// 网络不可用
				} else if(!MessageManager.instance().isConnected()){
					Util.showToast(R.string.tip_server_unconnect);//未连接上云端服务器
				}
				break;
			}
			// 编辑设备名称
			case ID.DEVICE_EDIT_NAME: {
				if (NetworkUtil.isNetworkAvailable(this) && MessageManager.instance().isConnected()) {
					edit(device);
				} else if (!NetworkUtil.isNetworkAvailable(this)) {
					Util.showToast(R.string.tip_network_unavailable);// 网络不可用
				} else if(!MessageManager.instance().isConnected()){
					Util.showToast(R.string.tip_server_unconnect);//未连接上云端服务器
				}
				break;
			}
			// 删除设备
			case ID.DEVICE_DELETE: {
				if (NetworkUtil.isNetworkAvailable(this) && MessageManager.instance().isConnected()) {
					// A non-host, or a host who is the only user, unbinds directly. A host with
					// other users must hand over ownership first. Until the user list has
					// arrived, no action is taken.
					if (mUserArray != null && (!device.isHost() || mUserArray.length() == 1)) {
						delete(device);
					} else if (mUserArray != null && mUserArray.length() > 1) {
						transferDelete(device);
					}
				} else if (!NetworkUtil.isNetworkAvailable(this)) {
					Util.showToast(R.string.tip_network_unavailable);// 网络不可用
				} else if(!MessageManager.instance().isConnected()){
					Util.showToast(R.string.tip_server_unconnect);//未连接上云端服务器
				}
				break;
			}
			// 重新配置WiFi
			case ID.DEVICE_CHANGE_WIFI: {
				// Not gated on the server connection; updateWifi makes its own WiFi check.
				updateWifi(device);
				break;
			}
			// 检查模块升级
			case ID.DEVICE_UPGRADE: {
				if (NetworkUtil.isNetworkAvailable(this)) {
					// A cached upgrade message opens the update screen at once. Otherwise a
					// "querying" dialog is shown and the version task is started, and its result
					// comes back as GET_DEVICE_VERSION.
					if (device != null && device.getUpgradeMsg() != null) {
						Intent intent = new Intent(this, ModuleUpdateActivity.class);
						intent.putExtra("moduleInfo", device.getUpgradeMsg());
						startActivity(intent);
					} else {
						this.showDialog(Util.getString(R.string.querying));
						queryUpgrade = true;
						new GetDeviceVersionTask().execute(device.getId());
					}
				} else {
					Util.showToast(this, R.string.tip_network_unavailable);
				}
				break;
			}
			// 关于设备
			case ID.DEVICE_TO_ABOUT: {
				if (device != null) {
					Intent intent = new Intent(context, DeviceAboutActivity.class);
					intent.putExtra("deviceId", device.getId());
					startActivity(intent);
				}
				break;
			}

			// 设备用户列表
			case ID.DEVICE_USERS: {
				Intent intent = new Intent(this, DeviceUsersActivity.class);
				intent.putExtra("did", device.getId());
				if (mUserArray != null) {
					intent.putExtra("users", mUserArray.toString());
				}
				startActivity(intent);
				break;
			}
			case ID.GET_DEVICE_USERS_SUCCESS: {
				Log.i(TAG,"get user list success");
				if (msg.obj != null) {
					// The stored list also feeds DEVICE_USERS and the delete flows, and it is
					// checked right away to set the device's host flag.
					mUserArray = (JSONArray) msg.obj;
					Log.i(TAG,"检查当前用户是否设备的主人");
					this.checkIsHost(mUserArray);
				}
				break;
			}

			case ID.GET_DEVICE_USERS_FAIL: {
				Log.i(TAG,"get user list error:" + msg.obj);
				if (device != null && device.getId()!=null && requestUserCount <= 3) {
					requestUserCount++;
					GetDeviceUsersMessage gmsg = new GetDeviceUsersMessage(device.getId());
					MessageManager.instance().sendMsg(gmsg);
				}
				break;
			}

			// 设备版本信息
			case ID.GET_DEVICE_VERSION: {
				// Closes the "querying" dialog opened by DEVICE_UPGRADE.
				closeDialog();
				ModuleUpdateMessage tempMsg = (ModuleUpdateMessage) msg.obj;
				if (queryUpgrade) {
					// Replies for another device are dropped, but queryUpgrade is still reset
					// below, so one reply ends the pending query.
					if (tempMsg != null && device.getId().equals(tempMsg.getDid())) {
						updateMsg = tempMsg;
						updateMsg.setName(device.getName());
						// Both versions empty means neither the module nor the cloud side has a
						// newer release.
						if (TextUtils.isEmpty(updateMsg.getNewModuleVersion())
								&& TextUtils.isEmpty(updateMsg.getNewCloudVersion())) {
							Util.showToast(R.string.module_not_need_upgrade);
						} else {
							Intent intent = new Intent(this, ModuleUpdateActivity.class);
							Bundle bundle = new Bundle();
							bundle.putSerializable("moduleInfo", updateMsg);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					}
					queryUpgrade = false;
				}
				break;
			}
			// 设备离线
			case ID.NETWORK_ERROR:
				// The banner is shown only when both the cloud and LAN flags are false; this case
				// never hides it.
				if(device!=null && !device.isLanOnline() && !device.isOnline()){
					offlineView.setVisibility(View.VISIBLE);
				}
				break;
			// 设备上线
			case ID.DEVICE_ONLINE: 
				// Matches the reported id against the container's real device id, so events for
				// other devices leave the banner alone.
				if(msg.obj != null && xmlContainer != null && xmlContainer.getRealDeviceId().equals((String) msg.obj)){
					offlineView.setVisibility(View.GONE);
				}
				break;
			// 设备离线
			case ID.DEVICE_OFFLINE:
				if(msg.obj != null && xmlContainer != null && xmlContainer.getRealDeviceId().equals((String) msg.obj)
						&& device != null && !device.isLanOnline() && !device.isOnline()){
					offlineView.setVisibility(View.VISIBLE);
				}
				break;
			// 用户绑定或主人转让通知
			case ID.MSG_NOTIFY: {
				// A bind or transfer can change who is host, so the user list is fetched again and
				// re-checked when it arrives.
				JSONObject body = (JSONObject) msg.obj;
				if (("bind".equals(body.optString("type")) || "transfer".equals(body.optString("type")))
						&& device != null) {
					GetDeviceUsersMessage gmsg = new GetDeviceUsersMessage(device.getId());
					MessageManager.instance().sendMsg(gmsg);
				}
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * Finds the product name for the device model in a JSON array of types. The first entry whose
	 * "model" matches wins, and malformed entries are skipped. With no match or no array the name
	 * stays "unknown". The name fills both the share text and the title.
	 */
	private void setShareContent(ShareManager manager) {
		String pName = "unknown";
		String model = device.getType();
		JSONArray array = FileUtil.loadDeviceTypes("1.json");
		if(array != null){
			for (int i = 0; i < array.length(); i++) {
				try {
					JSONObject obj = array.getJSONObject(i);
					if(model.equals(obj.getString("model"))){
						pName = obj.getString("name");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		String content = getString(R.string.share_content_device, pName,"http://shop.example/");
		Log.i(TAG, "device share content:" + content);
		manager.setShareString(content);
		manager.setShareTitle(getString(R.string.share_device_category, pName));
		manager.setTargetUrl("http://shop.example/");
		manager.setShareImg(R.drawable.ic_launcher);
	}
	
	/**
	 * Opens an edit dialog prefilled with the current name and limited to 8 characters. On
	 * confirm, an empty name only shows a toast. Otherwise a Device carrying just the id and the
	 * new name is sent as the modification.
	 */
	private void edit(final Device device) {
		normalDialog = DialogUtil.createDialog(this, DialogUtil.TYPE_EDIT);
		normalDialog.setTitle(getString(R.string.menu_edit));
		normalDialog.setContent(device.getName());
		((CloudDialog.NormalDialog)normalDialog).setEditMaxLength(8);
		normalDialog.show();
		normalDialog.setPositiveButton(null, new CloudDialog.DialogCallback() {
			@Override
			public void perform() {
				CloudDialog.NormalDialog dialog = (CloudDialog.NormalDialog)normalDialog;
				String name = dialog.getEdit().getText().toString();
				if (TextUtils.isEmpty(name)) {
					Util.showToast(com.garrevan.lib.R.string.device_name_not_null);
				} else {
					Device d = new Device();
					d.setId(device.getId());
					d.setName(name);
					MessageManager.instance().modDevice(d);
				}
			}
		});
	}
	
	/**
	 * On confirm, sends the unbind and closes this screen right away, without waiting for
	 * MSG_DEVICE_UNBIND_SUCCESS.
	 */
	private void delete(final Device device) {
		normalDialog = DialogUtil.createDialog(this, DialogUtil.TYPE_NORMAL);
		normalDialog.setTitle(com.garrevan.lib.R.string.menu_del);
		normalDialog.setContent(getString(com.garrevan.lib.R.string.tip_del, device.getName()));
		normalDialog.show();
		normalDialog.setPositiveButton(null, new CloudDialog.DialogCallback() {
			@Override
			public void perform() {
				MessageManager.instance().unbindDevice(device);
				DeviceActivity.this.finish();
			}
		});
	}

	/**
	 * Host delete with other users present: the host must pick a new host from a list before the
	 * host unbind is sent.
	 */
	private void transferDelete(final Device device) {
		normalDialog = DialogUtil.createDialog(this, DialogUtil.TYPE_NORMAL);
		normalDialog.setTitle(R.string.menu_del);
		normalDialog.setContent(getString(R.string.host_delete_warn));
		normalDialog.show();
		// 点击弹出选择函设备主人转变
		normalDialog.setPositiveButton(R.string.go_tranfer, new CloudDialog.DialogCallback() {
			@Override
			public void perform() {
				int size = mUserArray.length();
				// Sized one less than the list, which expects exactly one entry with isHost 1. For
				// example, 3 users with one host give 2 candidates in list order. Both arrays are
				// filled at the same index j, so a list position maps to the matching username.
				final String nickNames[] = new String[size - 1];
				final String userNames[] = new String[size - 1];
				for (int i = 0, j = 0; i < size; i++) {
					JSONObject obj;
					try {
						obj = mUserArray.getJSONObject(i);
						if (obj.getInt("isHost") == 0) {
							nickNames[j] = obj.optString("nickName");
							userNames[j] = obj.getString("username");
							j++;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Chains two dialogs: the list picks the new host, then a confirmation naming that
				// user sends HOST_UNBIND with their username.
				dialog = DialogUtil.createDialog(DeviceActivity.this, DialogUtil.TYPE_LIST);
				dialog.setTitle(R.string.title_transfer_host_to);
				dialog.setListviewAdapter(nickNames);
				dialog.show();
				dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
						dialog.dismiss();
						dialog = DialogUtil.createDialog(DeviceActivity.this, DialogUtil.TYPE_NORMAL);
						dialog.setContent(getString(R.string.tip_tranfer_warn, nickNames[position]));
						dialog.hideTitle();
						dialog.show();
						dialog.setPositiveButton(null, new CloudDialog.DialogCallback() {
							@Override
							public void perform() {
								UnbindMessage msg = new UnbindMessage(device.getId(),
										UnbindMessage.UnbindType.HOST_UNBIND, userNames[position]);
								MessageManager.instance().sendMsg(msg);
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Reconfiguring WiFi requires the phone to be on WiFi. The add guide is opened in rebind mode
	 * with the device's id and model.
	 */
	public void updateWifi(Device d) {
		if (NetworkUtil.isWifiConnected(this)) {
			Intent intent = new Intent(this, AddGuideActivity.class);
			intent.putExtra("bindDevice", "rebind");
			intent.putExtra("deviceId", d.getId());
			intent.putExtra("device_model", d.getType());
			intent.putExtra("oper_type", CategoryListActivity.DEVICE_WIFI_UPDATE);
			startActivity(intent);
		} else {
			Util.showToast(R.string.tip_connect_wifi);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers this screen as the current page each time it returns to the foreground.
		Global.instance().setCurrentPage(this);
	}

	@Override
	public void exit() {
		closeDialog();
		finish();
	}

	@Override
	public void onBackPressed() {
		exit();
	}

	@Override
	protected void onDestroy() {
		// "close" is fired before the views are removed so its listener can still reach the root
		// view and its container.
		trigger("close");
		Log.e(TAG, "主容器正常销毁");
		Global.instance().closeDialog();
		Global.instance().closeAppDialog();
		Global.instance().clearVars();
		layout.removeAllViews();
		// With a device, the host flag is reset and the container is detached. With no device but
		// a loaded container, the container is cleared instead.
		if(device != null){
			device.setHost(false);
			device.setMainContainer(null);
		} else if (xmlContainer != null) {
			xmlContainer.clear();
		}
		super.onDestroy();
	}

	/**
	 * Finds the current user's entry by telephone, or by username ignoring case, and only the
	 * first match is used. isHost 1 marks the device as hosted by this user; any other value
	 * clears the flag. Nothing changes if there is no logged-in user or no entry matches.
	 */
	private void checkIsHost(JSONArray userArray) {
		if (userArray != null && Global.instance().getUser()!= null) {
			for (int i = 0; i < userArray.length(); i++) {
				try {
					JSONObject userObj = userArray.getJSONObject(i);
					String userName = Global.instance().getUser().getUsername();
					if (userName.equals(userObj.optString("telephone"))
							|| userName.equalsIgnoreCase(userObj.getString("username"))) {
						if (userObj.getInt("isHost") == 1 && device != null) {
							device.setHost(true);
							Log.i(TAG,"当前用户是设备的主人!");
						} else {
							device.setHost(false);
							Log.i(TAG,"当前用户不是设备的主人!");
						}
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}
	/**
	 * Looks up the root view's listeners and runs only the first one whose type matches,
	 * evaluating its condition against the view's container. Nothing runs if the view failed to
	 * load.
	 */
	private void trigger(String type) {
		if (view != null) {
			List<Listener> list = view.getListeners();
			if (list != null) {
				for (Listener l : list) {
					if (l.getType().equals(type)) {
						ActionUtil.performAction(view.getXmlContainer(),l.getCondition());
						break;
					}
				}
			}
		}
	}
}
