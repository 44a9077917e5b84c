/*
 * Sends a delete request for group id. On the reply it posts either the success id or the failure
 * id with this message itself, so listeners read the group id back through getId.
 */
package com.garrevan.lib.message;

import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deletes a device group; the pages drop it on 2045.
 */
public class DelGroupMessage extends Message {
	private int id;

	public DelGroupMessage() {
		cmd = "delGroup";
	}

	@Override
	public String getJson() {
		return Util.getJsonString(new String[] { "cmd", "mid", "id" }, new Object[] { cmd, mid, id });
	}

	@Override
	public boolean handle(JSONObject json) throws JSONException {
		// True only for success 1; on failure with a success field, errorcode and error are filled
		// before the post.
		boolean handled = super.handle(json);
		Global.instance().sendMsg(handled ? ID.DEL_DEVICE_GROUP_SUCCESS : ID.DEL_DEVICE_GROUP_FAIL, this);
		return handled;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
