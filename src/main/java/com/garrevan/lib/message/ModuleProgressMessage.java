package com.garrevan.lib.message;

import com.garrevan.lib.domain.Device;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.TYPE;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Firmware update progress reported by a device (status 1-8 as in TYPE, progress 0-100): kept as
 * the device's OTA state until it ends (4, 7, 8), then posted as 9019.
 */
public class ModuleProgressMessage extends Message {
	private int progress;
	private int status;

	public ModuleProgressMessage() {
		cmd = "otaPost";
	}

	@Override
	public boolean handle(JSONObject json) throws JSONException {
		did = json.has("did") ? json.getString("did") : from;
		status = json.getInt("status");
		progress = json.optInt("progress");
		Device device = DeviceManager.instance().getDevice(did);
		if (device != null) {
			// 下载失败、升级成功、升级失败后可再次升级
			device.setOtaStatus(status == TYPE.TYPE_DOWNLOAD_FAIL || status == TYPE.TYPE_UPGRADE_SUCCESS || status == TYPE.TYPE_UPGRADE_FAIL ? 0 : status);
		}
		Global.instance().sendMsg(ID.MSG_MODULE_PROGRESS, this);
		return true;
	}

	public int getProgress() {
		return progress;
	}

	public int getStatus() {
		return status;
	}
}
