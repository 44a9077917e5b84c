package com.garrevan.lib.widget.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root layout that reports when the soft keyboard shows or hides (from its size changes).
 */
public class LinearLayoutView extends LinearLayout {

	public interface KeyBordStateListener {
		/** @param state 0: 软键盘隐藏, 1: 软键盘弹出 */
		void stateChange(int state);
	}

	private KeyBordStateListener listener;

	public LinearLayoutView(Context context) {
		super(context);
	}

	public LinearLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setKeyBordStateListener(KeyBordStateListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The first layout (old size 0) and a width change (rotation) are no keyboard: with the
		// width kept, a lower layout means the keyboard came up and a higher one that it left.
		if (listener == null || oldh == 0 || w != oldw || h == oldh) {
			return;
		}
		listener.stateChange(h < oldh ? 1 : 0);
	}
}
