package com.garrevan.lib.message;

import com.garrevan.lib.service.DeviceManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server notice that a device went offline ("did", else the sender).
 */
public class OfflineMessage extends Message {

	public OfflineMessage() {
		cmd = "offline";
	}

	@Override
	public boolean handle(JSONObject json) throws JSONException {
		did = json.has("did") ? json.getString("did") : from;
		DeviceManager.instance().setDeviceOffline(did, isWan);
		return true;
	}
}
