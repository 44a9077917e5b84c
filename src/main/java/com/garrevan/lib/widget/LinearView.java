/*
 * Stacks its configured children in a LinearLayout, vertically unless direction is set to
 * something other than "v". show applies orientation and gravity, then adds and shows each child.
 * close closes every child before emptying the layout.
 */
package com.garrevan.lib.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

public class LinearView extends BaseView {

    private String direction = null;

	/**
	 * 基本构造函数
	 * @param context
	 */
    public LinearView(Context context) {
		super(context);
		view = new LinearLayout(context);
		view.setId(id_2);
    }

	/**
	 * 界面显示
	 */
	public void show() {
		super.show();
		LinearLayout layout = (LinearLayout) view;
        if (direction == null || direction.equals("v")) {
            // 1 is LinearLayout.VERTICAL and 0 is HORIZONTAL.
            layout.setOrientation(1);
        } else {
            layout.setOrientation(0);
        }
		if (gravity != null) {
			// Each matching setGravity replaces the previous one, so the last keyword that matches
			// wins: "hcenter|bottom" ends as BOTTOM. "hcenter" is tested before "center" because
			// it contains it.
			if (gravity.contains("hcenter")) {
				layout.setGravity(Gravity.CENTER_HORIZONTAL);
			} else if (gravity.contains("center")) {
				layout.setGravity(Gravity.CENTER);
			}
			if (gravity.contains("vcenter")) {
				layout.setGravity(Gravity.CENTER_VERTICAL);
			}
			if (gravity.contains("bottom")) {
				layout.setGravity(Gravity.BOTTOM);
			}
			if (gravity.contains("top")) {
				layout.setGravity(Gravity.TOP);
			}
			if (gravity.contains("left")) {
				layout.setGravity(Gravity.LEFT);
			}
			if (gravity.contains("right")) {
				layout.setGravity(Gravity.RIGHT);
			}
		}
		if (children != null) {
			for (BaseView v : children) {
				v.setHasFit(hasFit);
				layout.addView(v.view);
				v.show();
			}
		}
	}

	/**
	 * 关闭功能
	 */
	public void close() {
		LinearLayout layout = (LinearLayout) view;
		if (children != null) {
			for (BaseView child : children) {
				child.close();
			}
		}
		super.close();
		// Views are removed after the children close, so a later show can add them again.
		layout.removeAllViews();
	}

}
