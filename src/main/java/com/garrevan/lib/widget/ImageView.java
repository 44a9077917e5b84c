/*
 * Wraps a platform image whose picture comes from the configured img value through loadImg, set
 * both in setImg and in show. A fit of "xy" stretches the picture to fill the view. startFrameAnim
 * instead plays a frame animation as the view's background.
 */
package com.garrevan.lib.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

public class ImageView extends BaseView {

	private String fit;
	public ImageView(Context context) {
		super(context);
		view = new android.widget.ImageView(context);
		view.setId(id_2);
	}

	public void setImg(String img, boolean refresh) {
		super.setImg(img, refresh);
		// A null img leaves the current picture in place.
		if (img != null) {
			((android.widget.ImageView) view).setImageDrawable(loadImg(img));
		}
	}

	/**
	 * 取得帧图动画界面
	 * @param interval 帧图动画间隔
	 * @param loop 是否需要循环
	 * @param images 帧图数据
	 */
	public void startFrameAnim(int interval, boolean loop, Drawable[] images) {
		if (images != null) {
			AnimationDrawable anim = new AnimationDrawable();
			for (int i = 0; i < images.length; i++) {
				// Null frames are skipped, so the animation has one frame for each non-null image.
				if (images[i] == null) {
					continue;
				}
				anim.addFrame(images[i], interval);
			}
			// 是否循环
			anim.setOneShot(!loop);
			android.widget.ImageView iv = (android.widget.ImageView) view;
			com.garrevan.lib.util.Util.setBackgroundCompatible(iv, anim);
			// Clears the foreground picture so that it does not cover the animation running in the
			// background.
			iv.setImageDrawable(null);
			anim.start();
		}
	}

	@SuppressWarnings("deprecation")
	public void show() {
		super.show();
		android.widget.ImageView imageView = (android.widget.ImageView) view;
		if (img != null) {
			imageView.setImageDrawable(loadImg(img));
		}
		if (fit != null) {
			// Only "xy" is recognized; any other fit value keeps the default scale type.
			if (fit.equals("xy")) {
				imageView.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
			}
		}
	}

}
