/*
 * Layout rests on two mappings. toX turns a value into a horizontal position and keeps half the
 * thumb width as padding at each end, so the thumb stays inside the view. toValue turns a touch
 * position back into a value snapped to the step. onDraw uses toX for the bar, the fill, the marks
 * and the thumb, and onTouchEvent uses toValue to move progress and calls the listener in start,
 * change and stop order.
 */
package com.garrevan.lib.widget.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Linear slider of the device page slider control: a bar with progress colours, a thumb, an
 * optional value tag and marks, stepping between min and max.
 * <br/>The bar runs along the middle of the view (below the tag when it shows); a mark stands at
 * every step. The tag shows the value and the view's tag text (e.g. a unit) while the thumb is
 * dragged, or always in mode 1. Setters don't redraw by themselves; call refreshView() afterwards.
 */
public class Seekbar extends View {

	/**
	 * During a drag, onStartTrackingTouch comes on the down event, onProgressChanged whenever the
	 * rounded value changes, and onStopTrackingTouch on the up or cancel event.
	 */
	public interface OnLinearProgressChangeListener {
		void onProgressChanged(Seekbar seekBar, int progress);

		void onStartTrackingTouch(Seekbar seekBar, int progress);

		void onStopTrackingTouch(Seekbar seekBar, int progress);
	}

	/**
	 * Both colour arrays feed a LinearGradient spanning the whole bar, and that gradient needs at
	 * least two colours; progressColor[0] also outlines the default thumb.
	 */
	private int[] progressColor = { Color.parseColor("#1E88E5"), Color.parseColor("#1E88E5") };
	private int[] bottomColor = { Color.LTGRAY, Color.LTGRAY };
	private float minData = 0;
	private float maxData = 100;
	/**
	 * Values below 1 are treated as 1 when snapping and when placing marks.
	 */
	private int step = 1;
	/**
	 * Only mode 1 is checked: it keeps the tag visible when the thumb is not being dragged.
	 */
	private int mode;
	private boolean touchable = true;
	private boolean showTag;
	private boolean showProgress = true;
	private Drawable thumbImg;
	private Drawable tagImg;
	private float tagWidth;
	private float tagHeight;
	private int tagTextSize = 24;
	private int markWidth;
	private int markHeight;
	/**
	 * This size, the thumb sizes and the tag sizes fall back to derived values while they are zero
	 * or negative.
	 */
	private float mProgressHeight;
	private float mThumbWidth;
	private float mThumbHeight;
	private OnLinearProgressChangeListener listener;
	private Drawable markImg;
	private Drawable markSelectedImg;
	private float progress;
	private boolean dragging;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	public Seekbar(Context context) {
		super(context);
	}

	public Seekbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Math.round rounds halves up, so 2.5 reads as 3; this rounded value feeds the tag text and
	 * change detection.
	 */
	public int getProgress() {
		return Math.round(progress);
	}

	/** Kept inside min..max. */
	public void setProgress(float progress) {
		// Clamps only against the current bounds, so set min and max before setting the progress.
		this.progress = Math.max(minData, Math.min(maxData, progress));
	}

	public void refreshView() {
		postInvalidate();
	}

	/**
	 * Defaults to half the bar area height, at least 1. For example, a view 90 px tall with the
	 * tag shown has a 30 px tag band, a 60 px bar area and a 30 px thumb.
	 */
	private float thumbWidth() {
		return mThumbWidth > 0 ? mThumbWidth : Math.max(1, barArea() / 2);
	}

	private float barArea() {
		return getHeight() - (showTag ? tagHeight() : 0);
	}

	private float tagHeight() {
		return tagHeight > 0 ? tagHeight : getHeight() / 3f;
	}

	private float toX(float value) {
		float half = thumbWidth() / 2;
		float range = maxData - minData;
		// Example: width 330, thumb 30 (half 15), range 0..100; the value 50 maps to 15 + 0.5 *
		// 300 = 165. An empty or inverted range puts every value at the left padding.
		return half + (range <= 0 ? 0 : (value - minData) / range) * (getWidth() - 2 * half);
	}

