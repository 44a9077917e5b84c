/*
 * The running animator is stored in the view's tag under the g_plus_loading id, so the stop call
 * can find and cancel what the start call made. Starting first stops any earlier animator, so
 * repeated starts do not stack.
 */
package com.garrevan.lib.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.garrevan.lib.R;

/**
 * Loading animation of a loading layout: its g_plus_loading image (or the view itself) turns
 * round once a second until stopped.
 */
public class AnimatorUtil {

	/**
	 * A layout without that image turns the whole view.
	 */
	private static View target(View view) {
		View image = view.findViewById(R.id.g_plus_loading);
		return image != null ? image : view;
	}

	public static void startGPlusLoadingAnimator(View view) {
		if (view == null) {
			return;
		}
		stopGPlusLoadingAnimator(view);
		ObjectAnimator animator = ObjectAnimator.ofFloat(target(view), "rotation", 0f, 360f);
		animator.setDuration(1000);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setInterpolator(new LinearInterpolator());
		view.setTag(R.id.g_plus_loading, animator);
		animator.start();
	}

	public static void stopGPlusLoadingAnimator(View view) {
		if (view == null) {
			return;
		}
		Object animator = view.getTag(R.id.g_plus_loading);
		if (animator instanceof Animator) {
			((Animator) animator).cancel();
			view.setTag(R.id.g_plus_loading, null);
			// Resetting the rotation keeps the image from staying at the angle it had when
			// cancelled.
			target(view).setRotation(0f);
		}
	}
}
