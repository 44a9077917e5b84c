// Stand-in for the umeng social share SDK: the listener types of the share service.
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

public class SocializeListeners {
	public interface SnsPostListener {
		void onStart();

		/** stCode 200 means posted. */
		void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity entity);
	}
}
