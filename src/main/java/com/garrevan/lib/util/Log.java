package com.garrevan.lib.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log wrapper over android.util.Log; the three-argument forms with toFile true also append the
 * line to the day's log file LOG_PATH/yyyy-MM-dd.log.
 */
public class Log {

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg, boolean toFile) {
		android.util.Log.i(tag, String.valueOf(msg));
		if (toFile) {
			writeFile("I", tag, msg);
		}
	}

	public static void e(String tag, String msg, boolean toFile) {
		android.util.Log.e(tag, String.valueOf(msg));
		if (toFile) {
			writeFile("E", tag, msg);
		}
	}

	public static void v(String tag, String msg, boolean toFile) {
		android.util.Log.v(tag, String.valueOf(msg));
		if (toFile) {
			writeFile("V", tag, msg);
		}
	}

	/** The log folder (LOG_PATH), made when missing; null before app start or when it can't be made. */
	public static File folder() {
		if (Constant.LOG_PATH == null) {
			return null;
		}
		File folder = new File(Constant.LOG_PATH);
		return folder.isDirectory() || folder.mkdirs() ? folder : null;
	}

	/** Appends one line to the day's log file; without LOG_PATH (before app start) nothing is written. */
	static synchronized void writeFile(String level, String tag, String msg) {
		File folder = folder();
		if (folder == null) {
			return;
		}
		Date now = new Date();
		File file = new File(folder, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now) + ".log");
		Writer out = null;
		try {
			out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
			out.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " " + level + "/" + tag + ": " + msg + "\n");
		} catch (IOException e) {
			android.util.Log.e("Log", "写日志文件失败:" + e.getMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
