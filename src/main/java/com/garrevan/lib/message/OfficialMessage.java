package com.garrevan.lib.message;

import com.garrevan.lib.domain.OfficialInfo;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Official (system) message pushed by the server: posted as 9006 with its OfficialInfo (type 1:
 * content fetched by msgId, 2: url shown).
 */
public class OfficialMessage extends Message {

	public OfficialMessage() {
		cmd = "message";
	}

	@Override
	public boolean handle(JSONObject json) throws JSONException {
		OfficialInfo info = new OfficialInfo();
		info.setMsgId(json.getString("msgId"));
		info.setTitle(json.optString("title"));
		info.setTime(json.optString("time"));
		info.setType(json.optInt("type", 1));
		info.setUrl(json.optString("url"));
		Global.instance().sendMsg(ID.MSG_OFFICIAL, info);
		return true;
	}
}
