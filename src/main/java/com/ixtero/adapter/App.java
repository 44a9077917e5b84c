/*
 * Holds app-wide constants: the social platform credentials read by the sharing code, the default
 * share link, this app's identifier, SMS type codes, and server endpoints built from the shared
 * server base.
 */
package com.ixtero.adapter;

import com.garrevan.lib.util.Constant;

public class App {
	/**
	 * ShareManager passes this ID, and WX_APP_KEY as the app secret, to both WeChat handlers.
	 */
	public static final String WX_APP_ID = "YOUR_WX_APP_ID";
	public static final String WX_APP_KEY = "YOUR_WX_APP_KEY";
	
	public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
	public static final String QQ_APP_KEY = "YOUR_QQ_APP_KEY";
	public static final String APP_DOWNLOAD_URL = "http://a.app.qq.com/o/simple.jsp?pkgname=com.ixtero.view";
	
	public static final String APP_ID = "6";
	public static final String ROOT_TID = "1";
	
	public static final String SMS_TYPE_REGISTER = "26";       //注册短信
	public static final String SMS_TYPE_MODIFY_PW = "27";      //修改密码短信
	public static final String SMS_TYPE_CHANGE_PHONENO = "28"; //更换手机号码短信
	
	/**
	 * Built from the server base, the versioninfo path, APP_ID and an android segment, so changing
	 * APP_ID also changes this endpoint.
	 */
	public static final String UPDATE_VERSION = Constant.HTTP_SERVER + "/v1.0/app/versioninfo/" + APP_ID + "/android";
	public static final String SCAN_DOWNLOAD_URL = Constant.HTTP_SERVER + "/v1.0/app/gplus/download";
	public static final String APP_REGISTER_PROTOCOL = Constant.HTTP_SERVER + "/v1.1/app/gplus/registration-agreement";
}
