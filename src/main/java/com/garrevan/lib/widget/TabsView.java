/*
 * Shows child BaseViews as pages of a ViewPager. show() shows each child, collects the child's
 * underlying view in children order, and installs a fresh ViewPagerAdapter over that list.
 * changTab switches to a page by its index in the collected list. The page-change listener stores
 * the selected index in operaValue and runs "slide" actions. close() closes the children before
 * the base close and then clears the pager.
 */
package com.garrevan.lib.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.garrevan.lib.action.Listener;
import com.garrevan.lib.util.ActionUtil;
import com.garrevan.lib.util.ViewPagerAdapter;

import java.util.ArrayList;

/**
 * 分页视图
 */
public class TabsView extends BaseView {
	private ViewPager viewPager;
	private ArrayList<View> itemViews;

	public TabsView(Context context) {
		super(context);
		viewPager = new ViewPager(context);
		view = viewPager;

		itemViews = new ArrayList<View>();
	}

	@Override
	public void show() {
		super.show();

		if (children != null) {
			// Cleared first, so calling show() again does not add the same pages twice.
			itemViews.clear();
			for (BaseView baseView : children) {
				// hasFit is passed to each child before it is shown, so the child is shown with
				// the tab view's setting.
				baseView.setHasFit(hasFit);
				itemViews.add(baseView.view);
				// 创建View
				baseView.show();
			}
			ViewPagerAdapter adapter = new ViewPagerAdapter(itemViews);
			viewPager.setAdapter(adapter);
		}
	}

	/**
	 * 切换Item
	 * 
	 * @param position
	 */
	public void changTab(int position) {
		// Valid indexes are 0 to size-1. Before show() the list is empty, so every call only logs
		// the error.
		if (position >= 0 && position < itemViews.size()) {
			viewPager.setCurrentItem(position);
		} else {
			Log.e("TabView", "Tab位置超出范围");
		}
	}

	/**
	 * Tabs监听动作
	 * 
	 * @param listener
	 */
	@Override
	public void setEventListener(final Listener listener) {
		viewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						// The index is recorded for every page selection, but only a listener of
						// type "slide" runs its action.
						operaValue = String.valueOf(position);

						if ("slide".equals(listener.getType())) {
							ActionUtil.performAction(xmlContainer,
									listener.getCondition());
						}
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});
	}

	@Override
	public void close() {

		ViewPager layout = (ViewPager) view;

		if (children != null) {
			// Children are closed before this view's own close and before the pager's views are
			// removed.
			for (BaseView item : children) {
				item.close();
			}
		}

		super.close();

		viewPager.removeAllViews();
		layout.removeAllViews();

	}

}
