/*
 * Requests the user list of one device and reports the outcome only through Global messages.
 * getJson sends cmd, mid and did. handle accepts a reply only when it echoes this request's mid.
 * On success it posts the "users" array. Every failure path posts an error string instead.
 */
package com.garrevan.lib.message;

import com.garrevan.lib.R;
import com.garrevan.lib.util.Errors;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Log;
import com.garrevan.lib.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDeviceUsersMessage extends Message {

	public GetDeviceUsersMessage(String did) {
		this.cmd = "getUsers";
		this.did = did;
	}

	@Override
	public String getJson() {
		return Util.getJsonString(new String[] {"cmd", "mid", "did"}, new Object[] {cmd, mid, did});
	}

	@Override
	public boolean handle(JSONObject json) throws JSONException {
		Log.i("zlx","aaaaaaaaaaaaaaaaa");
		// A reply missing cmd or mid, or one that is not a "resp" carrying "success", falls
		// through to the unconnected-server error at the end.
		if (json.has("cmd") && json.has("mid")) {
			String mid = json.getString("mid");
			// A different mid means the reply answers another request; it is reported as a
			// response error with code "-1".
			if (!this.mid.equals(mid)) {
				Log.i("zlx","bbbbbbbbbbbbbbbbbbbb");
				error = Util.getString(R.string.error_response);
				errorcode = "-1";
				Global.instance().sendMsg(ID.GET_DEVICE_USERS_FAIL, error);
				return false;
			}
			String cmd = json.getString("cmd");
			if ("resp".equals(cmd) && json.has("success")) {
				success = json.getInt("success");
				if (success == 1) {
					Log.i("zlx","cccccccccccccccccccccccccc");
					JSONArray array = json.getJSONArray("users");
					Global.instance().sendMsg(ID.GET_DEVICE_USERS_SUCCESS, array);
					return true;
				} else {
					Log.i("zlx","ddddddddddddddddddddddddd");
					// For any success value other than 1, the server's errorcode is mapped to
					// readable text through Errors.
					errorcode = json.getString("errorcode");
					error = Errors.instance().getError(errorcode);
					Global.instance().sendMsg(ID.GET_DEVICE_USERS_FAIL, error);
					return false;
				}
			}
		}
		error = Util.getString(R.string.tip_server_unconnect);
		errorcode = "-1";
		Log.i("zlx","eeeeeeeeeeeeeeeeeeeeee");
		Global.instance().sendMsg(ID.GET_DEVICE_USERS_FAIL, error);
		return false;
	}
}
