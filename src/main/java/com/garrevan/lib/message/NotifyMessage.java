package com.garrevan.lib.message;

import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A device user notice (type bind, unbind or transfer, live or fetched offline): posted as 9036
 * with the JSON, "isOffline" added.
 */
public class NotifyMessage extends Message {
	private boolean offline;

	public NotifyMessage() {
		cmd = "notify";
	}

	@Override
	public boolean handle(JSONObject json) throws JSONException {
		json.put("isOffline", offline);
		Global.instance().sendMsg(ID.MSG_NOTIFY, json);
		return true;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}
}
