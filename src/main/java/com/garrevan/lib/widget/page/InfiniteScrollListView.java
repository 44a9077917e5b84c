package com.garrevan.lib.widget.page;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * List that asks its InfiniteScrollListAdapter for the next page when scrolled to the end,
 * showing a loading view meanwhile.
 */
public class InfiniteScrollListView extends ListView {

	public enum LoadingMode {
		SCROLL_TO_BOTTOM, SCROLL_NONE
	}

	public enum StopPosition {
		/** appended pages leave the scroll position where it is */
		REMAIN_UNCHANGED
	}

	private LoadingMode loadingMode = LoadingMode.SCROLL_TO_BOTTOM;
	// The loading view sits in a footer frame, so hiding it leaves a footer of no height.
	private FrameLayout footer;
	private View loadingView;
	private InfiniteScrollListAdapter adapter;

	public InfiniteScrollListView(Context context) {
		super(context);
	}

	public InfiniteScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLoadingMode(LoadingMode loadingMode) {
		this.loadingMode = loadingMode;
		if (adapter != null) {
			adapter.setLoadingMode(loadingMode);
		}
	}

	public void setStopPosition(StopPosition stopPosition) {
		if (stopPosition == StopPosition.REMAIN_UNCHANGED) {
			setTranscriptMode(TRANSCRIPT_MODE_DISABLED);
		}
	}

	public void setLoadingView(View loadingView) {
		if (footer == null) {
			footer = new FrameLayout(getContext());
			addFooterView(footer);
		}
		footer.removeAllViews();
		this.loadingView = loadingView;
		footer.addView(loadingView);
		showLoading(adapter == null || adapter.canLoadMore());
	}

	/** Hides the loading view: nothing more is shown below the last row. */
	public void endOfList() {
		showLoading(false);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (adapter instanceof InfiniteScrollListAdapter) {
			this.adapter = (InfiniteScrollListAdapter) adapter;
			this.adapter.attach(this, loadingMode);
		}
		super.setAdapter(adapter);
	}

	void showLoading(boolean show) {
		if (loadingView != null) {
			loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
}
