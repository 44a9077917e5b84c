package com.garrevan.lib.message;

import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds a device (or gateway, or a shared device by share code) to the user: 3014 with the did
 * (the pages then fetch the device list again), 3015 with the error text, 3018 on timeout. A
 * "bind" push (no "success") also posts 3014.
 */
public class BindMessage extends Message {
	private String dpin;
	private String model;
	private boolean gateway;
	private String shareCode;
	private boolean shareDevice;

	public BindMessage() {
		cmd = "bind";
	}

	@Override
	public String getJson() {
		if (shareDevice) {
			return Util.getJsonString(new String[] { "cmd", "mid", "sk" }, new Object[] { cmd, mid, shareCode });
		}
		return Util.getJsonString(new String[] { "cmd", "mid", "did", "dpin", "model", "gateway" }, new Object[] { cmd,
				mid, did, dpin, model, gateway ? 1 : 0 });
	}

	@Override
	public boolean handle(JSONObject json) throws JSONException {
		if (!json.has("success") || super.handle(json)) {
			if (json.has("did")) {
				did = json.getString("did");
			}
			Global.instance().sendMsg(ID.MSG_DEVICE_BIND_SUCCESS, did);
			return true;
		}
		Global.instance().sendMsg(ID.MSG_DEVICE_BIND_FAILED, error);
		return false;
	}

	@Override
	public void timeout() {
		Global.instance().sendMsg(ID.MSG_DEVICE_BIND_TIMEOUT);
	}

	public void setDid(String did) {
		this.did = did;
	}

	public void setDpin(String dpin) {
		this.dpin = dpin;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setGateway(boolean gateway) {
		this.gateway = gateway;
	}

	public void setShareCode(String shareCode) {
		this.shareCode = shareCode;
	}

	public void setShareDevice(boolean shareDevice) {
		this.shareDevice = shareDevice;
	}
}
