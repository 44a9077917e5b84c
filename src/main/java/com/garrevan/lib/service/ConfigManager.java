package com.garrevan.lib.service;

import com.google.gson.Gson;
import com.garrevan.lib.domain.Device;
import com.garrevan.lib.domain.DeviceType;
import com.garrevan.lib.util.FileUtil;
import com.garrevan.lib.util.Log;
import com.garrevan.lib.widget.Config;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configs of the device models, read from config.json in the unpacked package folder
 * (SOFT_PATH/firm_product_model/config.json, UTF-8):
 *
 * <pre>
 * {
 *   "logo": "logo.png",          // the model's icon, a file in images/
 *   "help": "help.html",         // the model's help page, a file in help/ (optional)
 *   "conditions": [ DVID, ... ], // what a scene may test on this model (optional)
 *   "actions": [ DVID, ... ]     // what a scene may set on this model (optional)
 * }
 * DVID = {"dvid": "2", "dvname": "温度", "dvtype": 1 | 2 | 5,   // 1 number, 2 switch, 5 enum
 *         "min": 16, "max": 30, "symbol": "℃",                 // number only
 *         "valuelist": [{"0": "制冷"}, {"1": "制热"}]}          // enum only: one integer key each
 * </pre>
 *
 * The other top-level keys fill the fields of the same name in {@link Config} (read with Gson).
 */
public class ConfigManager {

	private static final String TAG = ConfigManager.class.getSimpleName();

	public static final String CONDITIONS = "conditions";
	public static final String ACTIONS = "actions";

	private static final Map<String, Config> configs = new HashMap<String, Config>();
	private static final Map<String, JSONObject> jsons = new HashMap<String, JSONObject>();

	/** Reads the model's config.json; a model without one (or with a broken one) has no config. */
	public static void loadConfig(DeviceType deviceType) {
		String text = FileUtil.readSdcardFileContent(deviceType.getFolderName(), "config.json");
		synchronized (configs) {
			configs.remove(deviceType.getType());
			jsons.remove(deviceType.getType());
			if (text == null || text.trim().length() == 0) {
				Log.e(TAG, "设备[" + deviceType.getType() + "]没有配置文件config.json");
				return;
			}
			try {
				jsons.put(deviceType.getType(), new JSONObject(text));
				configs.put(deviceType.getType(), new Gson().fromJson(text, Config.class));
				Log.i(TAG, "设备[" + deviceType.getType() + "]配置文件加载完成.");
			} catch (JSONException e) {
				Log.e(TAG, "设备[" + deviceType.getType() + "]配置文件格式错误:" + e.getMessage());
			} catch (RuntimeException e) {
				jsons.remove(deviceType.getType());
				Log.e(TAG, "设备[" + deviceType.getType() + "]配置文件格式错误:" + e.getMessage());
			}
		}
	}

	public static Config getConfig(String type) {
		if (type == null) {
			return null;
		}
		synchronized (configs) {
			return configs.get(type);
		}
	}

	/** The config of a bound device's model, or null. */
	public static Config getConfigById(String deviceId) {
		Device device = DeviceManager.instance().getDevice(deviceId);
		return device == null ? null : getConfig(device.getType());
	}

	/** The "conditions" or "actions" list of a model, or null. */
	public static JSONArray getDvids(String type, String key) {
		synchronized (configs) {
			JSONObject json = type == null ? null : jsons.get(type);
			return json == null ? null : json.optJSONArray(key);
		}
	}
}
