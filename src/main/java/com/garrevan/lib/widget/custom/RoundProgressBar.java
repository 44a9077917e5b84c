/*
 * Custom-drawn ring. The constructor reads attributes over the field defaults, and setProgress
 * stores a clamped value and requests a redraw. onDraw paints the background circle, then the
 * progress arc or pie, then the percentage text, resetting the shared Paint's style, colour and
 * stroke before each part.
 */
package com.garrevan.lib.widget.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.garrevan.lib.R;

/**
 * Round progress indicator with the percentage in its centre.
 * Attributes (R.styleable.RoundProgressBar): roundColor / roundProgressColor (ring and progress arc),
 * roundWidth, textColor, textSize, textIsDisplayable (the percentage), max, startAngle (degrees,
 * 0 = three o'clock) and style (STROKE: an arc, FILL: a pie).
 */
public class RoundProgressBar extends View {
	private static final int FILL = 1;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int roundColor = Color.LTGRAY;
	private int roundProgressColor = Color.GREEN;
	private float roundWidth = 5;
	private int textColor = Color.GREEN;
	private float textSize = 15;
	private boolean textIsDisplayable = true;
	private int max = 100;
	/**
	 * drawArc measures angles clockwise from three o'clock, so the default of -90 starts the
	 * progress at twelve o'clock.
	 */
	private int startAngle = -90;
	/**
	 * Any value other than FILL, including the default 0, draws a stroked arc with the percentage
	 * text.
	 */
	private int style;
	private int progress;

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
			roundColor = a.getColor(R.styleable.RoundProgressBar_roundColor, roundColor);
			roundProgressColor = a.getColor(R.styleable.RoundProgressBar_roundProgressColor, roundProgressColor);
			roundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth, roundWidth);
			textColor = a.getColor(R.styleable.RoundProgressBar_textColor, textColor);
			textSize = a.getDimension(R.styleable.RoundProgressBar_textSize, textSize);
			textIsDisplayable = a.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, textIsDisplayable);
			max = a.getInteger(R.styleable.RoundProgressBar_max, max);
			startAngle = a.getInteger(R.styleable.RoundProgressBar_startAngle, startAngle);
			style = a.getInt(R.styleable.RoundProgressBar_style, style);
			a.recycle();
		}
	}

	/**
	 * Clamped to 0..max; may be called from any thread.
	 */
	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(progress, max));
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// Half the stroke is taken off so the ring stays inside the view; a 200x150 view with
		// roundWidth 10 gives centre (100, 75) and radius 70.
		float radius = Math.min(cx, cy) - roundWidth / 2;
		paint.setStrokeWidth(roundWidth);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(roundColor);
		canvas.drawCircle(cx, cy, radius, paint);

		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		paint.setColor(roundProgressColor);
		if (style == FILL) {
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
		}
		// Skipped when max is zero or less, which also keeps the division below from running with
		// a zero divisor.
		if (max > 0 && progress > 0) {
			// The sweep is the progress share of 360 degrees, e.g. progress 25 of 100 gives 90;
			// useCenter is true only for FILL, which turns the arc into a pie.
			canvas.drawArc(oval, startAngle, 360f * progress / max, style == FILL, paint);
		}

		if (textIsDisplayable && style != FILL) {
			// Integer division truncates: progress 1 of max 3 shows 33%.
			int percent = max > 0 ? progress * 100 / max : 0;
			String text = percent + "%";
			// Stroke width and style are reset so the text is filled rather than outlined at the
			// ring width.
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			canvas.drawText(text, cx - paint.measureText(text) / 2, cy + textSize / 2, paint);
		}
	}
}
