package com.garrevan.lib.message;

import org.json.JSONObject;

/**
 * Heartbeat ping "{0}" (sent to LAN devices every 15 s); never encrypted.
 */
public class HeartMessage extends Message {

	public HeartMessage() {
		cmd = "heart";
	}

	@Override
	public String getJson() {
		return "{0}";
	}

	@Override
	public boolean handle(JSONObject json) {
		return true;
	}
}
