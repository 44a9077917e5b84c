package com.garrevan.lib.message;

import com.garrevan.lib.util.ActionUtil;
import com.garrevan.lib.util.Errors;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON message to or from the message server: the request fields, the reply fields and the
 * send state that MessageManager keeps (send time, send count, resend).
 */
public class Message {
	/** 可重发消息最多发送的次数 */
	private static final int MAX_SEND_COUNT = 3;
	protected String cmd;
	protected String mid;
	protected String did;
	protected String from;
	protected String to;
	protected boolean isWan;
	protected int success;
	protected String error;
	protected String errorcode;
	protected boolean needResend;
	/** 实际写出的次数 */
	protected int sendCount;
	protected boolean send;
	protected long time;

	public Message() {
		mid = Global.nid();
	}

	public String getJson() {
		return Util.getJsonString(new String[] { "cmd", "mid" }, new Object[] { cmd, mid });
	}

	/** 写到连接上的内容 */
	public String getContent() {
		return getJson();
	}

	/**
	 * Common reply handling: "success" 1 gives true; otherwise errorcode (or "-1") and its text are
	 * kept and false is returned. A "kickout" push (the account logged in elsewhere) logs the user
	 * out and posts 1021.
	 */
	public boolean handle(JSONObject json) throws JSONException {
		if ("kickout".equals(json.optString("cmd"))) {
			ActionUtil.kickout();
			Global.instance().sendMsg(ID.USER_KICK_OUT);
			return true;
		}
		if (json.has("success")) {
			success = json.getInt("success");
			if (success == 1) {
				return true;
			}
			errorcode = json.optString("errorcode", "-1");
			error = Errors.instance().getError(errorcode);
		}
		return false;
	}

	/** 等待回复超时 */
	public void timeout() {
		ActionUtil.closeDialog();
		ActionUtil.timeout(cmd);
	}

	/** 准备重发：同一mid重新排队 */
	public void reset() {
		send = false;
		time = System.currentTimeMillis();
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getDid() {
		return did;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setWan(boolean isWan) {
		this.isWan = isWan;
	}

	public void setSuccess(int success) {
		this.success = success;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getErrorcode() {
		return errorcode;
	}

	public void setErrorcode(String errorcode) {
		this.errorcode = errorcode;
	}

	public boolean isNeedResend() {
		return needResend && sendCount < MAX_SEND_COUNT;
	}

	public int getSendCount() {
		return sendCount;
	}

	public boolean isSend() {
		return send;
	}

	public void setSend(boolean send) {
		this.send = send;
		if (send) {
			sendCount++;
		}
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
