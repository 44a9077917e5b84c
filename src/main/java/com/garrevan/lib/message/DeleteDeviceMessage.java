package com.garrevan.lib.message;

import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deletes a sub device from its gateway (to = the gateway id): 3003 with the did, or 3004 with the
 * error text.
 */
public class DeleteDeviceMessage extends Message {

	public DeleteDeviceMessage() {
		cmd = "delDev";
	}

	@Override
	public String getJson() {
		return Util.getJsonString(new String[] { "cmd", "mid", "did", "to" }, new Object[] { cmd, mid, did, to });
	}

	@Override
	public boolean handle(JSONObject json) throws JSONException {
		if (super.handle(json)) {
			DeviceManager.instance().remove(did);
			Global.instance().sendMsg(ID.MSG_DEVICE_UNBIND_SUCCESS, did);
			return true;
		}
		Global.instance().sendMsg(ID.MSG_DEVICE_UNBIND_FAILED, error);
		return false;
	}

	public void setDid(String did) {
		this.did = did;
	}
}
