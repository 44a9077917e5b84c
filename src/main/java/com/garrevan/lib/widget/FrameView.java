/*
 * Lays out its configured children in a RelativeLayout: show passes hasFit to each child, adds its
 * view and shows it, and close closes every child before emptying the layout.
 */
package com.garrevan.lib.widget;

import android.content.Context;
import android.widget.RelativeLayout;

public class FrameView extends BaseView {

	public FrameView(Context context) {
		super(context);
		view = new RelativeLayout(context);
		view.setId(id_2);
	}

	public void show() {
		super.show();
		RelativeLayout layout = (RelativeLayout) view;
		if (children != null) {
			for (BaseView child : children) {
				child.setHasFit(hasFit);
				layout.addView(child.view);
				child.show();
			}
		}
	}

	public void close() {
		RelativeLayout layout = (RelativeLayout) view;
		for (BaseView child : children) {
			child.close();
		}
		super.close();
		// Views are removed after the children close, so a later show can add them again.
		layout.removeAllViews();
	}

}
