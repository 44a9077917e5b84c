package com.garrevan.lib.data;

/**
 * Constants of the local database, shared by DBUtil: its name, version and the tables DBUtil
 * queries. All values are TEXT except the numeric ids; every row of a user's own data carries the
 * username (USER.USERNAME, DEVICE.DUSER, MSG.DUSER, GROUP_TABLE.GUSER, MAP.MUSER).
 */
public interface DBConst {
	String DB_NAME = "cloudwindow.db";
	int DB_VERSION = 1;

	/** 用户：密码为md5，EXTPROP为UserExtension的json */
	String CREATE_USER = "create table if not exists USER (USERNAME text primary key, NICKNAME text, "
			+ "TELEPHONE text, PASSWORD text, USERTYPE text, APIKEY text, SUBSCRIBE text, AVATAR text, "
			+ "EMAIL text, EXTPROP text)";

	/** 设备：PID 0 普通设备、1 网关、其他为所属网关id；ISSHOW 0 为已删除；NEW 1 为首次显示 */
	String CREATE_DEVICE = "create table if not exists DEVICE (DID text, DUSER text, PID text, "
			+ "MODEL text, NAME text, NEW text, ISSHOW text, ISDEFAULT text, VERSION text, primary key (DID, DUSER))";

	/** 消息：RECV_TIME 为毫秒数或 yyyy-MM-ddTHH:mm:ss，ISREAD 0 未读 */
	String CREATE_MSG = "create table if not exists MSG (ID integer primary key autoincrement, TITLE text, "
			+ "DESCRIPTION text, CONTENT text, DEVICE text, RECV_TIME text, ISREAD text, TYPE text, LEVEL text, "
			+ "OFFICIALID text, DUSER text)";

	/** 设备分组：GID 为服务器分配的数字id */
	String CREATE_GROUP = "create table if not exists GROUP_TABLE (GUSER text, GID text, NAME text, "
			+ "primary key (GUSER, GID))";

	/** 分组与设备的对应 */
	String CREATE_MAP = "create table if not exists MAP (MUSER text, GROUPID text, DEVICEID text)";

	/** 设备页面（XML的数据库操作）保存的通用数据：DATA_TYPE 区分数据，DATA1..DATA15 为其字段 */
	String CREATE_COMMON_DATA = "create table if not exists COMMON_DATA (ID integer primary key autoincrement, "
			+ "DATA_TYPE text, DATA1 text, DATA2 text, DATA3 text, DATA4 text, DATA5 text, DATA6 text, DATA7 text, "
			+ "DATA8 text, DATA9 text, DATA10 text, DATA11 text, DATA12 text, DATA13 text, DATA14 text, DATA15 text)";

	String[] TABLES = { "USER", "DEVICE", "MSG", "GROUP_TABLE", "MAP", "COMMON_DATA" };
}
