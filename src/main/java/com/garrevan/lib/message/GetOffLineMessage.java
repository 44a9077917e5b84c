/*
 * Processes the backlog returned for "getOffMsgs". handle walks the "msgs" array and dispatches
 * each entry by its own "cmd". A "post" entry goes to alarm handling for its sending device,
 * "message" goes to a new OfficialMessage, and "notify" goes to a NotifyMessage flagged offline.
 * Entries with another cmd, or none, are skipped.
 */
package com.garrevan.lib.message;

import android.util.Log;

import com.garrevan.lib.domain.Device;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.util.ActionUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetOffLineMessage extends Message {
	private static final String TAG = GetOffLineMessage.class.getSimpleName();

	public GetOffLineMessage() {
		cmd = "getOffMsgs";
	}

	@Override
	public boolean handle(JSONObject json) throws JSONException {
		if (json.has("msgs")) {
			JSONArray arr = json.getJSONArray("msgs");
			// A single PostMessage, built with null, is reused for every "post" entry in the
			// batch.
			PostMessage msg = new PostMessage(null);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);

				if (obj.has("cmd")) {
					if ("post".equals(obj.get("cmd"))) {
						dealDeviceMsg(obj, msg);
					} else if ("message".equals(obj
							.get("cmd"))) {
						dealOfficialMsg(obj);
					}else if("notify".equals(obj.getString("cmd"))){
						dealNotify(obj);
					}
				}
			}
			return true;
		}
		return false;
	}

	private void dealDeviceMsg(JSONObject json, PostMessage msg)
			throws JSONException {
		// When both keys are present, "did" overrides "from" as the source device id.
		String from = null;
		if (json.has("from"))
			from = json.getString("from");
		if (json.has("did")) {
			from = json.getString("did");
		}

		Device device = DeviceManager.instance().getDevice(from);
		// An entry from an unknown device is dropped and the loop moves on to the next entry.
		if (device == null) {
			Log.e(TAG, "设备消息无来源");
			return;
		}
		msg.dealAlarm(json, device);
	}

	private void dealOfficialMsg(JSONObject json) {
		OfficialMessage sm = new OfficialMessage();
		// A JSONException here is caught, so later entries still run; one thrown inside
		// dealDeviceMsg propagates and aborts the whole handle call.
		try {
			sm.handle(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void dealNotify(JSONObject json){
		//离线通知消息标记为离线后按正常通知消息处理
		NotifyMessage notifyMessage = new NotifyMessage();
		notifyMessage.setOffline(true);
	    try {
			notifyMessage.handle(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	@Override
	public void timeout() {
		ActionUtil.closeDialog();
	}

}
