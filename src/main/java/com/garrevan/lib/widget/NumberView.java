/*
 * Builds a horizontal row with a weight of 1:2:1 for the "-" button, the number and the "+"
 * button, and keeps the value and step as decimal strings. A button press calls move, which adds
 * or subtracts the step and then calls refresh. refresh clamps the value to min and max, writes it
 * back in normalised form, and enables each button only while the value can still move that way.
 * The "change" listeners run only when a press actually alters the value.
 */
package com.garrevan.lib.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garrevan.lib.action.Listener;
import com.garrevan.lib.util.ActionUtil;

import java.math.BigDecimal;

/**
 * Page XML control &lt;number&gt;: a number between min and max with "-" and "+" that move it by
 * step; a move runs the "change" listeners, which read the new value as #name. refresh() redraws
 * the number from its value, kept inside the range.
 */
public class NumberView extends BaseView {
	private final android.widget.TextView number;
	private final Button minus;
	private final Button plus;

	public NumberView(Context context) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		minus = new Button(context);
		minus.setText("-");
		number = new android.widget.TextView(context);
		number.setGravity(Gravity.CENTER);
		plus = new Button(context);
		plus.setText("+");
		layout.addView(minus, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		layout.addView(number, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2));
		layout.addView(plus, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		view = layout;
		view.setId(id_2);
		// Defaults for a control whose XML gives no step or value: start at 0 and move by 1.
		step = "1";
		value = "0";
	}

	@Override
	public void setValue(String value, boolean tmp) {
		super.setValue(value, tmp);
		// With tmp, the new value is displayed but the field is restored to what it held after
		// super.setValue, so a later move or refresh starts from the kept value.
		String kept = this.value;
		this.value = value;
		refresh();
		if (tmp) {
			this.value = kept;
		}
	}

	@Override
	public void show() {
		super.show();
		if (color != null) {
			number.setTextColor(Color.parseColor(color));
		}
		if (size != -100000) {
			number.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
		refresh();
	}

	@Override
	public void setEventListener() {
		minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				move(-1);
			}
		});
		plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				move(1);
			}
		});
	}

	private void move(int sign) {
		if (!view.isEnabled()) {
			return;
		}
		String old = value;
		// Decimal arithmetic avoids float drift. Example: value "9", step "2", max "10" gives 11
		// here, refresh clamps it to "10", and because "10" differs from "9" the change listeners
		// fire.
		value = number(value).add(number(step).multiply(BigDecimal.valueOf(sign))).toPlainString();
		refresh();
		// A press at a limit leaves the value equal to the old one, so the listeners stay silent;
		// old is compared after refresh has normalised the new value.
		if (!value.equals(old)) {
			for (Listener listener : listeners) {
				if ("change".equals(listener.getType())) {
					ActionUtil.performAction(xmlContainer, listener.getCondition(), listener.getBind());
				}
			}
		}
	}

	public void refresh() {
		BigDecimal v = number(value);
		if (max != null && v.compareTo(number(max)) > 0) {
			v = number(max);
		}
		if (min != null && v.compareTo(number(min)) < 0) {
			v = number(min);
		}
		// stripTrailingZeros plus toPlainString turns "2.50" into "2.5" and keeps "100" as "100"
		// rather than "1E+2".
		value = v.stripTrailingZeros().toPlainString();
		number.setText(value);
		// A button is enabled only while the control is enabled and the value is strictly inside
		// that bound, so at value == min the "-" button greys out.
		minus.setEnabled(getEnable() && (min == null || v.compareTo(number(min)) > 0));
		plus.setEnabled(getEnable() && (max == null || v.compareTo(number(max)) < 0));
	}

	/**
	 * Null input (NullPointerException) or non-numeric text (NumberFormatException) both become
	 * zero instead of throwing.
	 */
	private static BigDecimal number(String s) {
		try {
			return new BigDecimal(s.trim());
		} catch (RuntimeException e) {
			return BigDecimal.ZERO;
		}
	}
}
