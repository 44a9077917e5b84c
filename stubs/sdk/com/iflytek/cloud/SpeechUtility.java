// Stand-in for the iflytek speech SDK (no registry serves it): the SDK entry point. Here it only
// records the app id of the "appid=...,key=value" parameter string; any value is accepted.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
	private static String appId;

	private SpeechUtility() {
	}

	public static SpeechUtility createUtility(Context context, String params) {
		appId = null;
		for (String pair : params.split(",")) {
			if (pair.startsWith("appid=")) {
				appId = pair.substring("appid=".length());
			}
		}
		return new SpeechUtility();
	}

	/** Host side: the app id given to the last createUtility, or null. */
	public static String hostAppId() {
		return appId;
	}
}
