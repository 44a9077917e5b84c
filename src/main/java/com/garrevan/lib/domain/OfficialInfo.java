/*
 * Plain holder without logic. The type is an int, while the message id and the time are strings,
 * so any parsing or comparing of them happens in the caller.
 */
package com.garrevan.lib.domain;

/**
 * Summary of an official (system) message.
 */
public class OfficialInfo {
	private String msgId;
	private int type;
	private String title;
	private String url;
	private String time;

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
