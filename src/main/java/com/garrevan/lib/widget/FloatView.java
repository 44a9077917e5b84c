/*
 * Makes an image that sits directly in a window through WindowManager, can be dragged around the
 * screen and still reports taps. Each touch converts raw screen coordinates to coordinates below
 * the status bar. ACTION_DOWN records where the finger is inside the view and where the drag
 * started. ACTION_MOVE and ACTION_UP move the window by rewriting the layout params shared through
 * the application. ACTION_UP counts as a click when the finger moved less than 5 pixels on each
 * axis, and the vertical position is kept between topY and bottomY.
 */
package com.garrevan.lib.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.util.Util;

//浮动窗口
public class FloatView extends android.widget.ImageView {

    private float mTouchX; //触屏点击位置X
    private float mTouchY; //触屏点击位置Y

    private float x; //屏幕位置X
    private float y; //屏幕位置Y

    private float mStartX;
    private float mStartY;

    private WindowManager windowManager;
    private WindowManager.LayoutParams windowManagerParams;
    private View.OnClickListener mClickListener;

    private int topY;//可视范围最上方
    private int bottomY;//可视范围最下方

    public FloatView(Context context) {
        super(context);
        windowManager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // The application context must be a CloudWindowApp; the params object it returns is the
        // one updated on every move.
        windowManagerParams = ((CloudWindowApp)getContext().getApplicationContext()).getWindowParams();
        // Defaults to the full window height; setBottomY can override it.
        bottomY = Util.getWindowHeight(windowManager);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Rect frame = new Rect();
        getWindowVisibleDisplayFrame(frame);
        // The top of the visible frame is used as the status bar height, so y is measured from
        // below the bar.
        int statusBarHeight = frame.top;
        x = event.getRawX();
        y = event.getRawY() - statusBarHeight;

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mTouchX = event.getX();
            mTouchY = event.getY();
            mStartX = x;
            mStartY = y;
            break;
        case MotionEvent.ACTION_MOVE:
            updateViewPosition(statusBarHeight);
            break;
        case MotionEvent.ACTION_UP:
            updateViewPosition(statusBarHeight);
            // Clears the grab offset once the finger lifts.
            mTouchX = mTouchY = 0;
            // Example: a touch that goes down at (100,200) and lifts at (103,198) is a click;
            // moving 5 pixels or more on either axis is only a drag.
            if (Math.abs(x - mStartX) < 5 && Math.abs(y - mStartY) < 5 && mClickListener != null) {
                mClickListener.onClick(this);
            }
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * Description：绑定onClick事件
     * @param l View.OnClickListener
     */
    @Override
	public void setOnClickListener(View.OnClickListener l) {
        // The listener is kept here and called from onTouchEvent, because onTouchEvent always
        // consumes the event and the platform click handling never runs.
        mClickListener = l;
    }

    public void setTopY(int top) {
        this.topY = top;
    }

    public void setBottomY(int bottom) {
        this.bottomY = bottom;
    }

    /**
     * Description：移动窗口
     * @param statusBarHeight int 状态栏高度
     */
    private void updateViewPosition(int statusBarHeight) {
        // Subtracts the grab offset so the grabbed point stays under the finger: raw x 300 with
        // touch x 20 puts the window at x 280.
        windowManagerParams.x = (int) (x - mTouchX);
        int viewY = (int) (y - mTouchY);
        //顶部
        if (viewY < topY) {
            viewY = topY;
        }
        //底部
        else if (viewY > bottomY - getHeight() - statusBarHeight) {
            viewY = bottomY - getHeight() - statusBarHeight;
        }
        windowManagerParams.y = viewY;
        windowManager.updateViewLayout(this, windowManagerParams);
    }

}
