/*
 * Runs the inherited ChangeAction, then, if that succeeded and position is set, switches the
 * target TabsView to that index; it returns true either way.
 */
package com.garrevan.lib.action;

import android.content.Context;
import android.util.Log;

import com.garrevan.lib.service.XmlContainer;
import com.garrevan.lib.widget.TabsView;

public class TabChangeAction extends ChangeAction{
	private String position;

	@Override
	public boolean perform(XmlContainer container, Context context, Object... obj) {
		boolean result;
		result = super.perform(container, context, obj);
		if(result) {
			Log.i("TabChangeAction","position="+position);
			// position must parse as an integer, and targetView must be a TabsView.
			if(position != null) {
				((TabsView)this.targetView).changTab(Integer.valueOf(this.position));
			}
		}
		return true;
	}
}
