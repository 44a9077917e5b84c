/*
 * Draws a circular gauge: an optional background (a bitmap scaled to the view, or a solid color),
 * then an outer arc stroke, then a ring of short radial ticks. All ticks are first painted in the
 * "off" color across the whole sweep, and the first ones are then repainted in the "on" color up
 * to an angle proportional to the current value within [mMin, mMax]. onMeasure fixes the center
 * and outer radius that every drawing step uses. The setters only change fields, so callers call
 * refreshView afterwards to repaint.
 */
package com.garrevan.lib.widget.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class CircleBar extends View {
	private Paint mBackPaint;
	private Bitmap mBackBitmap;
	private Paint mOnPaint;
	private Paint mOffPaint;
	private float mWidth;
	private float mHeight;
	private float mXCircle;
	private float mYCircle;
	private float mMargin = 20;
	private float mProgressWidth = 20;
	private float mOutRadius;
	private float mOutArcWidth = 5;
	private RectF mBackRecF;

	private String mOnColor = "#fbfbf9";
	private String mOffColor = "#dab741";

	private int mBackColor = Color.parseColor("#cda917");
	private String mOutArcColor = "#bcc85e";

	/**
	 * Angles are in canvas degrees, clockwise from the 3 o'clock direction, so a start of 135 with
	 * a sweep of 270 ends at 405 (45 degrees) and leaves a 90-degree gap centered at the bottom.
	 */
	private int mStartAngle = 135, mSweepAngle = 270;
	/**
	 * Degrees between neighbouring ticks; mPerWidth is the stroke width of each tick line.
	 */
	private int mPerAngle = 3;
	private float mPerWidth = 3;
	private float mMax = 100;
	private float mMin = 0;

	private float mData = 0;
	
	private boolean showProgress = true;
	private boolean showBackground = false;

	public CircleBar(Context context) {
		this(context, null);
	}

	public CircleBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	private void initPaints() {
		mBackPaint = new Paint();
		mBackPaint.setAntiAlias(true);
		mOnPaint = new Paint();
		mOnPaint.setAntiAlias(true);
		mOffPaint = new Paint();
		mOffPaint.setAntiAlias(true);
		mBackRecF = new RectF();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The pixel size comes straight from the layout parameters, and the radius is half the
		// smaller side, e.g. 300 by 200 gives a center of (150, 100) and a radius of 100.
		mWidth = this.getLayoutParams().width;
		mHeight = this.getLayoutParams().height;
		mXCircle = mWidth / 2;
		mYCircle = mHeight / 2;

		if (mWidth > mHeight) {
			mOutRadius = mHeight / 2;
		} else {
			mOutRadius = mWidth / 2;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(showBackground){
			drawBackground(canvas);
		}
		drawArc(canvas);
		drawProgress(canvas);
	}

	private void drawBackground(Canvas canvas) {
		mBackPaint.setStyle(Paint.Style.FILL);
		// The background rectangle covers the whole view, and a bitmap is stretched into it with
		// no source clipping.
		mBackRecF.set(0, 0, this.mWidth, this.mHeight);
		if (mBackBitmap != null) {
			canvas.drawBitmap(mBackBitmap, null, mBackRecF, mBackPaint);
		} else {
			mBackPaint.setColor(this.mBackColor);
			canvas.drawRect(0, 0, this.mWidth, this.mHeight, mBackPaint);
		}
	}

	private void drawArc(Canvas canvas) {
		// The oval is inset by the stroke width so the stroke stays inside the view; a non-square
		// view makes this arc elliptical while the ticks stay circular.
		mBackRecF.set(mOutArcWidth, mOutArcWidth, mWidth - mOutArcWidth, mHeight
				- mOutArcWidth);
		mBackPaint.setColor(Color.parseColor(mOutArcColor));
		mBackPaint.setStyle(Paint.Style.STROKE);
		mBackPaint.setStrokeWidth(mOutArcWidth);
		canvas.drawArc(mBackRecF, mStartAngle, mSweepAngle, false, mBackPaint);
	}

	private void drawProgress(Canvas canvas) {

		float x1, y1, x2, y2;
		int i;
		// Maps the value to an angle within the sweep and truncates it, e.g. min 0, max 100, value
		// 40 and sweep 270 give 108 degrees.
		int tempAngle = (int) Math.abs((mData - mMin) * mSweepAngle / (mMax - mMin));
		// Ticks start 2 degrees into the sweep and run radially from (radius minus margin) inward
		// by mProgressWidth; with sweep 270 and step 3, i takes 2, 5, ..., 269, which is 90 ticks.
		for (i = 2; i < mSweepAngle; i += mPerAngle) {
			x1 = getXOnCircle(mXCircle, mYCircle, mOutRadius - this.mMargin,
					mStartAngle + i);
			y1 = getYOnCircle(mXCircle, mYCircle, mOutRadius - this.mMargin,
					mStartAngle + i);
			x2 = getXOnCircle(mXCircle, mYCircle, mOutRadius - this.mMargin
					- this.mProgressWidth, mStartAngle + i);
			y2 = getYOnCircle(mXCircle, mYCircle, mOutRadius - this.mMargin
					- this.mProgressWidth, mStartAngle + i);
			mOffPaint.setStrokeWidth(this.mPerWidth);
			mOffPaint.setColor(Color.parseColor(mOffColor));
			canvas.drawLine(x1, y1, x2, y2, mOffPaint);
		}

		if (showProgress) {
			// Repaints the same tick positions in the "on" color up to the value angle; for 108
			// degrees, i runs 2 to 107, which is 36 ticks.
			for (i = 2; i < tempAngle; i += mPerAngle) {
				x1 = getXOnCircle(mXCircle, mYCircle, mOutRadius - this.mMargin,
						mStartAngle + i);
				y1 = getYOnCircle(mXCircle, mYCircle, mOutRadius - this.mMargin,
						mStartAngle + i);
				x2 = getXOnCircle(mXCircle, mYCircle,
						mOutRadius - this.mMargin - this.mProgressWidth,
						mStartAngle + i);
				y2 = getYOnCircle(mXCircle, mYCircle,
						mOutRadius - this.mMargin - this.mProgressWidth,
						mStartAngle + i);
				mOnPaint.setColor(Color.parseColor(mOnColor));
				mOnPaint.setStrokeWidth(this.mPerWidth);
				canvas.drawLine(x1, y1, x2, y2, mOnPaint);
			}
		}
	}

	/**
	 * Every setter skips invalidation, so this must be called to make changes visible.
	 */
	public void refreshView() {
		invalidate();
	}

	private float getXOnCircle(float x0, float y0, float radius, float angle) {
		// Converts degrees to radians; screen y grows downward, so increasing angles move
		// clockwise, matching drawArc.
		return (float) (x0 + radius * Math.cos(angle * Math.PI / 180));
	}

	private float getYOnCircle(float x0, float y0, float radius, float angle) {
		return (float) (y0 + radius * Math.sin(angle * Math.PI / 180));
	}

	/**
	 * Recomputes the radius from the last measured size minus the new margin; the next onMeasure
	 * resets it to half the smaller side, and drawProgress subtracts the margin again on its own.
	 */
	public void setmMargin(float mMargin) {
		this.mMargin = mMargin;
		// 这个半径是划弧线的半径
		if (mWidth > mHeight) {
			mOutRadius = mHeight / 2;
		} else {
			mOutRadius = mWidth / 2;
		}
		mOutRadius -= mMargin;
	}

	public void setmProgressWidth(float mProgressWidth) {
		this.mProgressWidth = mProgressWidth;
	}

	public void setmOnColor(String mOnColor) {
		this.mOnColor = mOnColor;
	}

	public void setmOffColor(String mOffColor) {
		this.mOffColor = mOffColor;
	}

	public void setmPerAngle(int mPerAngle) {
		this.mPerAngle = mPerAngle;
	}

	public void setmMax(float mMax) {
		this.mMax = mMax;
	}

	public void setmMin(float mMin) {
		this.mMin = mMin;
	}

	public void setCurrData(float mData) {
		// values outside [mMin, mMax] are ignored
		if (!(mData < this.mMin) && !(mData > this.mMax)) {
			this.mData = mData;
		}
	}

	/**
	 * Values outside -360 to 360 are silently ignored.
	 */
	public void setmStartAngle(int mStartAngle) {
		if (mStartAngle <= 360 && mStartAngle >= -360) {
			this.mStartAngle = mStartAngle;
		}
	}

	/**
	 * Only 0 to 360 is accepted; a sweep of 0 draws no ticks.
	 */
	public void setmSweepAngle(int mSweepAngle) {
		if (mSweepAngle <= 360 && mSweepAngle >= 0) {
			this.mSweepAngle = mSweepAngle;
		}
	}

	public void setmPerWidth(float mPerWidth) {
		this.mPerWidth = mPerWidth;
	}

	/**
	 * Only a BitmapDrawable works; any other Drawable throws ClassCastException. The bitmap is
	 * drawn only while showBackground is true.
	 */
	public void setDrawable(Drawable drawable) {
		BitmapDrawable bitmapDrawble = (BitmapDrawable) drawable;
		mBackBitmap = bitmapDrawble.getBitmap();
	}

	public void setmOutArcColor(String mOutArcColor) {
		this.mOutArcColor = mOutArcColor;
	}

	public void setmOutArcWidth(float mOutArcWidth) {
		this.mOutArcWidth = mOutArcWidth;
	}

	/**
	 * Color.parseColor throws IllegalArgumentException on an unknown string here, whereas the on,
	 * off and arc color strings are parsed only inside onDraw, so a bad value there fails during
	 * drawing.
	 */
	public void setmBackColor(String bkColor) {
		this.mBackColor = Color.parseColor(bkColor);
	}

	public void setBkRGBColor(int r, int g, int b) {
		this.mBackColor = Color.rgb(r, g, b);
	}
	
	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}

	public boolean isShowBackground() {
		return showBackground;
	}

	public void setShowBackground(boolean showBackground) {
		this.showBackground = showBackground;
	}
}
