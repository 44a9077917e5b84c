/*
 * Builds a login request and parses its reply. getJson sends a fixed type with the username and
 * password. handle accepts a reply only when it echoes this mid. On success it stores apikey, ip
 * and port for the getters. Every failure leaves error and errorcode set for the caller.
 */
package com.garrevan.lib.message;

import com.garrevan.lib.R;
import com.garrevan.lib.util.Errors;
import com.garrevan.lib.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginMessage extends Message {
	/**
	 * Sent as "type" and never changed by this class.
	 */
	private int type = 1;
	private String usr = null;
	private String pwd = null;
	private String ip = null;
	/**
	 * Stays -1 until a successful reply is parsed.
	 */
	private int port = -1;
	private String apiKey = null;

	public LoginMessage() {
		cmd = "login";
	}

	@Override
	public boolean handle(JSONObject json) throws JSONException {
		// A reply missing cmd or mid, with a foreign mid, or without a "resp"/"success" pair gets
		// the same generic error with code "-1".
		if (!json.has("cmd") || !json.has("mid")) {
			error = Util.getString(R.string.error_response);
			errorcode = "-1";
			return false;
		}
		String mid = json.getString("mid");
		if (!this.mid.equals(mid)) {
			error = Util.getString(R.string.error_response);
			errorcode = "-1";
			return false;
		}
		String cmd = json.getString("cmd");
		if ("resp".equals(cmd) && json.has("success")) {
			success = json.getInt("success");
			if (success == 1) {
				// getString and getInt throw JSONException when a key is absent, so a successful
				// reply must carry all three values.
				apiKey = json.getString("apikey");
				ip = json.getString("ip");
				port = json.getInt("port");
				return true;
			} else {
				errorcode = json.getString("errorcode");
				error = Errors.instance().getError(errorcode);
				return false;
				}
		}
		error = Util.getString(R.string.error_response);
		errorcode = "-1";
		return false;
	}

	public void setUsr(String usr) {
		this.usr = usr;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	@Override
	public String getJson() {
		return Util.getJsonString(new String[] { "cmd", "mid", "type", "usr", "pwd" }, new Object[] { cmd, mid,
				type, usr, pwd });
	}

}
