package com.garrevan.lib.message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the firmware (OTA) offers of all the user's devices; each offer of the reply's "data"
 * goes to ModuleUpdateMessage.handleCheck (style 9026, the upgrade check).
 */
public class GetOtaMessage extends Message {

	public GetOtaMessage() {
		cmd = "getOta";
	}

	@Override
	public boolean handle(JSONObject json) throws JSONException {
		if (!super.handle(json)) {
			return false;
		}
		JSONArray data = json.optJSONArray("data");
		for (int i = 0; data != null && i < data.length(); i++) {
			new ModuleUpdateMessage().handleCheck(data.getJSONObject(i));
		}
		return true;
	}

	@Override
	public void timeout() {
		// 后台检查，超时不提示
	}
}
