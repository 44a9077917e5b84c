/*
 * Shows a draggable floating menu: a LinearLayout container is added to the WindowManager as a
 * system alert overlay at the position set by setInitPos, and menu item views are added to that
 * container. showMenu hands the container the same WindowManager.LayoutParams it was added with,
 * because the container's touch interception reads and edits them to move the window. showMenu
 * must therefore run before the container sees any touch, and removeMenu detaches the window and
 * clears its items.
 */
package com.garrevan.lib.widget.custom;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class FloatingMenuView extends View
{
    private WindowManager mWindowManager;
    long                  operDur;

    private MenuContainer mCtrlView;
    private int orientation = LinearLayout.VERTICAL;
    private int initX = 0,initY = 0;

    public FloatingMenuView(Context context)
    {
        super(context);

        // "window" is the value of Context.WINDOW_SERVICE.
        mWindowManager = (WindowManager) context.getSystemService("window");
        mCtrlView = new MenuContainer(context, mWindowManager);
        mCtrlView.setOrientation(orientation);
    }

    public void showMenu()
    {
        WindowManager.LayoutParams lp = showCtrlView(mWindowManager);
        mCtrlView.setLayoutParams(lp);
        Log.i("qwe","show.....");
    }
    
    public void removeMenu(){
        mWindowManager.removeView(mCtrlView);
        mCtrlView.removeAllViews();
    }

    private WindowManager.LayoutParams showCtrlView(WindowManager wm)
    {

        mCtrlView.setBackgroundColor(0x00000000);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // A system alert window needs the overlay permission. Not focusable keeps key input in the
        // window below, and not touch-modal lets touches outside the menu reach other windows.
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // Top-left gravity makes x and y plain offsets from the screen's top-left corner.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = initX;
        params.y = initY;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // A translucent format together with the fully transparent background shows only the menu
        // items.
        params.format = PixelFormat.TRANSLUCENT;
        wm.addView(mCtrlView, params);
        return params;
    }
    
    /**
     * Synchronizes on this FloatingMenuView, not on the container.
     */
    public synchronized void addMenuItem(View view){
        mCtrlView.addView(view);
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        mCtrlView.setOrientation(orientation);
    }

    private class MenuContainer extends LinearLayout
    {
        private WindowManager.LayoutParams mLayoutParams;
        private WindowManager              mWindowManager;

        float                              mLastX, mLastY;
        /**
         * 0 means no move has happened since the last release, so the next event records the
         * window position where a gesture starts.
         */
        int                                mRecordFlag = 0;

        int                                mOldOffsetX, mOldOffsetY;
        private static final long          MAX_MILLI_TREAT_AS_CLICK = 100;
        long                               mTouchDur;

        public MenuContainer(Context context, WindowManager wm)
        {
            super(context);
            mWindowManager = wm;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event)
        {
            int action = event.getAction();
            float x = event.getX();
            float y = event.getY();

            if (0 == mRecordFlag)
            {
                mOldOffsetX = this.mLayoutParams.x;
                mOldOffsetY = this.mLayoutParams.y;
            }

            if (action == MotionEvent.ACTION_DOWN)
            {
                mLastX = x;
                mLastY = y;
                mTouchDur = System.currentTimeMillis();
            }
            else if (action == MotionEvent.ACTION_MOVE)
            {
                // Adds the pointer's offset from the down point, in the container's own
                // coordinates, to the window position and applies it at once.
                mLayoutParams.x += (int) (x - mLastX);
                mLayoutParams.y += (int) (y - mLastY);
                mRecordFlag = 1;
                mWindowManager.updateViewLayout(mCtrlView, mLayoutParams);
            }
            else if (action == MotionEvent.ACTION_UP)
            {

                // Turns the stored down timestamp into the elapsed time of the touch.
                mTouchDur = System.currentTimeMillis() - mTouchDur;
                int newOffsetX = this.mLayoutParams.x;
                int newOffsetY = this.mLayoutParams.y;

                // a long touch that moved the menu is consumed as a drag, not a click
                if (mTouchDur >= MAX_MILLI_TREAT_AS_CLICK
                        && (mOldOffsetX != newOffsetX || mOldOffsetY != newOffsetY))
                {
                    // Returning true sends a cancel to the touched child, so a drag held 250 ms
                    // does not click an item, while a 50 ms tap passes through.
                    mRecordFlag = 0;
                    return true;
                }
                else
                {
                    mRecordFlag = 0;
                    return false;
                }
            }
            return false;
        }

        public void setLayoutParams(WindowManager.LayoutParams lp)
        {
            mLayoutParams = lp;
        }
    }
    
    /**
     * Affects only the next showMenu call; a menu already shown is not moved.
     */
    public void setInitPos(int x,int y){
        this.initX = x;
        this.initY = y;
    }
}
