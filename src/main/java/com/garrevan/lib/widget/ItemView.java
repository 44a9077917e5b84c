/*
 * A configured menu entry backed by a plain placeholder view; DropView reads its type string to
 * filter the menu and choose the click action.
 */
package com.garrevan.lib.widget;

import android.content.Context;
import android.view.View;

/**
 * 配置文件对应类
 * 
 */

public class ItemView extends BaseView {

	private String type = null;

	/**
	 * 基本构造函数
	 * @param context
	 */
	public ItemView(Context context) {
		super(context);
		view = new View(context);
		view.setId(id_2);
	}

	public String getType() {
		return type;
	}

}