	private float toValue(float x) {
		float half = thumbWidth() / 2;
		// The fraction is clamped to 0..1 so touches past either end select min or max, and the
		// divisor is kept at least 1 for very narrow views.
		float f = Math.max(0, Math.min(1, (x - half) / Math.max(1, getWidth() - 2 * half)));
		float value = minData + f * (maxData - minData);
		int s = Math.max(1, step);
		// Snaps to the nearest step counted from min. With the sizes above and step 5, x = 100
		// gives 85/300 of the range, 28.3, which rounds to 6 steps, 30. The min() stops the last
		// step from passing max when the range is not a multiple of the step.
		return Math.min(maxData, minData + Math.round((value - minData) / s) * s);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float top = showTag ? tagHeight() : 0;
		float cy = top + barArea() / 2;
		float thumbW = thumbWidth();
		float thumbH = mThumbHeight > 0 ? mThumbHeight : thumbW;
		float barH = mProgressHeight > 0 ? mProgressHeight : Math.max(2, thumbH / 4);
		float left = toX(minData), right = toX(maxData), pos = toX(progress);

		paint.setStyle(Paint.Style.FILL);
		// A new gradient is built on each draw from the current bar ends. The fill below uses the
		// same span, so its end colour depends on where the thumb is.
		paint.setShader(new LinearGradient(left, 0, right, 0, bottomColor, null, Shader.TileMode.CLAMP));
		rect.set(left, cy - barH / 2, right, cy + barH / 2);
		canvas.drawRoundRect(rect, barH / 2, barH / 2, paint);
		// Nothing is filled at min, where the fill would have no width.
		if (showProgress && pos > left) {
			paint.setShader(new LinearGradient(left, 0, right, 0, progressColor, null, Shader.TileMode.CLAMP));
			rect.set(left, cy - barH / 2, pos, cy + barH / 2);
			canvas.drawRoundRect(rect, barH / 2, barH / 2, paint);
		}
		// The shader is cleared so the default thumb and the tag text are not painted with the
		// gradient.
		paint.setShader(null);

		if (markImg != null && markWidth > 0 && markHeight > 0) {
			// One mark per step from min up to max; a step larger than the range leaves only the
			// mark at min.
			for (float v = minData; v <= maxData; v += Math.max(1, step)) {
				// Marks at or below the current value use the selected image when one is set.
				Drawable mark = v <= progress && markSelectedImg != null ? markSelectedImg : markImg;
				float x = toX(v);
				mark.setBounds((int) (x - markWidth / 2f), (int) (cy - markHeight / 2f), (int) (x + markWidth / 2f),
						(int) (cy + markHeight / 2f));
				mark.draw(canvas);
			}
		}

		if (thumbImg != null) {
			thumbImg.setBounds((int) (pos - thumbW / 2), (int) (cy - thumbH / 2), (int) (pos + thumbW / 2),
					(int) (cy + thumbH / 2));
			thumbImg.draw(canvas);
		} else {
			// Without a thumb image, a white disc is drawn and then outlined in the first progress
			// colour, and the style goes back to FILL for the tag text.
			paint.setColor(Color.WHITE);
			canvas.drawCircle(pos, cy, Math.min(thumbW, thumbH) / 2, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(progressColor[0]);
			canvas.drawCircle(pos, cy, Math.min(thumbW, thumbH) / 2, paint);
			paint.setStyle(Paint.Style.FILL);
		}

		if (showTag && (dragging || mode == 1)) {
			float tagW = tagWidth > 0 ? tagWidth : thumbW * 2;
			if (tagImg != null) {
				tagImg.setBounds((int) (pos - tagW / 2), 0, (int) (pos + tagW / 2), (int) top);
				tagImg.draw(canvas);
			}
			paint.setColor(Color.DKGRAY);
			paint.setTextSize(tagTextSize);
			paint.setTextAlign(Paint.Align.CENTER);
			// The rounded value followed by the view's tag object as text: 42 with a tag of "%"
			// gives "42%", and with no tag just the number.
			String text = getProgress() + (getTag() != null ? getTag().toString() : "");
			// With centred alignment the text sits centred on the thumb, and the baseline is a
			// third of the text size below the middle of the tag band.
			canvas.drawText(text, pos, top / 2 + tagTextSize / 3f, paint);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false lets a disabled or untouchable bar pass the gesture on.
		if (!touchable || !isEnabled()) {
			return false;
		}
		// The rounded value before this event, compared afterwards to decide whether
		// onProgressChanged fires.
		int old = getProgress();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dragging = true;
			if (getParent() != null) {
				// Stops a scrolling parent from taking over the gesture once the thumb is grabbed.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			// A press jumps the thumb straight to the touched step.
			setProgress(toValue(event.getX()));
			if (listener != null) {
				listener.onStartTrackingTouch(this, getProgress());
			}
			break;
		case MotionEvent.ACTION_MOVE:
			setProgress(toValue(event.getX()));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setProgress(toValue(event.getX()));
			dragging = false;
			break;
		default:
			return true;
		}
		if (listener != null && old != getProgress()) {
			listener.onProgressChanged(this, getProgress());
		}
		// dragging is false only after up or cancel, so the stop callback comes after any change
		// callback from the same event.
		if (listener != null && !dragging) {
			listener.onStopTrackingTouch(this, getProgress());
		}
		invalidate();
		return true;
	}

	public void setMark(Drawable markImg, Drawable markSelectedImg) {
		this.markImg = markImg;
		this.markSelectedImg = markSelectedImg;
	}

	public void setProgressColor(int[] progressColor) {
		this.progressColor = progressColor;
	}

	public void setBottomColor(int[] bottomColor) {
		this.bottomColor = bottomColor;
	}

	public void setMinData(float minData) {
		this.minData = minData;
	}

	public void setMaxData(float maxData) {
		this.maxData = maxData;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTouchable(boolean touchable) {
		this.touchable = touchable;
	}

	public void setShowTag(boolean showTag) {
		this.showTag = showTag;
	}

	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}

	public void setThumbImg(Drawable thumbImg) {
		this.thumbImg = thumbImg;
	}

	public void setTagImg(Drawable tagImg) {
		this.tagImg = tagImg;
	}

	public void setTagWidth(float tagWidth) {
		this.tagWidth = tagWidth;
	}

	public void setTagHeight(float tagHeight) {
		this.tagHeight = tagHeight;
	}

	public void setTagTextSize(int tagTextSize) {
		this.tagTextSize = tagTextSize;
	}

	public void setMarkWidth(int markWidth) {
		this.markWidth = markWidth;
	}

	public void setMarkHeight(int markHeight) {
		this.markHeight = markHeight;
	}

	public void setmProgressHeight(float mProgressHeight) {
		this.mProgressHeight = mProgressHeight;
	}

	public void setmThumbWidth(float mThumbWidth) {
		this.mThumbWidth = mThumbWidth;
	}

	public void setmThumbHeight(float mThumbHeight) {
		this.mThumbHeight = mThumbHeight;
	}

	public void setOnLinearProgressChangeListener(OnLinearProgressChangeListener listener) {
		this.listener = listener;
	}
}
