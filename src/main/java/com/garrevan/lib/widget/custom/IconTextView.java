/*
 * Draws a square icon above a centred line of text, with the text cross-fading between a plain
 * colour and a highlight colour. The constructor reads the text, size, font, icon and both colours
 * from XML attributes, falling back to grey, blue and 12sp. setIconAlpha stores the blend factor,
 * marks the view selected when it is above zero and redraws. onDraw sizes the icon to the space
 * left above the text and draws the text twice with complementary alphas.
 */
package com.garrevan.lib.widget.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.garrevan.lib.R;
import com.garrevan.lib.util.font.TypefaceLoader;

/**
 * Tab indicator: an icon and a text whose highlight fades with the alpha.
 * Attributes (R.styleable.IconTextView): text, textSize, font (a font file under assets/fonts),
 * icon, text_bottom_color (the text colour of a plain tab) and color (the highlight colour).
 */
public class IconTextView extends View {
	private Bitmap icon;
	private String text = "";
	private int textColor = Color.GRAY;
	private int highlightColor = Color.BLUE;
	/**
	 * Expected in 0..1: 0 draws only the plain text, 1 draws only the highlight.
	 */
	private float alpha;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint iconPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect textBound = new Rect();
	private final Rect iconRect = new Rect();

	public IconTextView(Context context) {
		this(context, null);
	}

	public IconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The 12sp default is converted to pixels with the display metrics, so it stays in effect
		// when attrs is null or omits textSize.
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconTextView);
			if (a.getString(R.styleable.IconTextView_text) != null) {
				text = a.getString(R.styleable.IconTextView_text);
			}
			textSize = a.getDimension(R.styleable.IconTextView_textSize, textSize);
			String font = a.getString(R.styleable.IconTextView_font);
			if (font != null) {
				textPaint.setTypeface(TypefaceLoader.getTypeface(context, font));
			}
			int iconId = a.getResourceId(R.styleable.IconTextView_icon, 0);
			if (iconId != 0) {
				icon = BitmapFactory.decodeResource(getResources(), iconId);
			}
			textColor = a.getColor(R.styleable.IconTextView_text_bottom_color, textColor);
			highlightColor = a.getColor(R.styleable.IconTextView_color, highlightColor);
			// The TypedArray is recycled only after every attribute has been read.
			a.recycle();
		}
		textPaint.setTextSize(textSize);
	}

	public void setIcon(int resId) {
		setIcon(BitmapFactory.decodeResource(getResources(), resId));
	}

	public void setIcon(Bitmap bitmap) {
		icon = bitmap;
		invalidate();
	}

	/**
	 * 0 shows the plain tab, 1 the fully highlighted (selected) one.
	 */
	public void setIconAlpha(float alpha) {
		this.alpha = alpha;
		setSelected(alpha > 0);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		textPaint.getTextBounds(text, 0, text.length(), textBound);
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		// The text height is taken from the icon's vertical space. The icon side is the smaller of
		// the remaining width and height, clamped to zero so a very short view draws no icon.
		int h = getHeight() - getPaddingTop() - getPaddingBottom() - textBound.height();
		int side = Math.max(0, Math.min(w, h));
		// Example: a 100x120 view with no padding and 20-pixel text gives h = 100 and side = 100,
		// so the icon fills 0..100 and the text baseline sits at y = 120.
		int left = getPaddingLeft() + (w - side) / 2;
		int top = getPaddingTop();
		if (icon != null && side > 0) {
			iconRect.set(left, top, left + side, top + side);
			canvas.drawBitmap(icon, null, iconRect, iconPaint);
		}
		float x = getPaddingLeft() + (w - textBound.width()) / 2f;
		float y = top + side + textBound.height();
		textPaint.setColor(textColor);
		// setColor also replaces the paint's alpha, so setAlpha must follow each setColor. At
		// alpha 0.25 the plain text is drawn at 192 and the highlight at 63, and the two passes
		// blend in place.
		textPaint.setAlpha(255 - (int) (255 * alpha));
		canvas.drawText(text, x, y, textPaint);
		textPaint.setColor(highlightColor);
		textPaint.setAlpha((int) (255 * alpha));
		canvas.drawText(text, x, y, textPaint);
	}
}
