/*
 * Holds integer message codes as public static final int constants, grouped by block comments into
 * broadcast codes from 9000, user codes from 1000 and device codes from 2000. Wi-Fi setup, socket
 * and binding codes in the 3000s are declared among the device ones. The class has no methods or
 * state; other code compares against these values, and as compile-time constants they can serve as
 * switch case labels. No two constants share a value, so one switch can tell every code apart.
 * Declaration order does not follow value order, so a free value has to be found by checking the
 * whole class.
 */
package com.garrevan.lib.util;

/**
 * Java copies the values of compile-time constants into each class that uses them, so changing a
 * number here only takes effect elsewhere once those classes are recompiled too.
 */
public class ID {
	
	/**
	 * 广播消息 
	 * 9000 - 9999
	 */
	// 页面加载完成
 	public static final int PAGE_LOAD_FINISHED = 9001;
 	// 加载广告页完成
 	public static final int LOAD_AD_FINISHED = 9014;
 	// 加载广告失败
 	public static final int LOAD_AD_FAIL = 9015;
 	/**
 	 * The image load result codes take 9016 and 9017, right after the ad result pair at 9014 and
 	 * 9015, with success first.
 	 */
 	public static final int LOAD_IMG_OK = 9016;
 	/**
 	 * Here the failure code is one above its OK code, but not every pair follows this; subscribe
 	 * success is 9025 while its failure is 9034.
 	 */
 	public static final int LOAD_IMG_FAIL = 9017;
 	// 网络异常
	public static final int NETWORK_ERROR = 9003;
	// 网络恢复
	public static final int NETWORK_RECOVER = 9021;
	// 网络重连通知
	public static final int NET_RECONNECTING = 9013;
	// 网络重连,取消
	public static final int NET_RECONNECTING_CANCLE = 9022;
	// 无网络
	public static final int NO_NETWORK = 9020;
	//判断网络版本
	public static final int SCODE_CHECK_VERSION = 9012;
	//判断手机版本
	public static final int CHECK_VERSION = 9002;
	//订阅成功
	public static final int SUBSCRIBE_SUCC = 9025;
	//订阅失败
	public static final int SUBSCRIBE_FAIL = 9034;
	//请求dtv版本
	public static final int GET_DEVICE_VERSION = 9024;
	// 新告警消息
	public static final int ALARM_MSG_NEW = 9000;
	// 个人主页 修改最新昵称
	public static final int PERSON_NICK_CHANGE = 9023;
	/**
	 * The codes from here to MSG_FAULT are not in value order: 9006, 9008, 9009, 9010, 9011, 9004
	 * and 9007. 9005 is the only value from 9000 to 9036 that no constant uses.
	 */
	public static final int MSG_OFFICIAL = 9006;
	public static final int MSG_SHOW_MENU = 9008;
	public static final int MSG_MOD_MENU = 9009;
	public static final int NOTIFY_NORMAL_MSG = 9010;
	public static final int REFRESH_LIST_DATA = 9011;
	/**
	 * 9004 sits after NETWORK_ERROR at 9003 and before the unused 9005.
	 */
	public static final int MSG_DEVICE = 9004;
	public static final int MSG_FAULT = 9007;
	//自定义模块
	public static final int MSG_MODULE = 9018;
	//自定义模块
	public static final int MSG_MODULE_PROGRESS = 9019;
	// 模块检查升级
	public static final int MODEULE_UPDATE_CHECK = 9026;
	// 模块升级请求
	public static final int MODEULE_UPDATE_POST = 9027;
	//弹出官方和设备更新框
	public static final int MSG_NEW_OFFICIAL = 9028;
	/**
	 * Shares the update-dialog comment above with MSG_NEW_OFFICIAL, and is one value higher at
	 * 9029.
	 */
	public static final int MSG_NEW_DEVICE = 9029;
	public static final int VERSION_HAS_NEW = 9030;
	/**
	 * 9031 closes the run that starts at 9028. The highest broadcast code is MSG_NOTIFY at 9036,
	 * so a new broadcast code can take 9005, or 9037 upward within 9999.
	 */
	public static final int VERSION_SAME = 9031;
	
