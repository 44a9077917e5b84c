package com.garrevan.lib.message;

/**
 * Reply of the file/md5 HTTP requests, read with Gson.
 */
public class ResponseMessage {
	private int success;
	private String md5;
	private String fileName;

	public int getSuccess() {
		return success;
	}

	public String getMd5() {
		return md5;
	}

	public String getFileName() {
		return fileName;
	}
}
