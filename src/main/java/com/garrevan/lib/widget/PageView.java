/*
 * Displays one page view taken from a device's XmlContainer inside the page layout. loadViewLayout
 * looks up the page by the intent's "deviceId" and "pageName" and closes the activity when either
 * is missing. Otherwise it attaches and shows the page, and processLogic then fires the page's
 * "init" listeners. onDestroy fires the "close" listeners before it closes and detaches the page.
 */
package com.garrevan.lib.widget;

import android.view.ViewGroup;

import com.garrevan.lib.R;
import com.garrevan.lib.action.Listener;
import com.garrevan.lib.service.ViewManager;
import com.garrevan.lib.service.XmlContainer;
import com.garrevan.lib.util.ActionUtil;
import com.garrevan.lib.util.Global;

/**
 * Sub-page of a device page: shows the &lt;page&gt; "pageName" of the container of "deviceId"
 * (ActionUtil.showPage) with its "init" and "close" listeners; a back action closes it.
 */
public class PageView extends BaseContainer {
	private ViewGroup layout;
	private BaseView page;

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.page);
		layout = (ViewGroup) findViewById(R.id.page_layout);
		XmlContainer container = ViewManager.getXmlContainer(getIntent().getStringExtra("deviceId"));
		if (container != null) {
			page = container.getView(getIntent().getStringExtra("pageName"));
		}
		// When the container or the page is missing, the activity finishes with nothing attached,
		// and trigger and onDestroy skip their work because page is null.
		if (page == null) {
			finish();
			return;
		}
		layout.addView(page.getView());
		page.show();
	}

	@Override
	protected void processLogic() throws Exception {
		trigger("init");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning to this activity makes it the current page again in
		// Global.
		Global.instance().setCurrentPage(this);
	}

	@Override
	protected void onDestroy() {
		if (page != null) {
			// "close" listeners run while the page is still attached and open, before page.close()
			// and removeView tear it down.
			trigger("close");
			page.close();
			layout.removeView(page.getView());
		}
		super.onDestroy();
	}

	private void trigger(String type) {
		if (page != null) {
			for (Listener l : page.getListeners()) {
				if (type.equals(l.getType())) {
					// Each listener of the requested type runs its condition against the page's
					// own container, in list order.
					ActionUtil.performAction(page.getXmlContainer(), l.getCondition());
				}
			}
		}
	}
}