	//切换tab
	public static final int TAB_MALL = 9032;
	/**
	 * Second of the two tab-switch codes, one above TAB_MALL.
	 */
	public static final int TAB_COMMUNITY = 9033;
	//NOTIFY_DATA
	public static final int MSG_NOTIFY = 9036;
	// 取得sessionID
	public static final int GET_SESSID = 9035;
	
	/**
	 * 用户相关消息
	 * 1000 - 1999
	 */
	public static final int USER_LOGIN = 1000;
	/**
	 * USER_LOGIN and USER_LOGOUT start the user block at its lower bound, 1000 and 1001.
	 */
	public static final int USER_LOGOUT = 1001;
	// 用户异地登录,请重新登录
	public static final int USER_RELOGIN = 1002;
	/**
	 * From 1003 the user codes run without gaps up to 1028, mostly as an OK or success code
	 * followed by its fail code.
	 */
	public static final int GET_USER_INFO_OK = 1003;
	public static final int GET_USER_INFO_FAIL = 1004;
	public static final int UPDATE_USER_INFO_OK = 1005;
	public static final int UPDATE_USER_INFO_FAIL = 1006;
	public static final int LOGIN_SUCCESS = 1007;
	public static final int LOGIN_FAIL = 1008;
	/**
	 * The login outcomes take 1007 to 1012 in a row, with a separate value for each kind of error:
	 * plain failure, auth error, request timeout, connect timeout and connect error.
	 */
	public static final int LOGIN_AUTH_ERROR = 1009;
	// 请求超时
	public static final int LOGIN_TIMEOUT = 1010;
	// 连接服务器失败
	public static final int CONNECT_TIMEOUT = 1011;
	// 连接服务器异常
	public static final int CONNECT_ERROR = 1012;
	// 用于手机号码校验相关
	// 手机号码检验完成,可以进行注册
	public static final int CHECK_PHONE_OK = 1013;
	// 手机号码检验失败
	public static final int CHECK_PHONE_FAIL = 1014;
	// 找回密码已提交
	public static final int FIND_PWD_SUCCESS = 1015;
	// 找回密码提交失败
	public static final int FIND_PWD_FAIL = 1016;
	// 密码修改成功
	public static final int MOD_PWD_SUCCESS = 1017;
	// 密码修改失败
	public static final int MOD_PWD_FAIL = 1018;
	// 用户注册成功
	public static final int USER_REG_SUCCESS = 1019;
	// 用户注册失败
	public static final int USER_REG_FAIL = 1020;
	// 用户被踢下线
	public static final int USER_KICK_OUT = 1021;
	// 用户退出程序，请完全关闭程序
	public static final int USER_EXIT = 1022;
	// 意见反馈成功
	public static final int FEEDBACK_SUCCESS = 1023;
	// 意见反馈失败
	public static final int FEEDBACK_FAIL = 1024;
	// 获取用户刚传的头像
	public static final int GET_USER_AVTAR_OK = 1025;
	// 尝试重新登陆
	public static final int TRY_RELOGIN = 1026;
	//用于获取验证码json返回数据
	public static final int GET_VALIDATE_CODE_FAIL = 1027;
	/**
	 * Here success follows failure, the reverse of the OK-then-fail order above. 1028 is the
	 * highest user code, so 1029 is the next free value.
	 */
	public static final int GET_VALIDATE_CODE_SUCCESS = 1028;
	/**
	 * 设备相关消息
	 * 2000 - 2999
	 */
	// 绑定设备成功
	public static final int DEVICE_BIND = 2001;
	// 解绑设备成功
	public static final int DEVICE_UNBIND = 2002;
	/**
	 * The device list outcomes are spread out, with OK at 2003, timeout at 2008 and fail at 2040,
	 * so related codes must be looked up by name rather than by adding one. In the device block
	 * 2014 is unused and 2059 is the highest value. In the 3000s the highest value is 3027, and
	 * 3006 and 3007 are free.
	 */
	public static final int GET_DEVICE_LIST_OK = 2003;
	// 查询设备
	public static final int QUERY_DEVICE = 2004;
	// 设备重新上线
	public static final int DEVICE_ONLINE = 2005;
	// 设备离线
	public static final int DEVICE_OFFLINE = 2006;
	// 设备管理的图示刷新
	public static final int DEVICE_LOGO_REFRESH = 2007;
	// 设备列表获取超时
	public static final int GET_DEVICE_LIST_TIMEOUT = 2008;
	// 获取设备信息失败
	public static final int QUERY_DEVICE_FAIL = 2009;
	// 获取设备信息超时
	public static final int QUERY_DEVICE_TIMEOUT = 2010;
	// 编辑设备成功
	public static final int DEVICE_EDIT_SUCCESS = 2011;
	// 编辑设备失败
	public static final int DEVICE_EDIT_FAILED = 2012;
	// 显示设备
	public static final int DEVICE_SHOW = 2013;
	// 分享设备二级码成功
	public static final int DEVICE_SHARE_CODE_SUCCESS = 2015;
	// 分享设备二级码失败
	public static final int DEVICE_SHARE_CODE_FAIL = 2016;
	// 保存设备类型示例图成功
	public static final int DEVICE_TYPES_SUCCESS = 2017;
	// 保存设备类型示例图失败
	public static final int DEVICE_TYPES_FAIL = 2018;
	// 设备说明显示成功
	public static final int DEVICE_INTRO_SUCCESS = 2019;
	// 设备说明显示失败
	public static final int DEVICE_INTRO_FAIL = 2020;
	// 社交分享
	public static final int SOCIAL_TO_SHARE = 2034;

