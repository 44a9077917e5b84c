/*
 * Locks the container's root view: perform turns its string attributes into two flags, a list of
 * excluded entries and an optional vertical band, then passes them to ActionUtil, which adds a
 * mask and disables the view tree.
 */
package com.garrevan.lib.action;

import android.content.Context;

import com.garrevan.lib.service.XmlContainer;
import com.garrevan.lib.util.ActionUtil;
import com.garrevan.lib.widget.BaseView;

public class LockAction extends BaseAction{

	
	private String exclude = null;
	private String enable = null;
	private String mask = null;
	
	private boolean enabled = false;
	
	private boolean masked = false;
	
	private String[] array = null;
	
	private String startY = null;
	
	private String endY = null;
	
	@Override
	public boolean perform(XmlContainer container, Context context, Object... obj) {
		boolean result = false;
		// A null or blank exclude leaves array as it was, which is null unless an earlier call set
		// it.
		if(exclude != null && !exclude.trim().equals("")) {
			array = exclude.split(",");
		}
		// Any value other than null or exactly "false" turns the flag on, so "FALSE" or "0" still
		// enables it.
		if(enable != null && !enable.equals("false")) {
			enabled = true;
		} else {
			enabled = false;
		}
		if(mask != null && !mask.equals("false")) {
			masked = true;
		} else {
			masked = false;
		}
		BaseView rootView = container.getRootView();
		if(rootView != null) {
			// -1 marks an absent bound, and a given bound is scaled by getExpendScacle() + 1: a
			// value of 100 with a scale of 0.5 becomes 150.
			float _startY = -1;
			float _endY = -1;
			if(startY != null) {
				_startY = container.getValue(startY) * (container.getExpendScacle() + 1);
			}
			if(endY != null) {
				_endY = container.getValue(endY) * (container.getExpendScacle() + 1);
			}
			ActionUtil.addMask(this.masked, _startY, _endY);
			ActionUtil.disableView(container.getDeviceId(), rootView, enabled, array, masked);
			result = true;
		}
		
		return result;
	}

}
