package com.garrevan.lib.domain;

import com.garrevan.lib.core.ICallback;

/**
 * One HTTP request for HttpManager: url, method, parameters, where to save a download, and the
 * callback with its call code.
 */
public class HttpParam {
	private String url;
	private int callCode;
	private ICallback<String> callback;
	private String fileName;
	/** "get" (default), "post" or "delete" */
	private String method = "get";
	private String jsonParams;
	/** Folder under SOFT_PATH a downloaded file goes to; null for SOFT_PATH itself. */
	private String path;
	/** 0: a downloaded file goes to external storage (SOFT_PATH), otherwise to the app's private files. */
	private int save = 0;
	private int number;
	/** A file already downloaded under its name is not fetched again. */
	private boolean exsitNoDown = false;
	private boolean needApikey = false;
	/** The timestamp key header is sent with every request. */
	private boolean needKey = true;
	private boolean showNetworkError = false;

	public HttpParam(String url, int callCode, ICallback<String> callback) {
		this.url = url;
		this.callCode = callCode;
		this.callback = callback;
	}

	/** path: the folder under SOFT_PATH a downloaded file is saved in (e.g. "AdPic"). */
	public HttpParam(String url, int callCode, ICallback<String> callback, String path) {
		this(url, callCode, callback);
		this.path = path;
	}

	public String getUrl() {
		return url;
	}

	public int getCallCode() {
		return callCode;
	}

	public ICallback<String> getCallback() {
		return callback;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getJsonParams() {
		return jsonParams;
	}

	public void setJsonParams(String jsonParams) {
		this.jsonParams = jsonParams;
	}

	public String getPath() {
		return path;
	}

	public int getSave() {
		return save;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public boolean isExsitNoDown() {
		return exsitNoDown;
	}

	public void setExsitNoDown(boolean exsitNoDown) {
		this.exsitNoDown = exsitNoDown;
	}

	public boolean isNeedApikey() {
		return needApikey;
	}

	public void setNeedApikey(boolean needApikey) {
		this.needApikey = needApikey;
	}

	public boolean isNeedKey() {
		return needKey;
	}

	public boolean isShowNetworkError() {
		return showNetworkError;
	}

	public void setShowNetworkError(boolean showNetworkError) {
		this.showNetworkError = showNetworkError;
	}
}
