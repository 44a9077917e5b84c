/*
 * Shows the launch screen for two seconds, then opens the guide on first use or the main screen
 * otherwise. processLogic requests an ad, whose result comes back through handleMsg, and shows the
 * ad cached from an earlier run. It also starts the app, view and message services and, when
 * credentials are stored, loads devices and checks the connection. The back key is swallowed, so
 * the timed redirect decides the next screen.
 */
package com.ixtero.view;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.ixtero.adapter.App;
import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.domain.HttpParam;
import com.garrevan.lib.service.AppManager;
import com.garrevan.lib.service.CacheManager;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.DeviceTypeManager;
import com.garrevan.lib.service.MessageManager;
import com.garrevan.lib.service.ViewManager;
import com.garrevan.lib.task.MallSessIdTask;
import com.garrevan.lib.util.Constant;
import com.garrevan.lib.util.FileUtil;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Log;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.view.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {
	private static final String TAG = SplashActivity.class.getSimpleName();

	private ImageView adImg; //广告

	@Override
	protected void handleMsg(Message msg) {
		switch (msg.what) {
		// On an auth failure, msg.obj is shown as text and the splash is replaced by the login
		// screen.
		case ID.LOGIN_AUTH_ERROR: //错误回调, 返回登录界面
			closeDialog();
			Util.showToast(this, (String)msg.obj);
			Intent it = new Intent(this, LoginActivity.class);
			startActivity(it);
			finish();
			break;
		case ID.LOAD_AD_FINISHED: //获取启动页广告成功！
			JSONObject obj = (JSONObject) msg.obj;
			try {
				String imgName = obj.getString("fileName");
				// The file name is cached so the next launch can show this ad straight away in
				// processLogic, before its own request returns.
				CacheManager.addCache(new String[]{"adFileName"}, new String[]{imgName});
				if (adImg != null) {
					adImg.setImageDrawable(FileUtil.loadImg("AdPic", imgName));
				}
				Log.i(TAG, "启动页广告获取成功！");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case ID.LOAD_AD_FAIL: //启动页广告获取失败！
			Log.e(TAG, "启动页广告获取失败！");
			break;
		}
	}

	@Override
	protected void loadViewLayout() {
		// A splash brought to the front of an existing task, or started while the app is already
		// in the foreground, finishes without setting a layout.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0 || CloudWindowApp.isForeground) {
			Log.e(TAG, "Splash error, exit.");
			finish();
		} else {
			setContentView(R.layout.activity_splash);
		}
	}

	@Override
	protected void findViewById() {
		adImg = (ImageView) findViewById(R.id.ad_img);
	}

	@Override
	protected void processLogic() throws Exception {
		// 获取启动页广告
		String imgUrl = Constant.HTTP_SERVER + "/v1.0/startpage/app/" + App.APP_ID;
		HttpParam param = new HttpParam(imgUrl, 0, this, "AdPic");
		param.setExsitNoDown(true);
		// The ad result arrives later in handleMsg as LOAD_AD_FINISHED or LOAD_AD_FAIL; until then
		// the previously cached ad, if any, is shown.
		sendHttp(param, ID.LOAD_AD_FINISHED, ID.LOAD_AD_FAIL);
		String adFileName = CacheManager.getString("adFileName", null);
		if (adFileName != null && adImg != null) {
			adImg.setImageDrawable(FileUtil.loadImg("AdPic", adFileName));
		}
		// An init failure ends the whole process after the toast.
		if (!AppManager.init("1")) {
			Util.showLongToast(this, "应用程序初始化失败！");
			Log.e(TAG, "应用程序初始化失败！");
			System.exit(0);
		}
		// 初始化View管理
		ViewManager.init(this);
		// A message manager that is no longer alive is reset and started again before its
		// connection state is read below.
		if (!MessageManager.instance().keepLive()) {
			MessageManager.reset();
			MessageManager.instance().start();
			Log.e(TAG, "MessageManager recreate.");
		}
		//初始化所有用到的缓存
		CacheManager.initCache();
		//检查是否登录
		final String userName = Global.instance().getUser().getUsername();
		String pwd = Global.instance().getUser().getPassword();
		// Device and connection work happens only when both a user name and a password are stored;
		// the device list loads on its own thread, and only when it is empty.
		if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(pwd)) {
			if (DeviceManager.instance().empty()) {
				new Thread("InitDevice") {

					@Override
					public void run() {
						DeviceManager.instance().initDevice(userName);
					}
				}.start();
			}
			// When connected, device types are rechecked on this thread and timed in the log, then
			// the mall session task starts; the other two branches only log whether a reconnect is
			// under way.
			if (MessageManager.instance().isConnected()) {
				long start = System.currentTimeMillis();
				DeviceTypeManager.instance().reCheckDeviceTypes();
				Log.i(TAG, "检查设备状态用时：" + (System.currentTimeMillis() - start));
				//初始化商城会话
				new MallSessIdTask().execute();
			} else if (isServiceRunning() && Global.instance().isConnecting()) {
				Log.i(TAG, "程序正在重连中, 登录无需重连.");
			} else {
				Log.i(TAG, "程序没有在重连, 将会自动重连.");
			}
		}
		MessageManager.instance().runInFront();
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				//判断是否首次启动   如果是就跳转到user guide界面
				Intent it;
				// firstUse reads as true until it is stored, so the first launch goes to the guide
				// and stores false; every later launch goes to MainActivity.
				if (CacheManager.getBoolean("firstUse", true)) {
					it = new Intent(SplashActivity.this, GuideActivity.class);
					CacheManager.addCache(new String[]{"firstUse"}, new Boolean[]{false});
				}else {
					it = new Intent(context, MainActivity.class);
				}
				startActivity(it);
				finish();
			}
		}, 2000);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the back key-down keeps the user on the splash until the delayed redirect
		// runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * MsgMonitorService是否在运行
	 */
	private boolean isServiceRunning() {
		ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
		boolean isRunning = false;
		// Integer.MAX_VALUE puts no cap on the service list; the match is by the service's class
		// name.
		for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.garrevan.lib.service.MsgMonitorService".equals(info.service.getClassName())) {
				isRunning = true;
				Log.e(TAG, "Service is running now.");
				break;
			}
		}
		if (!isRunning) {
			Log.e(TAG, "Service is not running now.");
		}
		return isRunning;
	}
}
