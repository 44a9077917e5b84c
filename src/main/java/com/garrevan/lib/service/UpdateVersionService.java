/*
 * Fetches the latest version info on a background thread and publishes it through Global as
 * ID.CHECK_VERSION. It can then show an upgrade dialog that starts UpdateService with the server's
 * download URL. checkUpdate() runs the runnable, which calls checkUpdate(String) and stores the
 * result in mResultVersion. showUpdateVersionDialog reads that field, so it shows nothing until a
 * fetch has succeeded.
 */
package com.garrevan.lib.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.R;
import com.garrevan.lib.core.CloudDialog;
import com.garrevan.lib.domain.MTalkResultVersion;
import com.garrevan.lib.util.DialogUtil;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.HttpUtil;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.NetworkUtil;
import com.garrevan.lib.util.Util;

/**
 * 检测服务器版本，启动下载服务的操作
 */
public class UpdateVersionService {
	private Context context;
	private String checkUrl;
	/**
	 * If a fetch throws, this keeps its earlier value, null before any success.
	 */
	private MTalkResultVersion mResultVersion = null;
	private CloudDialog normalDialog;
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			checkUpdate(checkUrl);
		}
	};

	public UpdateVersionService(Context context, String checkUrl) {
		this.context = context;
		this.checkUrl = checkUrl;
	}

	/**
	 * 检查更新
	 */
	public void checkUpdate() {
		// Each call starts a new thread that checks the URL given to the constructor.
		new Thread(runnable, "UpdateVersion").start();
	}

	/**
	 * 更新版本提示框
	 */
	public void showUpdateVersionDialog() {
		// A dialog appears only with a fetched result, when no earlier dialog is still showing and
		// while the app is in the foreground.
		if (mResultVersion == null) {
			return;
		}
		if (normalDialog != null && normalDialog.isShowing()) {
			return;
		}
		if (!CloudWindowApp.isForeground) {
			return;
		}
		normalDialog = DialogUtil.createDialog(context, DialogUtil.TYPE_NORMAL);
		normalDialog.setTitle(R.string.app_upgrade_dialog_title);
		normalDialog.setContent(context.getString(R.string.app_upgrade_content,
				mResultVersion.getVersion(), mResultVersion.getNote()));
		normalDialog.show();
		// Buttons are attached after show(); both dismiss the dialog first.
		normalDialog.setPositiveButton(context.getString(R.string.update),
				new CloudDialog.DialogCallback() {
					@Override
					public void perform() {
						// 判断是否有网络
						normalDialog.dismiss();
						// The network check happens at click time; without a network only a toast
						// is shown.
						if (NetworkUtil.isNetworkAvailable(context)) {
							Intent updateinte = new Intent(context,
									UpdateService.class);
							updateinte.putExtra(
									UpdateService.KEY_EXTRA_UPDATE_URL,
									mResultVersion.getUrl());
							context.startService(updateinte);
						} else {
							Util.showToast(R.string.tip_network_unavailable);
						}
					}
				});
		normalDialog.setNegativeButton(
				context.getString(R.string.app_upgrade_update_later),
				new CloudDialog.DialogCallback() {

					@Override
					public void perform() {
						normalDialog.dismiss();
					}
				});
	}

	/**
	 * 检查版本更新
	 * 
	 * @param url
	 */
	public void checkUpdate(String url) {
		try {
			mResultVersion = HttpUtil.getLatestVersionInfo(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Sent even when the fetch fails, carrying null or the previous result; this runs on the
		// worker thread.
		Global.instance().sendMsg(ID.CHECK_VERSION, mResultVersion);
	}

	/**
	 * Returns 0 if the package lookup fails.
	 */
	public int getVersionCode(Context mContext) {
		int versionCode = 0;
		try {
			PackageManager manager = mContext.getPackageManager();
			PackageInfo info = manager.getPackageInfo(mContext.getPackageName(),
					0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
}
