/*
 * Shows a millisecond timestamp as date text in a MyTextView. Text or value strings are parsed as
 * epoch milliseconds and formatted with the format pattern, which may be an I18nManager key
 * starting with "@". When custom is "true", the pattern is chosen by how recent the timestamp is:
 * time only for today, a yesterday label, weekday for the current week, month and day for the
 * current year, the full date otherwise. show() also applies size, colour, bold style, an asset
 * font and gravity keywords.
 */
package com.garrevan.lib.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.garrevan.lib.R;
import com.garrevan.lib.service.I18nManager;
import com.garrevan.lib.util.ParserUtil;
import com.garrevan.lib.widget.custom.MyTextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateTextView extends BaseView {

    /**
     * Pattern for SimpleDateFormat; a value beginning with "@" is looked up through I18nManager on
     * each format.
     */
    private String format = "yyyy-MM-dd";
    private String fontFace;
    /**
     * Only "true", case-insensitive, switches to the relative formats below.
     */
    private String custom = "false";

    public DateTextView(Context context) {
        super(context);
        view = new MyTextView(context, null);
        view.setId(id_2);
    }

    @Override
    public View updateView(View oldView) {
        // Supplies a fresh MyTextView when there is no old view, then leaves the rest to the base
        // class.
        if (oldView == null) {
            oldView = new MyTextView(context, null);
        }
        return super.updateView(oldView);
    }

    @Override
    public void setText(String text, boolean isBind) {
        super.setText(text, isBind);
        ((TextView) view).setText(getTimeString(text));
    }

    @Override
    public void setValue(String value, boolean isGet) {
        super.setValue(value, isGet);
        if (!TextUtils.isEmpty(value)) {
            ((TextView) view).setText(getTimeString(value));
        }
    }

    @Override
    public void show() {
        super.show();
        TextView textView = (TextView) view;
        if (text != null) {
            // The text goes through ParserUtil.calcExpress first, and its result must be a
            // millisecond count.
            textView.setText(getTimeString(ParserUtil.calcExpress(xmlContainer, text, 0, null)));
        }
        // -100000 means no size was given; the size is applied in pixels.
        if (size != -100000) {
            textView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, size);
        }
        if (color != null) {
            textView.setTextColor(Color.parseColor(color));
        }
        if (style != null) {
            TextPaint tp = textView.getPaint();
            // Only the exact style "bold" is recognised, and it uses fake bold on the paint.
            if (style.equals("bold")) {
                tp.setFakeBoldText(true);
            }
        }
        if (fontFace != null) {
            // Loads the font file from the assets folder "fonts" each time show() runs.
            Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFace);
            textView.setTypeface(tf);
        }
        if (gravity != null) {
            // Matching is by substring; "hcenter" and "vcenter" centre on one axis only.
            int tmp = 0;
            // "hcenter" and "vcenter" are removed before looking for a bare "center", so
            // "hcenter|bottom" gives CENTER_HORIZONTAL | BOTTOM while "center" gives CENTER. When
            // no keyword matches, gravity 0 is set.
            if (gravity.replace("hcenter", "").replace("vcenter", "").contains("center")) {
                tmp = tmp | Gravity.CENTER;
            }
            if (gravity.contains("hcenter")) {
                tmp = tmp | Gravity.CENTER_HORIZONTAL;
            }
            if (gravity.contains("vcenter")) {
                tmp = tmp | Gravity.CENTER_VERTICAL;
            }
            if (gravity.contains("bottom")) {
                tmp = tmp | Gravity.BOTTOM;
            }
            if (gravity.contains("top")) {
                tmp = tmp | Gravity.TOP;
            }
            if (gravity.contains("left")) {
                tmp = tmp | Gravity.LEFT;
            }
            if (gravity.contains("right")) {
                tmp = tmp | Gravity.RIGHT;
            }
            textView.setGravity(tmp);
        }
    }

    /**
     * Turns a millisecond string into display text; an empty string gives "". The "@" key in
     * format is resolved even when the custom branch then ignores it.
     */
    @SuppressLint("SimpleDateFormat")
    private String getTimeString(String value) {
        String timeStr;
        if (TextUtils.isEmpty(value)) {
            timeStr = "";
        } else {
            // Text that is not a long makes Long.parseLong throw NumberFormatException.
            long millisecond = Long.parseLong(value);
            Calendar calendar = Calendar.getInstance(Locale.CHINA);
            calendar.setTimeInMillis(millisecond);
            calendar.setFirstDayOfWeek(Calendar.SUNDAY);
            String tmp;
            if (format.startsWith("@")) {
                tmp = I18nManager.getString(xmlContainer.getDeviceId(), format);
            } else {
                tmp = format;
            }
            // 是否自定义
            if (Boolean.parseBoolean(custom)) {

                // The current time is the reference for every relative check below.
                Calendar curCalendar = Calendar.getInstance(Locale.CHINA);
                curCalendar.setFirstDayOfWeek(Calendar.SUNDAY);

                // day: 时:分
                if (isSameDay(calendar, curCalendar)) {
                    // The checks run from narrowest to widest and the first match wins, so a
                    // timestamp from yesterday in the same week still gets the yesterday label.
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    timeStr = sdf.format(calendar.getTime());

                } else if (isYeaterday(calendar, curCalendar)) { // week:昨
                														// 时:分

                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    // The yesterday label comes from string resources and is placed directly
                    // before the time.
                    timeStr = context.getString(R.string.yesterday) + sdf.format(calendar.getTime());

                } else if (isSameWeek(calendar, curCalendar)) {// week:星期 时：分
                    // "E" adds the short weekday name before the time.
                    SimpleDateFormat sdf = new SimpleDateFormat("E HH:mm");
                    timeStr = sdf.format(calendar.getTime());

                } else if (isSameYear(calendar, curCalendar)) {// year:月－日
																// 时：分
                    SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
                    timeStr = sdf.format(calendar.getTime());
                } else {
                    // 年－月－日 时: 分
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    timeStr = sdf.format(calendar.getTime());
                }
            } else {
                // An invalid custom pattern makes the SimpleDateFormat constructor throw
                // IllegalArgumentException.
                SimpleDateFormat sdf = new SimpleDateFormat(tmp);
                timeStr = sdf.format(calendar.getTime());
            }
        }
        return timeStr;
    }

    /** 判断两个日期是否在同一天 **/
    private boolean isSameDay(Calendar calendar, Calendar tempCal) {
        // Compares calendar fields, not elapsed time, so 23:59 and 00:01 of the next day count as
        // different days although two minutes apart.
        return calendar.get(Calendar.ERA) == tempCal.get(Calendar.ERA) && calendar.get(Calendar.YEAR) == tempCal.get(Calendar.YEAR)
                && calendar.get(Calendar.DAY_OF_YEAR) == tempCal.get(Calendar.DAY_OF_YEAR);
    }

    /** 判断日期是否为前一天 **/
    private boolean isYeaterday(Calendar calendar, Calendar currentDay) {
        Calendar yeaterday = Calendar.getInstance();
        // add(Calendar.DATE, -1) rolls over month and year, so on the first day of a year this
        // gives the last day of the year before.
        yeaterday.setTime(currentDay.getTime());
        yeaterday.add(Calendar.DATE, -1);
        return calendar.get(Calendar.ERA) == yeaterday.get(Calendar.ERA) && calendar.get(Calendar.YEAR) == yeaterday.get(Calendar.YEAR)
                && calendar.get(Calendar.DAY_OF_YEAR) == yeaterday.get(Calendar.DAY_OF_YEAR);
    }

    @SuppressLint("SimpleDateFormat")
    public boolean isSameWeek(Calendar calendar, Calendar tempCal) {
        // Formats year plus week number; the calendar below makes weeks start on Monday, so a
        // Sunday and the following Monday fall in different weeks.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyww");
        // 注意，必须设置calendar的一个星期的第一天，
        // 中国应该是Monday,默认是sunday
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        sdf.setCalendar(cal);
        // Both dates need the same year-and-week text and must also be under 7 × 24 × 60 × 60 ×
        // 1000 = 604800000 ms apart.
        return sdf.format(calendar.getTime()).equals(sdf.format(tempCal.getTime()))
                && Math.abs(calendar.getTimeInMillis() - tempCal.getTimeInMillis()) < 7L * 24 * 60 * 60 * 1000;
    }

    /** 判断两个日期是否在同一年 **/
    private boolean isSameYear(Calendar calendar, Calendar currentDay) {
        // True when era and year match, whatever the month and day.
        return calendar.get(Calendar.ERA) == currentDay.get(Calendar.ERA) && calendar.get(Calendar.YEAR) == currentDay.get(Calendar.YEAR);
    }
}
