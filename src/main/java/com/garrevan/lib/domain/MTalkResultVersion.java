/*
 * Carries the reply fields of the version query through plain getters and setters with no checks.
 * The int fields stay 0 and the strings null until they are set.
 */
package com.garrevan.lib.domain;

/**
 * Reply of the app version query.
 */
public class MTalkResultVersion {
	private int success;
	private int code;
	private String version;
	private String note;
	private String url;
	/**
	 * Unlike the int code field, errorcode is kept as text.
	 */
	private String errorcode;

	public int getSuccess() {
		return success;
	}

	public void setSuccess(int success) {
		this.success = success;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getErrorcode() {
		return errorcode;
	}

	public void setErrorcode(String errorcode) {
		this.errorcode = errorcode;
	}
}
