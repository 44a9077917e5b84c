package com.garrevan.lib.message;

import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the host role of a device to another of its users: 2058, or 2059 with the error text.
 */
public class TransferHostMessage extends Message {
	private String userName;

	public TransferHostMessage(String did, String userName) {
		this.did = did;
		this.userName = userName;
		cmd = "transfer";
	}

	@Override
	public String getJson() {
		return Util.getJsonString(new String[] { "cmd", "mid", "did", "username" }, new Object[] { cmd, mid, did, userName });
	}

	@Override
	public boolean handle(JSONObject json) throws JSONException {
		if (super.handle(json)) {
			Global.instance().sendMsg(ID.TRANSFER_HOST_SUCCESS, did);
			return true;
		}
		Global.instance().sendMsg(ID.TRANSFER_HOST_FAIL, error);
		return false;
	}
}
