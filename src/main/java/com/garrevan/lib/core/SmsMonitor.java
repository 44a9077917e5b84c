package com.garrevan.lib.core;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.garrevan.lib.util.Log;

/**
 * Watches the SMS store and hands the body of each newly arrived inbox message to an ISmsHandler
 * (on the thread that created the monitor).
 */
public class SmsMonitor extends ContentObserver {

	private static final String TAG = SmsMonitor.class.getSimpleName();
	private static final Uri SMS_URI = Uri.parse("content://sms");
	private static final Uri INBOX_URI = Uri.parse("content://sms/inbox");

	private Context context;
	private ISmsHandler handler;
	/** _id of the newest inbox message already handed on (or there at registration). */
	private long lastId = -1;

	public SmsMonitor(Context context) {
		super(new Handler());
		this.context = context;
	}

	public void setISmsHandler(ISmsHandler handler) {
		this.handler = handler;
	}

	/** Starts watching; messages already in the inbox are not reported. */
	public void registerMonitor() {
		lastId = newestId();
		context.getContentResolver().registerContentObserver(SMS_URI, true, this);
	}

	public void unregisterMonitor() {
		context.getContentResolver().unregisterContentObserver(this);
	}

	@Override
	public void onChange(boolean selfChange) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(INBOX_URI, new String[] { "_id", "body" }, "_id>?",
					new String[] { String.valueOf(lastId) }, "_id asc");
			while (cursor != null && cursor.moveToNext()) {
				lastId = cursor.getLong(0);
				String body = cursor.getString(1);
				if (handler != null && body != null) {
					handler.onSmsReceive(body);
				}
			}
		} catch (RuntimeException e) {
			// No SMS permission or no SMS store on this device.
			Log.e(TAG, "读取短信失败:" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private long newestId() {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(INBOX_URI, new String[] { "_id" }, null, null, "_id desc");
			return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : -1;
		} catch (RuntimeException e) {
			Log.e(TAG, "读取短信失败:" + e.getMessage());
			return -1;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
