// Stand-in for the umeng social share SDK: the share service. No network here: postShare records
// what would be posted (hostShared) and reports success, or 404 for a platform with no handler.
package com.umeng.socialize.controller;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class UMSocialService {
	/** One post as it would have gone out. */
	public static class Post {
		public final SHARE_MEDIA platform;
		public final String title;
		public final String text;
		public final String targetUrl;
		public final UMImage image;

		Post(SHARE_MEDIA platform, String title, String text, String targetUrl, UMImage image) {
			this.platform = platform;
			this.title = title;
			this.text = text;
			this.targetUrl = targetUrl;
			this.image = image;
		}
	}

	private static final List<Post> shared = new ArrayList<Post>();

	private final SocializeEntity entity;
	private final SocializeConfig config = new SocializeConfig();
	/** The media set last: every post uses it, whatever the platform. */
	private BaseShareContent media;
	private UMImage image;

	UMSocialService(String descriptor) {
		entity = new SocializeEntity(descriptor);
	}

	public SocializeConfig getConfig() {
		return config;
	}

	public void setShareMedia(BaseShareContent media) {
		this.media = media;
	}

	/** The image for media that carry none. */
	public void setShareImage(UMImage image) {
		this.image = image;
	}

	public void postShare(Activity activity, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
		listener.onStart();
		if (!SocializeConfig.isRegistered(platform)) {
			listener.onComplete(platform, 404, entity);
			return;
		}
		Post post = media == null ? new Post(platform, null, null, null, image)
				: new Post(platform, media.getTitle(), media.getShareContent(), media.getTargetUrl(),
						media.getShareImage() != null ? media.getShareImage() : image);
		synchronized (shared) {
			shared.add(post);
		}
		if (Log.LOG) {
			android.util.Log.d("UMSocialService", "share to " + platform + ": " + post.text);
		}
		listener.onComplete(platform, 200, entity);
	}

	/** Host side: every post so far, in order. */
	public static List<Post> hostShared() {
		synchronized (shared) {
			return new ArrayList<Post>(shared);
		}
	}

	/** Host side: forget the posts. */
	public static void hostReset() {
		synchronized (shared) {
			shared.clear();
		}
	}
}