	// Wifi配置失败
	public static final int MSG_WIFI_CONFIG_FAILED = 3001;
	// 手机Socket重新连接
	public static final int MSG_SOCKET_RELOGIN = 3002;
	// 发送解绑成功
	public static final int MSG_DEVICE_UNBIND_SUCCESS = 3003;
	// 发送解绑失败
	public static final int MSG_DEVICE_UNBIND_FAILED = 3004;
	// 我要连接Wifi
	public static final int MSG_DEVICE_WIFI_UPDATE = 3005;
	
	// 智能场景设置时，分页加载数据展示
	public static final int VIEW_SMART_SCENE_SUCCESS = 2023;
	// 智能场景设置时，分页加载数据展示
	public static final int VIEW_SMART_SCENE_FAIL = 2024;
	// 智能场景设置时，分页删除成功
	public static final int DEL_SMART_SCENE_SUCCESS = 2025;
	// 智能场景设置时，分页删除失败
	public static final int DEL_SMART_SCENE_FAIL = 2026;
	// 智能场景设置时，分页修改成功
	public static final int EDIT_SMART_SCENE_SUCCESS = 2027;
	// 智能场景设置时，分页修改失败
	public static final int EDIT_SMART_SCENE_FAIL = 2028;
	//刷新智能场景列表
	public static final int REFRESH_SMART_SCENE_LIST = 2029;
	//设备加载完成
	public static final int DEVICE_LOAD_FINISHED = 2030;
	//刷新数据加载
	public static final int DEVICE_LOADING_PERCENT = 2031;
	//跳转到分享列表页
	public static final int DEVICE_TO_SHARE = 2032;
	//跳转到消息页
	public static final int DEVICE_TO_MESSAGE = 2033;
	//添加场景成功
	public static final int ADD_SMART_SCENE_SUCCESS = 2021;
	//添加场景失败
	public static final int ADD_SMART_SCENE_FAIL = 2022;
	// 搜索到设备
	public static final int DEVICE_SEARCH_SUCCESS = 3016;
	// 未搜索到设备
	public static final int DEVICE_SEARCH_FAILURE = 3017;
	// 编辑设备名称
	public static final int DEVICE_EDIT_NAME = 2035;
	// 删除设备
	public static final int DEVICE_DELETE = 2036;
	// 切换设备Wi-Fi
	public static final int DEVICE_CHANGE_WIFI = 2037;
	// 升级设备
	public static final int DEVICE_UPGRADE = 2038;
	// 关于设备
	public static final int DEVICE_TO_ABOUT = 2039;
	// 获取设备列表 失败
	public static final int GET_DEVICE_LIST_FAIL = 2040;

