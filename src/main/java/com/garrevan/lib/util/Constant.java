package com.garrevan.lib.util;

import java.util.Locale;

/**
 * Server addresses, URLs and storage paths; the server defaults are the online environment (the one
 * ActionUtil.changeEnv names). The fields CloudWindowApp sets at start are not final; every URL is
 * built from HTTP_SERVER, and CloudWindowApp's test-environment block rebuilds them after it changes
 * HTTP_SERVER.
 */
public class Constant {
	public static String HTTP_SERVER = "http://api.iot.example";
	public static String LOGIN_SERVER_ADDR = "iot.example";
	public static int LOGIN_SERVER_PORT = 7779;

	public static String BASE_CONFIG_LOAD_URL = HTTP_SERVER + "/v1.0/appconfig";
	/** 错误码文件：zh_CN 语言下为 cloudwindow_zh_CN.properties */
	public static String ERROR_LOAD_URL = HTTP_SERVER + "/v1.0/errorcodes/cloudwindow/" + Locale.getDefault().toString();
	public static String ERROR_FILE_NAME = "cloudwindow_" + Locale.getDefault().toString() + ".properties";
	/** 设备配置包：PRODUCT_LOAD_URL/型号 下载 F_P_M_版本.zip，/型号/md5 取其md5 */
	public static String PRODUCT_LOAD_URL = BASE_CONFIG_LOAD_URL + "/products/zip/" + Locale.getDefault().toString();
	/** 产品目录：/1 目录树，/1/zip 图标包，/1/zip/md5 */
	public static String BASE_DEVICE_TYPES_URL = HTTP_SERVER + "/v1.0/devicetypes";
	/** 设备说明：/型号 智能添加，/型号/2 手动添加 */
	public static String BASE_DEVICE_INTRO_URL = HTTP_SERVER + "/v1.0/deviceintro";
	/** 多个型号配置包的md5：POST {"models":"T1,T2"} */
	public static String GET_ALL_MD5_URL = HTTP_SERVER + "/v1.0/appconfig/products/md5s";

	public static String BASE_PATH;
	public static String SOFT_PATH;
	public static String LOG_PATH;

	/** 局域网设备发现（UDPBroadCast）：{"cmd":"search"} 发往此地址端口，运行或测试时设为本机与替身设备的端口 */
	public static String LAN_SEARCH_ADDR = "255.255.255.255";
	public static int LAN_SEARCH_PORT = 7684;

	/** 添加设备（AddDeviceUtil、SSDPUtil）：设备热点、配网广播、多播组前缀、SSDP；运行或测试时改为本机替身设备 */
	public static String DEVICE_AP_ADDR = "192.168.4.1";
	public static int DEVICE_AP_PORT = 7681;
	public static String BROADCAST_ADDR = "255.255.255.255";
	public static int SMART_CONFIG_PORT = 7683;
	public static String SMART_MULTICAST_PREFIX = "234.";
	public static String SSDP_ADDR = "239.255.255.250";
	public static int SSDP_PORT = 1900;
}
