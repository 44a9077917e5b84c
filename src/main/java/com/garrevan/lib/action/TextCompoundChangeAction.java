/*
 * Runs the inherited ChangeAction, then sets up to four compound images on the target TextView,
 * each loaded by name from the device's image cache. It returns true unless images are named and
 * no target view is set.
 */
package com.garrevan.lib.action;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.garrevan.lib.service.XmlContainer;
import com.garrevan.lib.util.FileUtil;
import com.garrevan.lib.widget.TextView;

public class TextCompoundChangeAction extends ChangeAction{
	
	private String leftImg;
	private String rightImg;
	private String topImg;
	private String bottomImg;
	
	public boolean perform(XmlContainer container, Context context, Object... obj) {
		boolean result;
		result = super.perform(container, context, obj);
		// Images are applied only when the change succeeded and at least one side is named;
		// unnamed sides get null and lose any drawable they had.
		if(result && (leftImg != null || rightImg != null || topImg != null || bottomImg != null) ) {
			Drawable left = loadImg(container.getDeviceId(), leftImg);
			Drawable right = loadImg(container.getDeviceId(), rightImg);
			Drawable top = loadImg(container.getDeviceId(), topImg);
			Drawable bottom = loadImg(container.getDeviceId(), bottomImg);
			if(targetView == null) {
				Log.e("TextCompoundChangeAction","target have not seted");
				return false;
			}
			((TextView)this.targetView).setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
		}
		result = true;
		return result;
	}
	
	/**
	 * Returns null for a null or empty name without touching the cache.
	 */
	private Drawable loadImg(String deviceId, String imgName) {
		Drawable result = null;
		if(!TextUtils.isEmpty(imgName)) {
			result = FileUtil.loadImgFromCache(deviceId, imgName);
		}
		return result;
	}
	
}
