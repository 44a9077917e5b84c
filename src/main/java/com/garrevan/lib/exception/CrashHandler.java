/*
 * Installs one process-wide handler for uncaught exceptions and records each crash before the
 * process ends. getInstance lazily builds the single instance. init must run before a crash can be
 * recorded, because saveCrash and versionName read the application context it keeps.
 * uncaughtException logs the throwable and writes the report, then either passes the crash on or
 * ends the process itself.
 */
package com.garrevan.lib.exception;

import android.content.Context;
import android.os.Build;

import com.garrevan.lib.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Catches uncaught exceptions of the app (singleton): the crash is written to
 * LOG_PATH/crash-yyyyMMdd-HHmmss.log and then handed to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = CrashHandler.class.getSimpleName();
	private static CrashHandler instance;

	private Context context;
	private Thread.UncaughtExceptionHandler previous;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	/**
	 * Keeps the application context rather than the one passed in, so a short-lived Context such
	 * as an Activity is not held for the life of the process.
	 */
	public void init(Context context) {
		this.context = context.getApplicationContext();
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A second init keeps the handler found the first time, so crashes are not passed to
		// this handler again.
		if (current != this) {
			previous = current;
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "程序异常退出:" + ex);
		saveCrash(thread, ex);
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		} else {
			// With no earlier handler to end the process, it is killed here, and System.exit(1)
			// then ends the VM with status 1.
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
	}

	private void saveCrash(Thread thread, Throwable ex) {
		File folder = Log.folder();
		// Without a log folder no report is written, but the crash still goes on to the earlier
		// handler or to the process kill.
		if (folder == null) {
			return;
		}
		Date now = new Date();
		// One Date feeds both the file name and the time line, so the two agree. The file opens in
		// append mode, so two crashes in the same second share one file.
		File file = new File(folder, "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(now) + ".log");
		PrintWriter out = null;
		try {
			// Only opening the file can throw IOException here; PrintWriter keeps later write
			// errors to itself (checkError) instead of throwing them.
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
			out.println("time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now));
			out.println("app: " + context.getPackageName() + " " + versionName());
			out.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
			out.println("thread: " + thread.getName());
			ex.printStackTrace(out);
		} catch (IOException e) {
			Log.e(TAG, "保存崩溃日志失败:" + e.getMessage());
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Any failure to read the package info, such as a name not found, gives an empty version
	 * instead of breaking the report.
	 */
	private String versionName() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}
}
