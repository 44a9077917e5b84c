// Stand-in for the umeng social share SDK: the share configuration. The platform handlers are
// process-wide (addToSocialSDK knows no service); a platform can be shared to once it has one.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class SocializeConfig {
	private static final Map<SHARE_MEDIA, UMSsoHandler> handlers = new EnumMap<SHARE_MEDIA, UMSsoHandler>(SHARE_MEDIA.class);

	/** The platforms the share board offers, in order. */
	private final List<SHARE_MEDIA> platforms = new ArrayList<SHARE_MEDIA>();

	public void setPlatforms(SHARE_MEDIA... media) {
		platforms.clear();
		platforms.addAll(Arrays.asList(media));
	}

	public void setSsoHandler(UMSsoHandler handler) {
		register(handler);
	}

	/** The handler whose request code this is, or null. */
	public UMSsoHandler getSsoHandler(int requestCode) {
		synchronized (handlers) {
			for (UMSsoHandler handler : handlers.values()) {
				if (handler.getRequestCode() == requestCode) {
					return handler;
				}
			}
		}
		return null;
	}

	public static void register(UMSsoHandler handler) {
		synchronized (handlers) {
			handlers.put(handler.getPlatform(), handler);
		}
	}

	public static boolean isRegistered(SHARE_MEDIA platform) {
		synchronized (handlers) {
			return handlers.containsKey(platform);
		}
	}
}
