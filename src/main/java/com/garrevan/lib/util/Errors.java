/*
 * Keeps an in-memory map from error codes to messages, read from a properties file on the sdcard,
 * and keeps that file matched to the server copy at Constant.ERROR_LOAD_URL. initErrors reads any
 * local copy first. Then, when the network is up, it downloads the file if it is absent or asks
 * the server for its MD5. onSuccess and onFailure reload the map from disk after each outcome, and
 * getError looks codes up in it. Instances come only from the lazily created singleton.
 */
package com.garrevan.lib.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.garrevan.lib.R;
import com.garrevan.lib.core.ICallback;
import com.garrevan.lib.domain.HttpParam;
import com.garrevan.lib.message.ResponseMessage;
import com.garrevan.lib.service.HttpManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class Errors implements ICallback<String> {
	private static final String TAG = Errors.class.getSimpleName();
	/**
	 * Properties.load adds or replaces keys but never removes keys that are absent from a newer
	 * file.
	 */
	private Properties errorsMap = new Properties();
	private static Errors errors = null;

	private Errors() {
	}

	/**
	 * Created on the first call and reused afterwards.
	 */
	public static Errors instance() {
		if (errors == null) {
			errors = new Errors();
		}
		return errors;
	}

	private void load() {
		HttpManager.load(new HttpParam(Constant.ERROR_LOAD_URL, TYPE.FILE_REQ_CODE, this));
	}

	private void loadMd5() {
		HttpManager.load(new HttpParam(Constant.ERROR_LOAD_URL + "/md5", TYPE.MD5_REQ_CODE, this));
	}

	public void initErrors() {
		if (FileUtil.sdcardFileExist("", Constant.ERROR_FILE_NAME)) {
			// 先加载一遍
			readErrors();
		}

		if (NetworkUtil.isNetworkAvailable(Global.instance().getContext())) {
			if (!FileUtil.sdcardFileExist("", Constant.ERROR_FILE_NAME)) {
				Log.e(TAG, "Error file doesn't exist, need download.");
				load();
			} else {
				Log.i(TAG, "Errors request md5 and campare with server file.");
				loadMd5();
			}
		}
	}

	private void readErrors() {
		InputStream inputStream = null;
		try {
			inputStream = FileUtil.readSdcardFile("", Constant.ERROR_FILE_NAME);
			if (inputStream == null) {
				// A second file is tried when the primary one cannot be opened.
				inputStream = FileUtil.readSdcardFile("", "cloudwindow_zh_CN.properties");
			}
			if (inputStream != null) {
				errorsMap.load(inputStream);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	public String getError(String errorIdx) {
		Log.i(TAG, "errorCode:" + errorIdx);
		if (TextUtils.isEmpty(errorIdx) || errorsMap == null) {
			return null;
		}
		Object obj = errorsMap.get(errorIdx);
		String err = null;
		if (obj != null) {
			try {
				// Properties.load(InputStream) reads ISO-8859-1, so the characters are turned back
				// into bytes and decoded as UTF-8. An empty code or an unknown key returns null.
				err = new String(((String) obj).getBytes("ISO-8859-1"), "utf-8");
			} catch (UnsupportedEncodingException e) {
				err = Util.getString(R.string.unknown_error);
			}
		}
		return err;
	}

	@Override
	public void onSuccess(String resultJson, int callCode) {
		ResponseMessage result = new Gson().fromJson(resultJson, ResponseMessage.class);
		switch (callCode) {
		case TYPE.FILE_REQ_CODE:
			if (result.getSuccess() == 1) {
				Log.i(TAG, "Errors file download success.");
			} else {
				Log.i(TAG, "Errors file download fail.");
			}
			readErrors();
			break;
		case TYPE.MD5_REQ_CODE:
			if (result.getSuccess() == 1) {
				String serverMd5 = result.getMd5();
				String oldMd5 = FileUtil.readSdcardFileContent("", Constant.ERROR_FILE_NAME);
				// The hash of the file's text, in its 32-character form, is compared with the
				// server value; a match reloads and a mismatch downloads again.
				oldMd5 = Util.md5(oldMd5, 32);
				if (oldMd5.equals(serverMd5)) {
					Log.i(TAG, "Error file MD5 OK.");
					readErrors();
				} else {
					Log.i(TAG, "Error file MD5 update, need reload.");
					load();
				}
			} else {
				Log.e(TAG, "onSuccess:Query error file MD5 fail use old.");
				readErrors();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onFailure(String result, int callCode) {
		switch (callCode) {
		case TYPE.MD5_REQ_CODE:
			Log.e(TAG, "Query error file MD5 fail use old.");
			// A failed MD5 query falls back to the local file; a failed download leaves the map as
			// it was.
			readErrors();
			break;
		default:
			break;
		}
	}

	@Override
	public void onProgress(String result, int callCode) {
	}
}
