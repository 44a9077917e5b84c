/*
 * Renames a device on the server and mirrors the new name locally. The caller sets did, gid and
 * name before getJson runs. handle lets the base class parse success and errorcode. On success it
 * updates the in-memory Device, its NAME column and ActionUtil, then posts DEVICE_EDIT_SUCCESS; on
 * failure it posts DEVICE_EDIT_FAILED with the code.
 */
package com.garrevan.lib.message;

import android.content.ContentValues;

import com.garrevan.lib.data.DBUtil;
import com.garrevan.lib.domain.Device;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.util.ActionUtil;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class ModDeviceMessage extends Message {
	/**
	 * Declared here, so getDid, getJson and handle read this field rather than the inherited one.
	 */
	private String did;
	private String gid;
	private String name;

	public ModDeviceMessage() {
		cmd = "modDev";
	}

	@Override
	public boolean handle(JSONObject json) throws JSONException {
		super.handle(json);
		// The local update uses the did and name set before sending, not values taken from the
		// reply.
		if (success == 1) {
			Device d = DeviceManager.instance().getDevice(did);
			// If the device is not in DeviceManager, nothing local changes but success is still
			// posted.
			if (d != null) {
				d.setName(name);
				ContentValues cv = new ContentValues();
				cv.put("NAME", name);
				DBUtil.getInstance().updateDevice(d.getId(), cv);
				ActionUtil.updateDeviceName(did, name);
			}
			Global.instance().sendMsg(ID.DEVICE_EDIT_SUCCESS);
		} else {
			Global.instance().sendMsg(ID.DEVICE_EDIT_FAILED, errorcode);
		}
		// Returns true after both outcomes, since the result is reported through the posted
		// message.
		return true;
	}

	@Override
	public String getJson() {
		String json;
		// gid 0 and 1 are sent without the gid field
		if (Integer.valueOf(gid) == 0 || Integer.valueOf(gid) == 1) {
			String[] keys = { "did", "cmd", "mid", "name" };
			Object[] values = { did, cmd, mid, name };
			json = Util.getJsonString(keys, values);
		} else {
			String[] keys = { "gid", "did", "cmd", "mid", "name" };
			Object[] values = { gid, did, cmd, mid, name };
			json = Util.getJsonString(keys, values);
		}
		return json;
	}

	@Override
	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public String getGid() {
		return gid;
	}

	public void setGid(String gid) {
		this.gid = gid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
