/*
 * Turns an incoming fault report into per-fault notifications. handle resolves the device and
 * reads that device's fault catalog, "faults.json", from the device's folder. For each
 * comma-separated fault id it copies the push flag, title and info from the matching catalog
 * entry. It then posts to Global only the faults whose push value is 1. Every rejection path logs
 * the reason and returns false.
 */
package com.garrevan.lib.message;

import android.text.TextUtils;
import android.util.Log;

import com.garrevan.lib.domain.Device;
import com.garrevan.lib.domain.FaultInfo;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.util.FileUtil;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaultMessage extends Message{
	public static final String TAG = FaultMessage.class.getSimpleName();
	
	private String fids;
	
	public FaultMessage(){
		cmd = "fault";
	}
	@Override
	public boolean handle(JSONObject json) throws JSONException {
		// the device id falls back to the sender when the message has no "did"
		did = from;
		if(json.has("did"))
			did = json.getString("did");
		// Without "fids", or with an empty device id, nothing is processed and false is returned.
		if (json.has("fids") && !TextUtils.isEmpty(did)) {
			Device device = DeviceManager.instance().getDevice(did);
			if(device == null) {
				Log.e(TAG, did + " not in device list");
				return false;
			}
			String folder = device.getFolderName();
			if(TextUtils.isEmpty(folder))
			{
				Log.i(TAG, "FaultMessage json folder is null or \"\"");
				return false;
			}
			// A WAN-side copy is dropped while the device is online on the LAN, but true is
			// returned so the message still counts as handled.
			if(device.isLanOnline() && isWan){
				Log.i(TAG,"消息来自服务器，但是当前设备在局域网上线，忽略该消息！");
				return true;
			}
			JSONArray jsonArray = null;
			// The catalog is re-read on every call; a missing file (null) and an empty array both
			// fail the message.
			String str = FileUtil.readSdcardFileContent(folder, "faults.json");
			if(str != null)
				jsonArray = new JSONArray(str);
			if (jsonArray == null || jsonArray.length() == 0) {
				Log.e(TAG, "读取设备fault.json文件为空"+did);
				return false;
			}
			fids = json.getString("fids");
			if (fids == null) {
				Log.e(TAG, "Fids字段为空.");
				return false;
			}
			// Example: "3,7" yields two FaultInfo objects with ids "3" and "7". Each is compared
			// by String.equals against every catalog "id", so a catalog id stored as a JSON number
			// never matches.
			String[] fidArr = fids.split(",");
			for (int i = 0; i < fidArr.length; i++) {
				FaultInfo info = new FaultInfo();
				info.setId(fidArr[i]);
				info.setDid(did);

				// If several catalog entries share an id, later entries overwrite fields set by
				// earlier ones.
				for (int j = 0; j < jsonArray.length(); j++) {
					JSONObject obj = jsonArray.getJSONObject(j);
					if (info.getId() != null && info.getId().equals(obj.get("id"))) {
						if(obj.has("push"))
							info.setPush(obj.getInt("push"));
						if (obj.has("title"))
							info.setDescription(obj.getString("title"));
						if (obj.has("info"))
							info.setInfo(obj.getString("info"));
					}
				}
				// An id with no matching entry keeps FaultInfo's default push value.
				if(info.getPush()==1)
					Global.instance().sendMsg(ID.MSG_FAULT, info);
			}
			return true;
		}
		return false;
	}
}
