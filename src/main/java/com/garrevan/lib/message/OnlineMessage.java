package com.garrevan.lib.message;

import com.garrevan.lib.service.DeviceManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server notice that a device came online ("did", else the sender).
 */
public class OnlineMessage extends Message {

	public OnlineMessage() {
		cmd = "online";
	}

	@Override
	public boolean handle(JSONObject json) throws JSONException {
		did = json.has("did") ? json.getString("did") : from;
		DeviceManager.instance().setDeviceOnline(did, isWan);
		return true;
	}
}
