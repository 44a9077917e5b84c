/*
 * Wraps an Android Button as a page control. Each setter passes its value to the base view first
 * and then applies it to the button at once. show() applies the stored text, colour and size
 * again, and evaluates the text through ParserUtil.calcExpress on the xmlContainer before it is
 * displayed.
 */
package com.garrevan.lib.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.Button;

import com.garrevan.lib.util.ParserUtil;
import com.garrevan.lib.util.Util;

/**
 * Page XML control &lt;button&gt;: a button with a text (an expression, e.g. "@on"), its colour and
 * size; bkImg "normal,pressed" gives the two states.
 */
public class ButtonView extends BaseView {

	public ButtonView(Context context) {
		super(context);
		view = new Button(context);
		view.setId(id_2);
	}

	@Override
	public void setText(String text, boolean tmp) {
		super.setText(text, tmp);
		((Button) view).setText(Util.getParserString(text));
	}

	@Override
	public void setColor(String color, boolean tmp) {
		super.setColor(color, tmp);
		((Button) view).setTextColor(Color.parseColor(color));
	}

	@Override
	public void setSize(String size, boolean tmp) {
		super.setSize(size, tmp);
		((Button) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, this.size);
	}

	@Override
	public void show() {
		super.show();
		Button button = (Button) view;
		if (text != null) {
			// Unlike setText, this evaluates the stored text as an expression against the page's
			// container before formatting, so the label shows the result rather than the raw
			// expression.
			button.setText(Util.getParserString(ParserUtil.calcExpress(xmlContainer, text, 0, null)));
		}
		if (color != null) {
			button.setTextColor(Color.parseColor(color));
		}
		// The size is applied only when it differs from -100000; otherwise the button keeps its
		// default text size.
		if (size != -100000) {
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
		// Runs after super.show(), so the zero padding is the last setting and gives the label the
		// whole button area.
		button.setPadding(0, 0, 0, 0);
	}
}
