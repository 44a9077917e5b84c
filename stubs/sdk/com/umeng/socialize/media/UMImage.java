// Stand-in for the umeng social share SDK: a shared image, a bitmap or a drawable resource.
package com.umeng.socialize.media;

import android.app.Activity;
import android.graphics.Bitmap;

public class UMImage {
	public final Bitmap bitmap;
	/** The drawable resource, 0 for a bitmap. */
	public final int resId;

	public UMImage(Activity activity, Bitmap bitmap) {
		this.bitmap = bitmap;
		this.resId = 0;
	}

	public UMImage(Activity activity, int resId) {
		this.bitmap = null;
		this.resId = resId;
	}
}
