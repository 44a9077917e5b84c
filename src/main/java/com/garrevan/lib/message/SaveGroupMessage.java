/*
 * Sends a group id with its list of device ids and posts the success or failure id with this
 * message. The listener reads the id and dids back through the getters.
 */
package com.garrevan.lib.message;

import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Util;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONArray;

/**
 * Saves the device list of a group; the pages store it on 2047.
 */
public class SaveGroupMessage extends Message {
	private int id;
	private JSONArray dids;

	public SaveGroupMessage() {
		cmd = "saveGroup";
	}

	@Override
	public String getJson() {
		return Util.getJsonString(new String[] { "cmd", "mid", "id", "dids" }, new Object[] { cmd, mid, id, dids });
	}

	@Override
	public boolean handle(JSONObject json) throws JSONException {
		// The reply goes through the common handling; the object posted is this request, not the
		// reply JSON.
		boolean handled = super.handle(json);
		Global.instance().sendMsg(handled ? ID.SAVE_DEVICE_GROUP_SUCCESS : ID.SAVE_DEVICE_GROUP_FAIL, this);
		return handled;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public JSONArray getDids() {
		return dids;
	}

	public void setDids(JSONArray dids) {
		this.dids = dids;
	}
}
