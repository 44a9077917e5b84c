/*
 * Downloads an APK named by the start intent, shows progress in a notification, and hands it to
 * the system installer only if its package name and signatures match the running app.
 * onStartCommand takes the URL, derives the file name, builds notification 101, sets isDownloading
 * and starts a worker thread running updateRunnable. The worker calls downloadUpdateFile and then
 * matchesInstalledPackage, and posts a success or failure message to updateHandler. updateHandler
 * runs on the thread that created the service, opens the installer or shows a toast, and stops the
 * service.
 */
package com.garrevan.lib.service;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.garrevan.lib.R;
import com.garrevan.lib.util.Log;
import com.garrevan.lib.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Silences the lint warning raised by the non-static anonymous Handler assigned to updateHandler.
 */
@SuppressLint("HandlerLeak")
public class UpdateService extends Service {
	private NotificationManager notificationManager;
	private NotificationCompat.Builder mBuilder;
	/**
	 * Values for Message.what, sent by updateRunnable and switched on in updateHandler.
	 */
	private static final int FLAG_DOWNLOAD_SUCCESS = 0;
	private static final int FLAG_DOWNLOAD_FAIL = 1;
	private static final String TAG = "UpdateService";
	// 下载的URL地址
	private String url;
	// 下载存放的文件夹
	private String updateDir;
	// 下载的文件名称带后缀
	private String fileName;
	private String appName;
	// 下载任务是否正在进行
	private boolean isDownloading = false;
	/**
	 * Intent extra key for the download URL; UpdateVersionService puts the server's URL under it.
	 */
	public static final String KEY_EXTRA_UPDATE_URL = "update_url";

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 如果当前有下载任务在进行,不要创建子线程
		if (isDownloading == false) {
			url = intent.getStringExtra(KEY_EXTRA_UPDATE_URL);
			Log.i(TAG, "url:" + url);
			try {
				// Only the application label is needed; if the lookup fails, appName stays null
				// and the notification strings are formatted with "null".
				PackageInfo packageInfo = getPackageManager()
						.getPackageInfo(getPackageName(), 1);
				appName = getPackageManager()
						.getApplicationLabel(packageInfo.applicationInfo)
						.toString();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if (url != null) {
				int nameStart = url.lastIndexOf("/") + 1;
				int apkIndex = url.indexOf(".apk", nameStart);
				fileName = url.substring(nameStart,
						apkIndex >= 0 ? apkIndex + 4 : url.length());
				Log.i(TAG, "fileName:" + fileName);
				// The apk is kept in the app's own files, where no other app can replace it
				// between the signature check and the install.
				updateDir = getFilesDir().getAbsolutePath();
				notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				mBuilder = new NotificationCompat.Builder(this);
				mBuilder.setSmallIcon(R.drawable.ic_launcher) // 设置通知图标
						.setAutoCancel(false)
						.setContentTitle(getString(R.string.app_download_update, appName))
						.setContentText(getString(R.string.app_download_update, appName));
				// Id 101 is shared by every notify and cancel call, so progress, failure and
				// removal all act on one entry.
				notificationManager.notify(101, mBuilder.build());
				// Set before the thread starts, so a second start command that arrives
				// mid-download is ignored.
				isDownloading = true;
				new Thread(new updateRunnable(), "UpdateService").start();
			}
		}
		// The system does not recreate the service after killing it unless start intents are still
		// pending.
		return START_NOT_STICKY;
	}

