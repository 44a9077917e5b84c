/*
 * Every field is a String, matching the TEXT columns of the MSG table. Values such as the level,
 * the receive time and the read flag are therefore kept as text, and the caller parses them.
 */
package com.garrevan.lib.domain;

import java.io.Serializable;

/**
 * A pushed message kept in the local message list.
 */
public class Msg implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized Msg objects readable after compatible changes to
	 * the class.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String type;
	private String title;
	private String description;
	private String content;
	/**
	 * AlarmAction sets this to the level of the dvid, or to its own default "3" when it runs as a
	 * plain action.
	 */
	private String level;
	/**
	 * AlarmAction fills this from Device.getId().
	 */
	private String deviceId;
	private String officialId;
	/**
	 * AlarmAction fills this with System.currentTimeMillis() written as a decimal string.
	 */
	private String recvTime;
	private String isRead;
	private String user;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getOfficialId() {
		return officialId;
	}

	public void setOfficialId(String officialId) {
		this.officialId = officialId;
	}

	public String getRecvTime() {
		return recvTime;
	}

	public void setRecvTime(String recvTime) {
		this.recvTime = recvTime;
	}

	public String getIsRead() {
		return isRead;
	}

	public void setIsRead(String isRead) {
		this.isRead = isRead;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}
}
