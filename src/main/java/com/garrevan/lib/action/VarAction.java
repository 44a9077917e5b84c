package com.garrevan.lib.action;

import android.content.Context;

import com.garrevan.lib.service.XmlContainer;
import com.garrevan.lib.util.Global;

/**
 * Sets a page variable; runs before the other actions of its condition.
 * <br/>&lt;var name="mode" value="#5+1"/&gt; gives $mode the value of the expression; the page's
 * variables are dropped when the device page closes.
 */
public class VarAction extends BaseAction {

	@Override
	public boolean perform(XmlContainer xmlContainer, Context context, Object... objs) {
		if (name == null || value == null) {
			return false;
		}
		String result = getRealValue(xmlContainer, value, "0", null, objs);
		if (result == null) {
			return false;
		}
		Global.instance().addVar(name, result);
		return true;
	}
}
