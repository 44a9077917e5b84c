/*
 * Builds a set command for one device value and handles both its reply and the device's value
 * pushes. The constructor normalises the did and picks the route, and getJson adds voiceControl
 * only for voice commands. handle checks the reply and finds the device, real or virtual. It skips
 * WAN copies of pushes while the device is online on the LAN, then applies the values. For a reply
 * it also runs the page's condition action and reports voice success. timeout reports voice
 * timeouts itself and otherwise uses the common dialog close and timeout notice.
 */
package com.garrevan.lib.message;

import com.garrevan.lib.action.Condition;
import com.garrevan.lib.domain.Device;
import com.garrevan.lib.service.XmlContainer;
import com.garrevan.lib.util.ActionUtil;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Log;
import com.garrevan.lib.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets a device value (to the device), or carries a device's value report (from the device):
 * the reply to a control and a "post" push both carry the device's values, which reach the
 * device status and its pages' dvids (alarm dvids raise their alarms there). Voice controls
 * answer 2051/2052/2053 with their order.
 */
public class PostMessage extends Message {
	private static final String TAG = PostMessage.class.getSimpleName();
	private String dvid;
	private String value;
	private Condition condition;
	/** 语音控制的命令序号，-1为非语音控制 */
	private int voiceControl = -1;

	public PostMessage(String did) {
		// a device page's container id carries the "_main_" prefix
		this.did = did != null && did.startsWith("_main_") ? did.substring("_main_".length()) : did;
		cmd = "set";
		// Worked out after the did is normalised: a sub device's messages go to its parent gateway
		// id, and any other did goes to itself.
		to = QueryDeviceMessage.routeOf(this.did);
	}

	@Override
	public String getJson() {
		// voiceControl stays -1 unless setVoiceControl gave an order number; order 0 still counts
		// as a voice command.
		if (voiceControl < 0) {
			return Util.getJsonString(new String[] { "cmd", "mid", "to", "did", "dvid", "value" }, new Object[] { cmd, mid,
					to, did, dvid, value });
		}
		return Util.getJsonString(new String[] { "cmd", "mid", "to", "did", "dvid", "value", "voiceControl" },
				new Object[] { cmd, mid, to, did, dvid, value, voiceControl });
	}

	@Override
	public boolean handle(JSONObject json) throws JSONException {
		// A "post" push is a device report, not the reply to this request. It leaves the waiting
		// dialog open and skips the condition action below.
		boolean push = "post".equals(json.optString("cmd"));
		if (!push) {
			ActionUtil.closeDialog();
		}
		// Only a message carrying success is checked; a push without it goes straight on to the
		// device values.
		if (json.has("success") && !super.handle(json)) {
			if (voiceControl >= 0) {
				Global.instance().sendMsg(ID.SEND_SPEECH_COMMAND_FAIL, voiceControl);
			} else {
				ActionUtil.showResponse(error);
			}
			return false;
		}
		Device device = QueryDeviceMessage.findDevice(did);
		if (device == null) {
			Log.e(TAG, "设备不存在：" + did);
			return false;
		}
		// 设备在局域网上线时，服务器转发的同一上报忽略
		if (push && isWan && device.isLanOnline()) {
			return true;
		}
		dealAlarm(json, device);
		if (!push) {
			// The main page wins over the preview when both exist. The action runs only if a
			// condition was set and at least one page exists.
			XmlContainer container = device.getMainContainer() != null ? device.getMainContainer() : device
					.getPreviewContainer();
			if (condition != null && container != null) {
				ActionUtil.performAction(container, condition, value);
			}
			if (voiceControl >= 0) {
				Global.instance().sendMsg(ID.SEND_SPEECH_COMMAND_SUCCESS, voiceControl);
			}
		}
		return true;
	}

	@Override
	public void timeout() {
		if (voiceControl >= 0) {
			ActionUtil.closeDialog();
			Global.instance().sendMsg(ID.SEND_SPEECH_COMMAND_TIMEOUT, voiceControl);
		} else {
			super.timeout();
		}
	}

	/** 设备上报的值写入设备状态和页面；告警级别的dvid由其条件动作产生告警 */
	public void dealAlarm(JSONObject json, Device device) {
		device.updateStatus(json);
		// showValues returns at once when the JSON has no values array, so a report without one
		// only updates the status.
		QueryDeviceMessage.showValues(device, json.optJSONArray("values"));
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String getDvid() {
		return dvid;
	}

	public void setDvid(String dvid) {
		this.dvid = dvid;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setCondition(Condition condition) {
		this.condition = condition;
	}

	public void setVoiceControl(int voiceControl) {
		this.voiceControl = voiceControl;
	}
}
