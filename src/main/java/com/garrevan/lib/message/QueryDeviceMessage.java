/*
 * Sends getStatus for one device and applies a status JSON to it; PostMessage shares the static
 * helpers. findDevice falls back to virtual devices, and routeOf sends sub devices through their
 * gateway. showValues pushes each dvid value into both of the device's pages. handle and timeout
 * mark the device's query as failed when no status arrives.
 */
package com.garrevan.lib.message;

import com.garrevan.lib.action.DvidInfo;
import com.garrevan.lib.domain.Device;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.XmlContainer;
import com.garrevan.lib.util.Errors;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queries a device's status; handle applies a status JSON ({"values":[{dvid,value}]}, a reply or
 * the device's cached status) to the device and its pages: 2004, or 2009 on failure, 2010 on
 * timeout (both mark the query failed).
 */
public class QueryDeviceMessage extends Message {

	public QueryDeviceMessage(String did) {
		this.did = did;
		cmd = "getStatus";
		to = routeOf(did);
	}

	@Override
	public String getJson() {
		return Util.getJsonString(new String[] { "cmd", "mid", "did", "to" }, new Object[] { cmd, mid, did, to });
	}

	@Override
	public boolean handle(JSONObject json) {
		Device device = findDevice(did);
		if (device == null || json == null) {
			return false;
		}
		// A missing success counts as 1, so a cached status JSON with no success field is applied
		// like a good reply.
		if (json.optInt("success", 1) != 1) {
			errorcode = json.optString("errorcode", "-1");
			error = Errors.instance().getError(errorcode);
			device.setQueryFailed(true);
			Global.instance().sendMsg(ID.QUERY_DEVICE_FAIL, did);
			return false;
		}
		// the cached status is replayed as it is; setStatus would append the local dvids again
		if (json != device.getStatus()) {
			device.setStatus(json);
		}
		showValues(device, json.optJSONArray("values"));
		Global.instance().sendMsg(ID.QUERY_DEVICE, did);
		return true;
	}

	@Override
	public void timeout() {
		Device device = findDevice(did);
		if (device != null) {
			device.setQueryFailed(true);
		}
		Global.instance().sendMsg(ID.QUERY_DEVICE_TIMEOUT, did);
	}

	/** 设备或虚拟设备 */
	static Device findDevice(String did) {
		Device device = DeviceManager.instance().getDevice(did);
		// A null did is not looked up among the virtual devices.
		if (device == null && did != null) {
			device = DeviceManager.instance().getVirtualDevice(did);
		}
		return device;
	}

	/** 发往设备的消息走的连接：子设备经网关 */
	static String routeOf(String did) {
		Device device = did == null ? null : DeviceManager.instance().getDevice(did);
		// For example, a sub device whose pid is "gw1" routes via "gw1", while an unknown did
		// routes to itself.
		return device != null && device.isSubDevice() ? device.getPid() : did;
	}

	/** 把值写入设备两个页面（预览、主页面）的dvid，触发各自的条件动作 */
	static void showValues(Device device, JSONArray values) {
		if (values == null) {
			return;
		}
		// Either page may be null, and it is then skipped for every value.
		XmlContainer[] containers = { device.getPreviewContainer(), device.getMainContainer() };
		for (int i = 0; i < values.length(); i++) {
			JSONObject value = values.optJSONObject(i);
			if (value == null) {
				continue;
			}
			for (XmlContainer container : containers) {
				// A dvid absent from one page is skipped there while the other page is still
				// updated; entries that are not objects were already skipped above.
				DvidInfo dvidInfo = container == null ? null : container.getDvid(value.optString("dvid"));
				if (dvidInfo != null) {
					dvidInfo.updateValue(value.optString("value"));
				}
			}
		}
	}
}
