// Stand-in for the umeng social share SDK: a platform's handler; once added, the platform can be
// shared to. Its request code marks the activity results meant for it.
package com.umeng.socialize.sso;

import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;

public abstract class UMSsoHandler {
	private static final int REQUEST_CODE_BASE = 5600;

	protected SHARE_MEDIA platform;

	protected UMSsoHandler(SHARE_MEDIA platform) {
		this.platform = platform;
	}

	public SHARE_MEDIA getPlatform() {
		return platform;
	}

	public int getRequestCode() {
		return REQUEST_CODE_BASE + platform.ordinal();
	}

	public void addToSocialSDK() {
		SocializeConfig.register(this);
	}

	/** Sign-in results: nothing signs in on the host, so there is nothing to take from them. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
