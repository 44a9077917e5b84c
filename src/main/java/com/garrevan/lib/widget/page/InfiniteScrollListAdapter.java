package com.garrevan.lib.widget.page;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter of an InfiniteScrollListView: getView asks for the next page (onScrollNext) when the
 * last row is shown, unless locked or at the end of the list.
 */
public abstract class InfiniteScrollListAdapter extends BaseAdapter {
	private InfiniteScrollListView.LoadingMode loadingMode = InfiniteScrollListView.LoadingMode.SCROLL_TO_BOTTOM;
	// locked from the request of a page until the subclass tells whether more follow
	private boolean locked;
	private boolean endOfList;
	private InfiniteScrollListView listView;

	void attach(InfiniteScrollListView listView, InfiniteScrollListView.LoadingMode loadingMode) {
		this.listView = listView;
		setLoadingMode(loadingMode);
	}

	boolean canLoadMore() {
		return loadingMode == InfiniteScrollListView.LoadingMode.SCROLL_TO_BOTTOM && !endOfList;
	}

	public void setLoadingMode(InfiniteScrollListView.LoadingMode loadingMode) {
		this.loadingMode = loadingMode;
		updateLoadingView();
	}

	public void lock() {
		locked = true;
	}

	public void notifyEndOfList() {
		endOfList = true;
		locked = false;
		updateLoadingView();
	}

	public void notifyHasMore() {
		endOfList = false;
		locked = false;
		updateLoadingView();
	}

	private void updateLoadingView() {
		if (listView != null) {
			listView.showLoading(canLoadMore());
		}
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		if (position == getCount() - 1 && canLoadMore() && !locked) {
			locked = true;
			// The next page is appended after this layout pass, not while the list lays out rows.
			Runnable next = new Runnable() {
				@Override
				public void run() {
					onScrollNext();
				}
			};
			if (parent == null || !parent.post(next)) {
				next.run();
			}
		}
		return getInfiniteScrollListView(position, convertView, parent);
	}

	protected abstract void onScrollNext();

	public abstract View getInfiniteScrollListView(int position, View convertView, ViewGroup parent);
}
