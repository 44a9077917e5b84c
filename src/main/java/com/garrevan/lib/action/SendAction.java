/*
 * Sends one computed value to a device attribute. perform finds the device for the container,
 * falling back to a virtual device, and refuses devices that are offline. It can show a waiting
 * dialog, then evaluates the value expression with ParserUtil. The result is either posted through
 * MessageManager or, for a virtual device, fed straight into the message's handle method. It
 * returns true only when the expression yields a non-null value.
 */
package com.garrevan.lib.action;

import android.content.Context;
import android.text.TextUtils;

import com.garrevan.lib.R;
import com.garrevan.lib.core.CloudDialog;
import com.garrevan.lib.domain.Device;
import com.garrevan.lib.message.PostMessage;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.I18nManager;
import com.garrevan.lib.service.MessageManager;
import com.garrevan.lib.service.XmlContainer;
import com.garrevan.lib.util.DialogUtil;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.Log;
import com.garrevan.lib.util.ParserUtil;
import com.garrevan.lib.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <send wait="拼装状态" cmd="get" dvid="6" decimal="" round=""
 *	condition="">func(10, #value, 5)</send>
 * 
 * 发送指令: 若wait为空, 直接发送指令; 否则显示等待对话框后发送.
 * dvid为下发的字段编号.
 * decimal为保留的小数位数, round为进位方式.
 * 根据计算规则,计算需要下发的值.
 */
public class SendAction extends BaseAction{
	/**
	 * 发送等待标示,用作等待对话框的标题
	 */
	private String wait = null;
	/**
	 * 消息命令类型
	 */
	private String cmd = null;
	/**
	 * 要发送的属性id.
	 */
	private String dvid = null;
	/**
	 * 计算结果保留的小数位数.
	 */
	private String decimal = "0";
	/**
	 * 函数的进位模式.
	 */
	private String round = "down";
	/**
	 * 条件标签.
	 */
	private Condition condition = null;
	
	/**
	 * Set when the device was found only among virtual devices; it makes perform assign the value
	 * locally instead of sending it.
	 */
	private boolean isVirtual = false;

	@Override
	public boolean perform(XmlContainer container, Context context, Object... obj) {
		boolean result = false;
		Device device = DeviceManager.instance().getDevice(container.getDeviceId());
		// Ids with the "_virtual_" prefix are looked up as virtual devices only when no real
		// device matches.
		if( device == null && container.getDeviceId().startsWith("_virtual_") ) {
			device = DeviceManager.instance().getVirtualDevice(container.getDeviceId());
			isVirtual = true;
		}
		if(device != null) {
			if (!TextUtils.isEmpty(dvid)
					&& !TextUtils.isEmpty(value)) {
				// The device is reachable if either isOnline or isLanOnline is true; otherwise
				// only a toast is shown and false is returned.
				if(!device.isOnline() && !device.isLanOnline()) {
					Util.showToast(context, R.string.device_offline_send_error);
				} else {
					CloudDialog dialog = null;
					if(wait != null) {
						// A wait text starting with "@" is a key, resolved through I18nManager for
						// this device.
						if(wait.startsWith("@")) {
							wait = I18nManager.getString(container.getDeviceId(), wait);
						}
						dialog = DialogUtil.getpProcessDialog(context);
						dialog.setTitle(wait);
						dialog.show();
						// The dialog is stored in Global so it stays reachable after this method
						// returns; this method closes it only when the value cannot be computed.
						Global.instance().setDialog(dialog);
					}
					PostMessage msg = new PostMessage(container.getDeviceId());
					msg.setCmd(cmd);
					msg.setDvid(dvid);
					// decimal must parse as an int, or this throws NumberFormatException; a null
					// result means the expression could not be evaluated.
					String _value = ParserUtil.calcExpress(container, value, Integer.parseInt(decimal), round);
					if( _value == null ) {
						if( dialog != null ) {
							dialog.dismiss();
						}
					} else {
						msg.setValue(_value);
						msg.setCondition(this.condition);
						if( !isVirtual ) {
							MessageManager.instance().sendMsg(msg);
						} else {//虚拟设备不发送指令，而是直接赋值
							// dvid goes in unquoted, so it must be a JSON number: dvid "6" and
							// value "12.5" give {"values":[{"dvid":6,"value":"12.5"}]}. A parse
							// failure is only printed, and result still becomes true.
							String valuesJson = "{\"values\":[{\"dvid\":" + dvid + ",\"value\":\"" + _value + "\"}]}"; 
							try {
								JSONObject jsonObj = new JSONObject(valuesJson);
								msg.setFrom(container.getDeviceId());
								msg.handle(jsonObj);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						result = true;
					}
				}
			} else {
				Log.e("SendAction", "dvid or value is empty, msg will not be send");
			}
		}
		return result;
	}
	
	public void setCondition(Condition condition) {
		this.condition = condition;
	}

}
