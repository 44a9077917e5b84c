package com.garrevan.lib.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrevan.lib.data.DBUtil;
import com.garrevan.lib.domain.User;
import com.garrevan.lib.util.Global;

/**
 * Small persistent key/value settings of the app (SharedPreferences file PREFS_NAME): developFlag,
 * httpAddr, loginAddr, firstUse, adFileName, username, voice_help, voice_speak, voice_accent,
 * voice_select, voice_lexicon_upload.
 */
public class CacheManager {

	/** The preference file; the host may seed developFlag/httpAddr/loginAddr in it before start. */
	public static final String PREFS_NAME = "cloudwindow_cache";

	private static SharedPreferences prefs;

	private static SharedPreferences prefs() {
		if (prefs == null) {
			prefs = Global.instance().getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		}
		return prefs;
	}

	/**
	 * Opens the settings and loads the last user (pref username) with the profile, password and
	 * API key stored for it, so a saved login can go on in the background.
	 */
	public static void initCache() {
		prefs = null;
		String username = prefs().getString("username", null);
		User user = Global.instance().getUser();
		if (username != null && (user.getUsername() == null || username.equals(user.getUsername()))) {
			user.setUsername(username);
			DBUtil.getInstance().loadUser(user);
		}
	}

	/** Stores each key with its value (Boolean, Integer, Long, Float or text; null removes it), at once. */
	public static void addCache(String[] keys, Object[] values) {
		SharedPreferences.Editor editor = prefs().edit();
		for (int i = 0; i < keys.length; i++) {
			Object value = values[i];
			if (value == null) {
				editor.remove(keys[i]);
			} else if (value instanceof Boolean) {
				editor.putBoolean(keys[i], (Boolean) value);
			} else if (value instanceof Integer) {
				editor.putInt(keys[i], (Integer) value);
			} else if (value instanceof Long) {
				editor.putLong(keys[i], (Long) value);
			} else if (value instanceof Float) {
				editor.putFloat(keys[i], (Float) value);
			} else {
				editor.putString(keys[i], value.toString());
			}
		}
		// Written synchronously: the environment switch exits the process right after.
		editor.commit();
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return prefs().getBoolean(key, defValue);
	}

	public static String getString(String key, String defValue) {
		return prefs().getString(key, defValue);
	}
}
