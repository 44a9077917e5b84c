/*
 * Lets ScrollView handle every touch, then reports the event as consumed except during a move
 * whose horizontal distance from the x saved at the last ACTION_UP is under threshold pixels.
 */
package com.garrevan.lib.widget.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {
	private float mLastMotionX;
	private int threshold = 500;

	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The base class scrolls first, whatever this method then returns.
		super.onTouchEvent(ev);
		boolean intercept = true;

		Log.i("xyz","----onTouchEvent----");
		final float x = ev.getX();
		switch (ev.getAction()) {
		
		case MotionEvent.ACTION_MOVE: {
			Log.i("xyz","----ACTION_MOVE----"+ev.getX());
			final float xDiff = Math.abs(x - mLastMotionX);
			Log.i("xyz","----Math.abs(x - mLastMotionX)----"+Math.abs(x - mLastMotionX));
			// E.g. a last release at x=100 and a move at 700 gives 600, which reaches 500 and
			// keeps true; a move at 300 gives 200 and returns false.
			if (!(xDiff >= threshold)) {
				intercept = false;
			}
			break;
		}


		case MotionEvent.ACTION_UP: {
			Log.i("xyz","----ACTION_UP----"+ev.getX());
			// The reference x changes only on release, so before the first release it is 0.
			mLastMotionX = x;
			break;
		}
		default:
			break;
		}

		return intercept;
	}

}
