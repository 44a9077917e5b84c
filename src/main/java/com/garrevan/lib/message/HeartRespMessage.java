package com.garrevan.lib.message;

import org.json.JSONObject;

/**
 * Heartbeat reply "{1}" to a "{0}" of the server or a device; never encrypted.
 */
public class HeartRespMessage extends Message {

	public HeartRespMessage() {
		cmd = "heartResp";
	}

	@Override
	public String getJson() {
		return "{1}";
	}

	@Override
	public boolean handle(JSONObject json) {
		return true;
	}
}
