/*
 * ProgressBar that loads its text, colour, size and font into a Paint once in the constructor.
 * After the normal bar is drawn, it centres the text over it, and setText swaps the string and
 * posts a redraw.
 */
package com.garrevan.lib.widget.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.garrevan.lib.R;

/**
 * Horizontal progress bar with a text drawn over it (attributes text, text_color, text_size and
 * font, a file of assets/fonts/).
 */
public class TextProgressBar extends ProgressBar {
	private String text;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TextProgressBar(Context context) {
		this(context, null);
	}

	public TextProgressBar(Context context, AttributeSet attrs) {
		// The horizontal style attribute is passed as the default style, so the bar is horizontal
		// without a style in the layout.
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		// With null attrs, as from the one-argument constructor, each getter returns its default
		// and the text stays null.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextProgressBar);
		text = a.getString(R.styleable.TextProgressBar_text);
		paint.setColor(a.getColor(R.styleable.TextProgressBar_text_color, Color.BLACK));
		// The default of 14 is in scaled pixels, converted with the font scale.
		paint.setTextSize(a.getDimension(R.styleable.TextProgressBar_text_size, 14 * getResources().getDisplayMetrics().scaledDensity));
		String font = a.getString(R.styleable.TextProgressBar_font);
		a.recycle();
		if (font != null) {
			paint.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + font));
		}
	}

	public synchronized void setText(String text) {
		this.text = text;
		postInvalidate();
	}

	public String getText() {
		return text;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (text != null) {
			Rect bounds = new Rect();
			paint.getTextBounds(text, 0, text.length(), bounds);
			// Centred by the measured bounds: in a bar 40 px tall, text 20 px high gets its
			// baseline at 30.
			canvas.drawText(text, (getWidth() - bounds.width()) / 2f, (getHeight() + bounds.height()) / 2f, paint);
		}
	}
}
