/*
 * Wraps MyTextView as a BaseView for text labels. The runtime setters (setText, setSize, setColor,
 * setStyle) run the base handling and then push the value onto the widget. show() applies the
 * stored attributes in turn: compound images, expression-evaluated text, size, colour, bold, font,
 * single-line mode, line spacing, ellipsis and gravity. updateView substitutes a plain platform
 * TextView when it is given null.
 */
package com.garrevan.lib.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ParserUtil;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.widget.custom.MyTextView;

/**
 * 文本框
 */
public class TextView extends BaseView {

	private String leftImg = null;
	private String rightImg = null;
	private String topImg = null;
	private String bottomImg = null;
	private String fontFace = null;

	private String singleLine;// 单行显示
	private String lineHeight; // 行高
	private String ellipsize; // 文本省略显示

	public TextView(Context context) {
		super(context);

		view = new MyTextView(context, null);
		view.setId(id_2);
	}

	@Override
	public View updateView(View view) {
		// A null view is replaced by a new plain platform TextView before the base update runs.
		if (view == null) {
			view = new android.widget.TextView(context);
		}
		return super.updateView(view);
	}

	@Override
	public void setValue(String value, boolean tmp) {
		super.setValue(value, tmp);
	}

	@Override
	public void setText(String text, boolean tmp) {
		// The text is converted by Util.getParserString first, so both the base and the widget
		// receive the converted string.
		String parserString = Util.getParserString(text);
		super.setText(parserString, tmp);
		((android.widget.TextView) view).setText(parserString);
	}

	@Override
	public void setSize(String size, boolean tmp) {
		super.setSize(size, tmp);
		android.widget.TextView textView = (android.widget.TextView) view;
		// Uses the size value as the base leaves it, applied as raw pixels.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.size);
	}

	@Override
	public void setColor(String color, boolean tmp) {
		// The colour goes straight to Color.parseColor, so text that is not a valid colour throws
		// IllegalArgumentException.
		super.setColor(color, tmp);
		((android.widget.TextView) view).setTextColor(Color.parseColor(color));

	}

	@Override
	public void setStyle(String style, boolean tmp) {
		super.setStyle(style, tmp);
		TextPaint paint = ((android.widget.TextView) view).getPaint();
		// Only "bold" changes the paint, and nothing here ever turns fake bold off again.
		if (style.equals("bold")) {
			paint.setFakeBoldText(true);
		}
	}

	public void setCompoundDrawablesWithIntrinsicBounds(Drawable left,
			Drawable top, Drawable right, Drawable bottom) {
		android.widget.TextView textView = (android.widget.TextView) view;
		textView.setCompoundDrawablesWithIntrinsicBounds(left, top, right,
				bottom);
	}

	@Override
	public void show() {
		super.show();
		android.widget.TextView textView = (android.widget.TextView) view;
		textView.setIncludeFontPadding(false);

		// Compound images are applied only when at least one of the four image names is set.
		if (!(leftImg == null && rightImg == null && topImg == null && bottomImg == null)) {
			Drawable left = loadImg(leftImg);
			Drawable right = loadImg(rightImg);
			Drawable top = loadImg(topImg);
			Drawable bottom = loadImg(bottomImg);
			textView.setCompoundDrawablesWithIntrinsicBounds(left, top, right,
					bottom);
		}

		// 文本
		if (text != null) {
			// The stored text is evaluated against xmlContainer each time show() runs, so the
			// expression results are current at that point.
			textView.setText(ParserUtil.calcExpress(xmlContainer, text, 0,
					null));
		}
		// 字体大小
		if (size != -100000) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
		// 字体颜色
		if (color != null && color.startsWith("#")) {
			textView.setTextColor(Color.parseColor(color));
		}
		// 字体风格
		if (style_2 != null) {
			TextPaint paint = textView.getPaint();
			if (style_2.equals("bold")) {
				paint.setFakeBoldText(true);
			}
		}
		// 字体样式
		if (fontFace != null) {
			// The font is loaded from assets/fonts/<fontFace>; Typeface.createFromAsset throws a
			// RuntimeException if that asset is missing.
			Typeface tf = Typeface.createFromAsset(context.getAssets(),
					"fonts/" + fontFace);
			textView.setTypeface(tf);
		}
		// 是否单行显示
		if (singleLine != null) {
			textView.setSingleLine(Boolean.parseBoolean(singleLine));
		}
		// 文本行间距
		if (lineHeight != null) {
			// lineHeight is a multiplier with no added spacing, so "1.5" gives one and a half
			// times the normal line spacing.
			textView.setLineSpacing(0, Float.parseFloat(lineHeight));
		}
		// 文本省略显示
		if (ellipsize != null) {
			// The name is upper-cased and looked up in TruncateAt, so "end" becomes END and an
			// unknown name throws IllegalArgumentException.
			textView.setEllipsize(TruncateAt.valueOf(ellipsize
					.toUpperCase(Global.instance().getLocale())));
		}
		// 对齐属性
		if (gravity != null) {
			// Matching is by substring; "hcenter" and "vcenter" centre on one axis only, e.g.
			// "hcenter|top" gives CENTER_HORIZONTAL | TOP.
			int flag = 0;
			// hcenter and vcenter are removed first so that their "center" substring does not also
			// set full CENTER; for example, "vcenter|left" gives CENTER_VERTICAL | LEFT.
			if (gravity.replace("hcenter", "").replace("vcenter", "").contains("center")) {
				flag |= Gravity.CENTER;
			}
			if (gravity.contains("hcenter")) {
				flag |= Gravity.CENTER_HORIZONTAL;
			}
			if (gravity.contains("vcenter")) {
				flag |= Gravity.CENTER_VERTICAL;
			}
			if (gravity.contains("bottom")) {
				flag |= Gravity.BOTTOM;
			}
			if (gravity.contains("top")) {
				flag |= Gravity.TOP;
			}
			if (gravity.contains("left")) {
				flag |= Gravity.LEFT;
			}
			if (gravity.contains("right")) {
				flag |= Gravity.RIGHT;
			}
			// A gravity string with no recognised keyword gives 0, which TextView treats as top
			// and start.
			textView.setGravity(flag);
		}

	}

}
