/*
 * Shows the time left until a wall-clock deadline as HH:MM:SS, refreshed by a Runnable that
 * reposts itself on a Handler at each whole second of uptime. The Handler and Runnable are only
 * built in onAttachedToWindow, so start must come after the view is attached, with the deadline
 * and listener set beforehand. When the deadline is reached, the listener fires once and the
 * ticking ends. A settings observer keeps mFormat in line with the system's 12/24-hour choice.
 */
package com.garrevan.lib.widget.custom;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Calendar;

/**
 * 倒计时显示时钟
 */
public class CountDownDigitalClock extends TextView {

    Calendar mCalendar;
    String mFormat;
    private FormatChangeObserver mFormatChangeObserver;

    private Runnable mTicker;

    private Handler mHandler;

    /**
     * Checked at the top of every tick; detaching sets it so the next posted tick ends the loop.
     */
    private boolean mTickerStopped = false;
    
    /**
     * Milliseconds on the System.currentTimeMillis clock, which each tick compares against.
     */
    private long mDeadtime;
    
    private DeadtimeListener mDeadtimeLister;

    public CountDownDigitalClock(Context context) {
        super(context);
        initClock(context);
    }

    public CountDownDigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClock(context);
    }

    private void initClock(Context context) {
        if (mCalendar == null) {
            mCalendar = Calendar.getInstance();
        }
        mFormatChangeObserver = new FormatChangeObserver();

        setFormat();
    }

    @Override
    protected void onAttachedToWindow() {
        mTickerStopped = false;
        super.onAttachedToWindow();
        getContext().getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true, mFormatChangeObserver);
        // A Handler built here binds to the looper of the thread attaching the view, so ticks run
        // on that thread.
        mHandler = new Handler();

        /**
         * requests a tick on the next hard-second boundary
         */
        mTicker = new Runnable() {
            public void run() {
                if (mTickerStopped) return;
                long currentTime = System.currentTimeMillis();
                // At or past the deadline, the listener is called and no further tick is posted,
                // so a listener must be set by then.
                if (currentTime >= mDeadtime) {
                    mDeadtimeLister.onTimeEnd();
                    return;
                }
                long timeDistance = mDeadtime - currentTime;
                if (timeDistance > 0) {
                    int deadHour = getDeadHour(timeDistance);
                    int deadMinute = getDeadMinute(timeDistance);
                    // Whole seconds within the minute, e.g. 3,723,500 ms gives 01:02:03.
                    int deadSeconds = getDeadSeconds(timeDistance);
                    // Each field is zero-padded to two digits, e.g. 7 becomes "07".
                    String deadHourStr = deadHour < 10 ? "0" + deadHour : ""
                            + deadHour;
                    String deadMinuteStr = deadMinute < 10 ? "0" + deadMinute
                            : "" + deadMinute;
                    String deadSecondsStr = deadSeconds < 10 ? "0" + deadSeconds : ""
                            + deadSeconds;
                    String deadTimeStr = deadHourStr + ":" + deadMinuteStr
                            + ":" + deadSecondsStr;
                    setText(deadTimeStr);
                    invalidate();

                    long now = SystemClock.uptimeMillis();
                    // Aligns the next tick to the next whole second, e.g. an uptime of 12,345 ms
                    // gives 13,000, and exactly 13,000 gives 14,000.
                    long next = now + (1000 - now % 1000);
                    mHandler.postAtTime(mTicker, next);
                }
            }
        };
    }

    /**
     * Runs the first tick synchronously on the caller's thread; mTicker is null until the view has
     * been attached.
     */
    public void start() {
        mTicker.run();
    }

    // 天不做处理，这里只精确到小时
    private int getDeadHour(long timeDistance) {
        // Only the remainder within one day counts, e.g. 90,000,000 ms (25 hours) leaves 3,600,000
        // ms and shows 1 hour.
        int deadDay = (int) (timeDistance % (24 * 60 * 60 * 1000L));
        return deadDay / (60 * 60 * 1000);
    }

    private int getDeadMinute(long timeDistance) {
        int deadDay = (int) (timeDistance % (24 * 60 * 60 * 1000L));
        // Minutes come from the remainder within the hour, e.g. 3,723,500 ms leaves 123,500 ms and
        // gives 2.
        int deadHour = deadDay % (60 * 60 * 1000);
        return deadHour / (60 * 1000);
    }

    private int getDeadSeconds(long timeDistance) {
        int deadDay = (int) (timeDistance % (24 * 60 * 60 * 1000L));
        int deadHour = deadDay % (60 * 60 * 1000);
        int deadMinute = deadHour % (60 * 1000);
        return deadMinute / 1000;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the loop and unregisters the observer that attach registered, keeping the two
        // balanced across repeated attaches.
        mTickerStopped = true;
        getContext().getContentResolver().unregisterContentObserver(mFormatChangeObserver);
    }

    /**
     * Pulls 12/24 mode from system settings
     */
    private boolean get24HourMode() {
        return DateFormat.is24HourFormat(getContext());
    }

    private void setFormat() {
        if (get24HourMode()) {
            mFormat = FORMAT_24_HOUR;
        } else {
            mFormat = FORMAT_12_HOUR;
        }
    }

    /**
     * Registered for all system settings and their descendants, and reruns setFormat on any change
     * there.
     */
    private class FormatChangeObserver extends ContentObserver {

        public FormatChangeObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            setFormat();
        }
    }


    public void setDeadtime(long deadtime) {
        mDeadtime = deadtime;
    }

    public void setDeadtimeListener(DeadtimeListener deadtimeLister) {
        this.mDeadtimeLister = deadtimeLister;
    }

    public interface DeadtimeListener {
        void onTimeEnd();
    }


    private static final String FORMAT_12_HOUR = "h:mm aa";
    private static final String FORMAT_24_HOUR = "k:mm";
}
