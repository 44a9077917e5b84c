package com.garrevan.lib.message;

import com.garrevan.lib.service.MessageManager;

import org.json.JSONObject;

/**
 * Server notice that a device was added to the account: the device list is fetched again.
 */
public class AddDevMessage extends Message {

	public AddDevMessage() {
		cmd = "addDev";
	}

	@Override
	public boolean handle(JSONObject json) {
		MessageManager.instance().queryDeviceList();
		return true;
	}
}
