/*
 * Sends the group id with its new name. handle posts the success or failure id together with this
 * message, so the listener gets the requested id and name back from the getters.
 */
package com.garrevan.lib.message;

import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renames a device group; the pages apply the new name on 2043.
 */
public class ModGroupMessage extends Message {
	private int id;
	private String name;

	public ModGroupMessage() {
		cmd = "modGroup";
	}

	@Override
	public String getJson() {
		return Util.getJsonString(new String[] { "cmd", "mid", "id", "name" }, new Object[] { cmd, mid, id, name });
	}

	@Override
	public boolean handle(JSONObject json) throws JSONException {
		// False when success is missing or is not 1; errorcode and error are filled only in the
		// second case.
		boolean handled = super.handle(json);
		Global.instance().sendMsg(handled ? ID.MOD_DEVICE_GROUP_SUCCESS : ID.MOD_DEVICE_GROUP_FAIL, this);
		return handled;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
