/*
 * onSizeChanged works out the scan frame from the resource percentages and puts the laser at its
 * top. Each onDraw paints the mask around the frame, the laser line and the frame border, then
 * moves the laser down. It also schedules the next redraw of the frame area, so the view keeps
 * animating once it has been drawn.
 */
package com.garrevan.scanlib.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.garrevan.scanlib.R;

/**
 * 取景框：盖在摄像头预览上的半透明遮罩、扫描框和上下移动的激光线。扫描框的位置由
 * integer zxing_camera_left/top/right/bottom 给出，单位是视图宽、高的百分比。
 */
public class ViewfinderView extends View {
	private static final long ANIMATION_DELAY = 30L;
	private static final int LINE = 4;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect frame = new Rect();
	private int laserY;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		Resources res = getResources();
		// Integer percentages of the view size: a view 1000 px wide with a left value of 20 gives
		// frame.left 200.
		frame.set(w * res.getInteger(R.integer.zxing_camera_left) / 100, h * res.getInteger(R.integer.zxing_camera_top) / 100,
				w * res.getInteger(R.integer.zxing_camera_right) / 100, h * res.getInteger(R.integer.zxing_camera_bottom) / 100);
		laserY = frame.top;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Resources res = getResources();
		int w = getWidth(), h = getHeight();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(res.getColor(R.color.viewfinder_mask));
		// Four rectangles, above, left of, right of and below the frame, leave the frame area
		// uncovered.
		canvas.drawRect(0, 0, w, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, w, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, w, h, paint);
		paint.setColor(res.getColor(R.color.viewfinder_laser));
		canvas.drawRect(frame.left + LINE, laserY, frame.right - LINE, laserY + LINE, paint);
		// Moves LINE px per draw and wraps before reaching the border: with a frame spanning
		// 100..120, the line is drawn at 100, 104, 108 and 112, then at 100 again.
		laserY = laserY + 2 * LINE >= frame.bottom ? frame.top : laserY + LINE;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(LINE);
		paint.setColor(res.getColor(R.color.viewfinder_frame));
		canvas.drawRect(frame, paint);
		// 只重绘扫描框，让激光线动起来
		postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
	}
}
