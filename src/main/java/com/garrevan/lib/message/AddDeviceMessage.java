package com.garrevan.lib.message;

import com.garrevan.lib.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exchange with a device during local binding: the add request, the device's reply (did, pin,
 * type, gateway) and the acknowledgement. Lines are JSON ending in "\n".
 */
public class AddDeviceMessage {
	private static final String CMD = "addDevice";
	private String did;
	private String pin;
	private String type;
	private boolean gateway;

	/** 请求局域网内待添加的设备回应 */
	public byte[] getAddMsg() {
		return (Util.getJsonString(new String[] { "cmd" }, new Object[] { CMD }) + "\n").getBytes();
	}

	/** 同意添加：回复设备 */
	public byte[] getReplyMsg() {
		return (Util.getJsonString(new String[] { "cmd", "did", "success" }, new Object[] { CMD, did, 1 }) + "\n")
				.getBytes();
	}

	/** 设备的回应须带did、pin、type */
	public boolean handle(JSONObject json) throws JSONException {
		if (!CMD.equals(json.optString("cmd")) || json.optString("did").length() == 0
				|| json.optString("pin").length() == 0 || json.optString("type").length() == 0) {
			return false;
		}
		did = json.getString("did");
		pin = json.getString("pin");
		type = json.getString("type");
		gateway = json.optInt("gateway") == 1;
		return true;
	}

	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isGateway() {
		return gateway;
	}
}
