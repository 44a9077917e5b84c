package com.garrevan.lib.widget;

import android.content.Context;
import android.view.View;

/**
 * Page XML control &lt;view&gt;: a plain area (a background colour or image, a spacer, a touch
 * area); on the root its height counts in the page's stretch.
 */
public class ViewView extends BaseView {

	public ViewView(Context context) {
		super(context);
		view = new View(context);
		view.setId(id_2);
	}
}
