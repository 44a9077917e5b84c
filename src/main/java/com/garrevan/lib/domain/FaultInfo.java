/*
 * Plain holder of one fault with no logic. The id, did, info and description are text and push is
 * an int, so they stay null or 0 until their setters run.
 */
package com.garrevan.lib.domain;

/**
 * A fault reported by a device.
 */
public class FaultInfo {
	private String id;
	private String did;
	private String info;
	private String description;
	private int push;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getPush() {
		return push;
	}

	public void setPush(int push) {
		this.push = push;
	}
}