	// 添加设备组号成功
	public static final int ADD_DEVICE_GROUP_SUCCESS = 2041;
	// 添加设备组号失败
	public static final int ADD_DEVICE_GROUP_FAIL = 2042;
	// 修改设备组号成功
	public static final int MOD_DEVICE_GROUP_SUCCESS = 2043;
	// 修改设备组号失败
	public static final int MOD_DEVICE_GROUP_FAIL = 2044;
	// 删除设备组号成功
	public static final int DEL_DEVICE_GROUP_SUCCESS = 2045;
	// 删除设备组号失败
	public static final int DEL_DEVICE_GROUP_FAIL = 2046;
	// 保存设备组号成功
	public static final int SAVE_DEVICE_GROUP_SUCCESS = 2047;
	// 保存设备组号失败
	public static final int SAVE_DEVICE_GROUP_FAIL = 2048;
	// 语音控制设备解析成功
	public static final int SPEECH_CONTROL_PARSE_SUCCESS = 2049;
	// 语音控制设备解析失败
	public static final int SPEECH_CONTROL_PARSE_FAIL = 2050;
	// 发送语音命令成功
	public static final int SEND_SPEECH_COMMAND_SUCCESS = 2051;
	// 发送语音命令失败
	public static final int SEND_SPEECH_COMMAND_FAIL = 2052;
	//发送语音命令超时
	public static final int SEND_SPEECH_COMMAND_TIMEOUT = 2053;
	//设备推送更新
	public static final int DEVICE_INFO_REPORT_PUSH = 2054;
	//初始化设备用户
	public static final int DEVICE_USERS = 2055;
	//获取设备用户成功
	public static final int GET_DEVICE_USERS_SUCCESS = 2056;
	//获取设备用户失败
	public static final int GET_DEVICE_USERS_FAIL = 2057;
	//转让主人权限成功
	public static final int TRANSFER_HOST_SUCCESS = 2058;
	//转让主人权限失败
	public static final int TRANSFER_HOST_FAIL = 2059;

	// 智能手机中WPS开启成功
	public static final int MSG_WPS_ON_OK = 3025;
	// 智能手机中WPS开启失败
	public static final int MSG_WPS_ON_FAIL = 3026;
	// 添加设备异常
	public static final int MSG_ADD_EXCEPTION = 3027;
	// 发送添加设备的指令 OK
	public static final int MSG_CHECK_ADD_OK = 3019;
	// 发送添加设备的指令 Fail
	public static final int MSG_CHECK_ADD_FAIL = 3020;
	// 发送添加设备的指令 超时
	public static final int MSG_CHECK_ADD_TIMEOUT = 3024;
	// 获取设备类型失败
	public static final int MSG_CHECK_DEVICE_TYPE_FAIL = 3021;
	// 检查设备是否存在
	public static final int MSG_CHECK_DEVICE_EXIST = 3022;
	// 消息绑定失败提示
	public static final int MSG_MOD_BIND_TIP = 3023;
	// Socket重新连接失败
	public static final int MSG_SOCKET_RELOGIN_FAILED = 3013;
	// 连接路由器失败
	public static final int CONNECT_ROUTE_WIFI_FAILED = 3010;
	// 重新连接回原来的路由器失败
	public static final int RECONNECT_ROUTE_WIFI_FAILED = 3012;
	// 连接设备失败
	public static final int CONNECT_DEVICE_WIFI_FAILED = 3011;
	// 发送绑定结果
	public static final int MSG_DEVICE_BIND_SUCCESS = 3014;
	// 发送绑定结果
	public static final int MSG_DEVICE_BIND_FAILED = 3015;
	// 发送绑定结果，绑定超时
	public static final int MSG_DEVICE_BIND_TIMEOUT = 3018;

	// 设备打开Wifi失败
	public static final int DEVICE_WIFI_NOT_OPEN = 3008;
	// 路由器Wifi未打开
	public static final int ROUTE_WIFI_NOT_OPEN = 3009;

}
