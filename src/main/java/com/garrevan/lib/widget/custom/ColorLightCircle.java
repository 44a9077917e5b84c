/*
 * Draws a hue ring with a SweepGradient over seven colour stops, plus a thumb circle at the
 * current angle. A touch sets the angle from the touch point's direction from the centre, and
 * colorAt turns that angle into a colour by blending linearly between the same stops. The listener
 * gets colorChanged for every touch event except the release, which gets colorDone. Sizes left at
 * zero are computed from the view's size on each draw.
 */
package com.garrevan.lib.widget.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour wheel of a colour light: reports the colour while dragged and when released.
 * <br/>A ring of all hues (radius mRadius, width mCircleWidth) around the view's centre with a
 * thumb of radius mThumbRadius on the chosen hue; unset sizes follow the view's size.
 */
public class ColorLightCircle extends View {
	public interface OnColorChangedListener {
		void colorChanged(int color);

		void colorDone(int color);
	}

	/**
	 * Red appears at both ends, so the seven stops form six segments of 60 degrees and the ring
	 * closes without a seam.
	 */
	private static final int[] HUES = { Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW,
			Color.RED };

	private OnColorChangedListener mListener;
	private int mCircleWidth;
	private float mRadius;
	private float mThumbRadius;
	/** Angle of the thumb in degrees, clockwise from 3 o'clock. */
	private float angle;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ColorLightCircle(Context context) {
		super(context);
	}

	public ColorLightCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setmListener(OnColorChangedListener mListener) {
		this.mListener = mListener;
	}

	public void setmCircleWidth(int mCircleWidth) {
		this.mCircleWidth = mCircleWidth;
	}

	public void setmRadius(float mRadius) {
		this.mRadius = mRadius;
	}

	public void setmThumbRadius(float mThumbRadius) {
		this.mThumbRadius = mThumbRadius;
	}

	public void refreshView() {
		postInvalidate();
	}

	private float ringWidth() {
		// Ring width defaults to one eighth of the shorter side; the thumb radius defaults to 0.8
		// of the ring width.
		return mCircleWidth > 0 ? mCircleWidth : Math.min(getWidth(), getHeight()) / 8f;
	}

	private float radius() {
		// The default radius leaves room for the wider of ring and thumb. In a 400x400 view the
		// ring is 50 and the thumb 40, so the radius is 200 - 50 = 150.
		return mRadius > 0 ? mRadius : Math.min(getWidth(), getHeight()) / 2f - Math.max(ringWidth(), thumbRadius());
	}

	private float thumbRadius() {
		return mThumbRadius > 0 ? mThumbRadius : ringWidth() * 0.8f;
	}

	/** The hue at the angle, the colours of the ring blended between their stops. */
	private int colorAt(float degrees) {
		// Normalises any angle, including negative ones from atan2, into 0..360 and scales it to
		// 0..6. Example: 90 degrees gives f = 1.5, the midpoint between MAGENTA and BLUE, which is
		// rgb(128, 0, 255).
		float f = (((degrees % 360) + 360) % 360) / 360f * (HUES.length - 1);
		int i = (int) f;
		// The min keeps the second stop inside the array if f ever reaches the last index.
		int a = HUES[i], b = HUES[Math.min(i + 1, HUES.length - 1)];
		float t = f - i;
		return Color.rgb(Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t),
				Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t),
				Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(ringWidth());
		// The gradient starts at 3 o'clock and runs clockwise on screen, and atan2 with y growing
		// downward measures angles the same way, so the thumb colour matches the ring under it.
		paint.setShader(new SweepGradient(cx, cy, HUES, null));
		canvas.drawCircle(cx, cy, r, paint);
		paint.setShader(null);
		double rad = Math.toRadians(angle);
		float tx = (float) (cx + r * Math.cos(rad)), ty = (float) (cy + r * Math.sin(rad));
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(colorAt(angle));
		canvas.drawCircle(tx, ty, thumbRadius(), paint);
		// A 2-pixel white outline is drawn over the filled thumb so it stays visible against the
		// ring.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(tx, ty, thumbRadius(), paint);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			// A disabled wheel returns false, so the touch is not consumed and the angle does not
			// change.
			return false;
		}
		angle = (float) Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
		int color = colorAt(angle);
		if (mListener != null) {
			// Down, move and cancel events all report colorChanged; only ACTION_UP reports
			// colorDone.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				mListener.colorDone(color);
			} else {
				mListener.colorChanged(color);
			}
		}
		invalidate();
		return true;
	}
}
