/*
 * Sets up the process at startup. It initializes the speech SDK, the global context and the cache,
 * and can rewrite the server endpoints in Constant from cached test settings. It then fixes the
 * storage paths, installs the crash handler, and restarts and binds MsgMonitorService. The static
 * binder msgService is set by mConn once the bind completes and is cleared on disconnect or
 * termination, so readers must expect null before that.
 */
package com.garrevan.lib;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.view.WindowManager;

import com.iflytek.cloud.SpeechUtility;
import com.garrevan.lib.exception.CrashHandler;
import com.garrevan.lib.service.CacheManager;
import com.garrevan.lib.service.MsgMonitorService;
import com.garrevan.lib.util.Constant;
import com.garrevan.lib.util.Global;

public class CloudWindowApp extends Application  {

	private static final String TAG = CloudWindowApp.class.getSimpleName();
	public static boolean isForeground=false;	
	public static boolean queryDevStatusWhenLaunch = false;
	/**
	 * A single params object per application instance; the getter hands out this reference, so
	 * every caller edits the same params.
	 */
	private WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
	
	public WindowManager.LayoutParams getWindowParams() {
		return windowParams;
	}

	public static MsgMonitorService.MyBinder msgService;
	@Override
	public void onCreate() {
		Log.i(TAG, "================CloudWindowApp Created!===================");
		SpeechUtility.createUtility(CloudWindowApp.this, "appid=" + getString(R.string.speech_app_id) + ",usr=user@mail.example,pwd=YOUR_PASSWORD");
		super.onCreate();
		Global.instance().setContext(this);
		// The cache must be ready before the developFlag lookup below, since every endpoint
		// override reads from it.
		CacheManager.initCache();
		
		// Current app run in test or release env.
		boolean developFlag = CacheManager.getBoolean("developFlag", false);
		// Every derived URL is rebuilt from the new HTTP_SERVER, so none keeps the default host.
		if(developFlag){
			Log.i(TAG, "Current is test env.");
			String httpAddr = CacheManager.getString("httpAddr", "");
			String loginAddr = CacheManager.getString("loginAddr", "");
			Constant.HTTP_SERVER = "http://"+httpAddr;
			Constant.LOGIN_SERVER_ADDR = loginAddr.split(":")[0];
			Constant.LOGIN_SERVER_PORT = Integer.parseInt(loginAddr.split(":")[1]);
			Constant.BASE_CONFIG_LOAD_URL = Constant.HTTP_SERVER + "/v1.0/appconfig";
			Constant.ERROR_LOAD_URL = Constant.HTTP_SERVER + "/v1.0/errorcodes/cloudwindow/" + Global.instance().getLocale().toString();
			Constant.ERROR_FILE_NAME = "cloudwindow_" + Global.instance().getLocale().toString() + ".properties";
			Constant.PRODUCT_LOAD_URL = Constant.BASE_CONFIG_LOAD_URL + "/products/zip/" + Global.instance().getLocale().toString();
			Constant.BASE_DEVICE_TYPES_URL = Constant.HTTP_SERVER + "/v1.0/devicetypes";
			Constant.BASE_DEVICE_INTRO_URL = Constant.HTTP_SERVER + "/v1.0/deviceintro";
			Constant.GET_ALL_MD5_URL = Constant.HTTP_SERVER + "/v1.0/appconfig/products/md5s";
		} 
		
		// All app files live under the external storage root, and logs go to
		// <root>/garrevan/cloudWindow/log.
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		Constant.BASE_PATH = path + "/garrevan";											
		Constant.SOFT_PATH = Constant.BASE_PATH + "/cloudWindow";
		Constant.LOG_PATH = Constant.SOFT_PATH + "/log";
		
		Intent intent = new Intent(this, MsgMonitorService.class);	
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(this);
		// Stopping before starting restarts the service on each application start. The bind then
		// attaches to it and fills msgService asynchronously through mConn.
		stopService(intent);
		startService(intent);
		bindService(intent, mConn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * 要调用onTerminate方法不能以杀进程方式来退出APP,否则定义的application应用程序入口将不再有用。
	 */
	@Override
	public void onTerminate() {
		Log.i(TAG, "================CloudWindowApp onTerminate!===================");
		super.onTerminate();
		msgService = null;
	}

	/**
	 * A shared static connection that only stores or clears the binder; any unbind has to pass
	 * this same object.
	 */
	public static ServiceConnection mConn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.e(TAG, "================Service disconnected.================");
			msgService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.e(TAG, "================Service connected.================");
			msgService = (MsgMonitorService.MyBinder) service;
		}
	};

}
