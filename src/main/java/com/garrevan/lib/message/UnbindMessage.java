package com.garrevan.lib.message;

import com.garrevan.lib.domain.Device;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Unbinds a device from the user, or the host unbinds another user of the device. Success posts
 * 3003 with the did (the device, and a gateway's sub-devices, leave this user's list unless a
 * client was removed), failure 3004 with the error text. An "unbind" push (no "success") removes the device.
 */
public class UnbindMessage extends Message {
	public enum UnbindType {
		/** 主人把设备交给userName后退出 */
		HOST_UNBIND,
		/** 主人删除用户userName */
		HOST_UNBIND_CLIENT
	}

	private UnbindType unbindType;
	private String userName;
	private boolean gateway;

	public UnbindMessage() {
		cmd = "unbind";
	}

	public UnbindMessage(String did, UnbindType unbindType, String userName) {
		this.did = did;
		this.unbindType = unbindType;
		this.userName = userName;
		cmd = "unbind";
	}

	@Override
	public String getJson() {
		if (unbindType == null) {
			return Util.getJsonString(new String[] { "cmd", "mid", "did", "gateway" }, new Object[] { cmd, mid, did,
					gateway ? 1 : 0 });
		}
		String type = unbindType == UnbindType.HOST_UNBIND ? "host" : "client";
		return Util.getJsonString(new String[] { "cmd", "mid", "did", "gateway", "type", "username" }, new Object[] { cmd,
				mid, did, gateway ? 1 : 0, type, userName });
	}

	@Override
	public boolean handle(JSONObject json) throws JSONException {
		if (json.has("did") && did == null) {
			did = json.getString("did");
		}
		if (!json.has("success") || super.handle(json)) {
			if (unbindType != UnbindType.HOST_UNBIND_CLIENT) {
				DeviceManager.instance().remove(did);
				for (Device sub : new ArrayList<Device>(DeviceManager.instance().getDeviceList())) {
					if (did.equals(sub.getPid())) {
						DeviceManager.instance().remove(sub.getId());
					}
				}
			}
			Global.instance().sendMsg(ID.MSG_DEVICE_UNBIND_SUCCESS, did);
			return true;
		}
		Global.instance().sendMsg(ID.MSG_DEVICE_UNBIND_FAILED, error);
		return false;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public void setGateway(boolean gateway) {
		this.gateway = gateway;
	}
}
