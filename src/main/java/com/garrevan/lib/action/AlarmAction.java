package com.garrevan.lib.action;

import android.content.Context;

import com.garrevan.lib.domain.Device;
import com.garrevan.lib.domain.Msg;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.XmlContainer;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.ParserUtil;

/**
 * Alarm of a device value: run on status notifications for the dvid.
 * <br/>&lt;dvid id="9" level="3" condition="#9==1"&gt;&lt;alarm text="@door_open"/&gt;&lt;/dvid&gt;
 * hands a device message (text, level of the dvid) to the message service (9004), which keeps
 * it, notifies and counts it as unread.
 */
public class AlarmAction extends BaseAction {
	/** The alarm text; variables and @keys are resolved. */
	private String text;
	/** Level when run as a plain action: 3, 6, 7 alarm, 4, 5 notice. */
	private String level = "3";

	@Override
	public boolean perform(XmlContainer xmlContainer, Context context, Object... objs) {
		return alarm(xmlContainer, level);
	}

	public void perform(DvidInfo dvidInfo) {
		alarm(dvidInfo.getXmlContainer(), dvidInfo.getLevel());
	}

	private boolean alarm(XmlContainer container, String level) {
		Device device = container == null ? null : DeviceManager.instance().getDevice(container.getDeviceId());
		if (device == null || text == null) {
			// virtual devices and pages without a device send no messages
			return false;
		}
		Msg msg = new Msg();
		msg.setDeviceId(device.getId());
		msg.setLevel(level);
		msg.setContent(ParserUtil.calcExpress(container, text, 0, null));
		msg.setRecvTime(String.valueOf(System.currentTimeMillis()));
		Global.instance().sendMsg(ID.MSG_DEVICE, msg);
		return true;
	}
}