	/**
	 * 下载apk代码
	 * 
	 * @param downloadUrl 下载地址
	 * @return 已下载的字节数
	 * @throws Exception
	 */
	private long downloadUpdateFile(String downloadUrl) throws Exception {
		long totalSize = 0;// 已经下载好的大小
		int updateCount = 0;// 断点续传的起始位置
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		HttpURLConnection httpConnection = null;
		try {
			URL url = new URL(downloadUrl);
			httpConnection = (HttpURLConnection) url.openConnection();
			if (updateCount > 0) {
				httpConnection.setRequestProperty("RANGE", "bytes="
						+ updateCount + "-");
			}
			httpConnection.setConnectTimeout(10000);
			httpConnection.setReadTimeout(20000);
			int updateTotalSize = httpConnection.getContentLength();
			// Other error statuses surface when getInputStream throws.
			if (httpConnection.getResponseCode() == 404) {
				throw new Exception("fail!");
			}
			inputStream = httpConnection.getInputStream();
			// openFileOutput writes into getFilesDir(), which is updateDir, so File(updateDir,
			// fileName) finds the file later; it replaces an earlier file of the same name.
			outputStream = openFileOutput(fileName, MODE_PRIVATE);
			// Makes the file readable by other processes, because updateHandler passes it to the
			// installer as a file Uri.
			new File(updateDir, fileName).setReadable(true, false);
			byte buffer[] = new byte[1024];
			int readsize = 0;
			while ((readsize = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, readsize);
				totalSize += readsize;
				// The product is computed in long, so large sizes don't overflow; e.g. 512000 of
				// 1024000 bytes gives 50.
				int percent = (int) (totalSize * 100 / updateTotalSize);
				// 百分比为10的倍数时才更新通知
				if (percent % 10 == 0) {
					// 更改通知进度
					mBuilder.setAutoCancel(false)
							.setProgress(100, percent, false)
							.setContentText(getString(R.string.app_download_progress, percent));
					notificationManager.notify(101, mBuilder.build());
				}
			}
			return totalSize;
		} finally {
			// Runs on both return and exception, so the file is closed before the signature check
			// reads it.
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
			if (inputStream != null) {
				inputStream.close();
			}
			if (outputStream != null) {
				outputStream.close();
			}
		}
	}

	/**
	 * 校验下载的apk与当前应用包名及签名一致
	 */
	private boolean matchesInstalledPackage(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo own = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			Signature[] ownSignatures = own.signatures;
			return ownSignatures != null
					&& Arrays.equals(ownSignatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	/**
	 * 从服务器中下载文件
	 */
	private class updateRunnable implements Runnable {
		@Override
		public void run() {
			try {
				// If zero bytes are read, the failure path runs.
				long size = downloadUpdateFile(url);
				Log.i(TAG, "" + (size / 1024));
				if (size > 0) {
					File apk = new File(updateDir, fileName);
					// A mismatched file is deleted and sent down the same failure path as a
					// download error.
					if (!matchesInstalledPackage(apk)) {
						apk.delete();
						throw new Exception("fail!");
					}
					// 下载成功
					Message message = updateHandler.obtainMessage();
					message.what = FLAG_DOWNLOAD_SUCCESS;
					updateHandler.sendMessage(message);
				} else {
					throw new Exception("fail!");
				}
			} catch (Exception e) {
				// 下载失败
				mBuilder.setContentTitle(appName)
						.setContentText(getString(R.string.app_download_fail))
						.setAutoCancel(true);
				notificationManager.notify(101, mBuilder.build());
				Message message = updateHandler.obtainMessage();
				message.what = FLAG_DOWNLOAD_FAIL;
				updateHandler.sendMessage(message);
				e.printStackTrace();
			}
		}
	}

	/**
	 * The no-argument constructor binds this Handler to the looper of the thread that constructs
	 * the service.
	 */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FLAG_DOWNLOAD_SUCCESS:
				isDownloading = false;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// NEW_TASK is needed because the activity is started from a Service context rather
				// than an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				intent.setDataAndType(Uri.fromFile(new File(updateDir,
						fileName)), "application/vnd.android.package-archive");
				startActivity(intent);
				// 删除通知
				notificationManager.cancel(101);
				stopSelf();
				break;
			case FLAG_DOWNLOAD_FAIL:
				// The failure notification posted by updateRunnable is left in place; only a toast
				// is added here.
				Util.showToast(R.string.app_download_fail);
				stopSelf();
				break;
			default:
				stopSelf();
			}
		}
	};
}
