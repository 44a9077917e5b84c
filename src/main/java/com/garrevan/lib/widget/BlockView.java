/*
 * Wraps a RelativeLayout as a container for other views. show() can make it focusable, then adds
 * each child, passes down hasFit and shows it in list order. close() closes every child before
 * clearing the layout.
 */
package com.garrevan.lib.widget;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * 区块的实现类 所有界面元素的容器 存放其他的界面元素
 * 
 * 
 */
public class BlockView extends BaseView {
	
	private String focusable;

	public BlockView(Context context) {
		super(context);
		view = new RelativeLayout(context);
		view.setId(id_2);
	}

	@Override
	public void show() {
		super.show();
		RelativeLayout relativelayout = (RelativeLayout) view;
		// Only the exact string "true" turns focus on; null or any other value leaves the layout
		// unchanged.
		if("true".equals(focusable)){
			relativelayout.setFocusable(true);
			relativelayout.setFocusableInTouchMode(true);
		}
		if (children == null) {
			return;
		}
		for (BaseView condition : children) {
			condition.setHasFit(hasFit);
			relativelayout.addView(condition.view);
			condition.show();
		}
	}
	
	@Override
	public void close() {
		RelativeLayout relativelayout = (RelativeLayout) view;
		for (BaseView condition : children) {
			condition.close();
		}
		super.close();
		relativelayout.removeAllViews();
	}

}
