/*
 * Wraps a CircleBar custom view and drives it from string attributes. The appearance strings sit
 * in fields and are parsed and pushed into the bar only in show(), which ends with a single
 * refreshView(). setValue, setBkImg, setBkRGBColor and setShowProgress act on the live bar at once
 * and redraw it. A background beginning with "#" is treated as a colour string; any other text is
 * loaded as an image through loadImg.
 */
package com.garrevan.lib.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.garrevan.lib.widget.custom.CircleBar;

public class CircleBarView extends BaseView {
    /**
     * These attributes are kept as raw text and parsed only in show(); numeric ones go through
     * Float.parseFloat or Integer.parseInt there, so non-numeric text throws at that point.
     */
    private String offColor;
    private String onColor;
    private String perAngle;
    private String startAngle;
    private String sweepAngle;
    private String perWidth;
    private String outArcWidth;
    private String outArcColor;
    private String margin;
    private String progressWidth;
    private String showProgress;

    public CircleBarView(Context context) {
        super(context);
        view = new CircleBar(context);
        view.setId(id_2);
    }

    @Override
    public void setValue(String value, boolean isGet) {
        super.setValue(value, isGet);
        // An empty value leaves the bar's current data as it is; otherwise the text is parsed as a
        // float, set as the current data and the bar is redrawn.
        if (!TextUtils.isEmpty(value)) {
            CircleBar circleBar = (CircleBar) view;
            circleBar.setCurrData(Float.parseFloat(value));
            circleBar.refreshView();
        }
    }

    @Override
    public void setBkImg(String url, boolean isBind) {
        // Only unbound values are stored in bkImg, so show() can apply them again later; a bound
        // value is applied to the bar but not stored.
        if (!isBind) {
            bkImg = url;
        }
        if (!TextUtils.isEmpty(url)) {
            CircleBar circleBar = (CircleBar) view;
            // A leading "#" means the whole string is a colour handed to the bar; any other text
            // is loaded as an image.
            if (url.startsWith("#")) {
                circleBar.setmBackColor(url);
                circleBar.setShowBackground(true);
            } else {
                Drawable img = loadImg(url);
                circleBar.setDrawable(img);
                // The drawable is set even when loading returns null, but the background flag is
                // only switched on for a loaded image and is never switched off here.
                if (img != null) {
                    circleBar.setShowBackground(true);
                }
            }
            circleBar.refreshView();
        }
    }

    @Override
    public void setBkRGBColor(int r, int g, int b) {
        CircleBar circleBar = (CircleBar) view;
        circleBar.setBkRGBColor(r, g, b);
        circleBar.refreshView();
    }

    public void setShowProgress(String showProgress, boolean isBind) {
        if (!isBind) {
            this.showProgress = showProgress;
        }
        if (!TextUtils.isEmpty(showProgress)) {
            // Only the exact strings "true" and "false" change the flag; any other non-empty text
            // just triggers a redraw.
            if ("true".equals(showProgress)) {
                ((CircleBar) view).setShowProgress(true);
            } else if ("false".equals(showProgress)) {
                ((CircleBar) view).setShowProgress(false);
            }
            ((CircleBar) view).refreshView();
        }
    }

    @Override
    public void show() {
        // bkImg is hidden while the base show() runs and restored straight after, so the base pass
        // sees no background and the background is applied to the CircleBar below instead.
        String tmpBkImg = bkImg;
        bkImg = null;
        super.show();
        bkImg = tmpBkImg;
        CircleBar circleBar = (CircleBar) view;
        if (!TextUtils.isEmpty(bkImg)) {
            if (bkImg.startsWith("#")) {
                circleBar.setmBackColor(bkImg);
                circleBar.setShowBackground(true);
            } else {
                Drawable img = loadImg(bkImg);
                if (img != null) {
                    circleBar.setDrawable(img);
                    circleBar.setShowBackground(true);
                }
            }
        }
        if (!TextUtils.isEmpty(margin)) {
            circleBar.setmMargin(Float.parseFloat(margin));
        }
        if (!TextUtils.isEmpty(progressWidth)) {
            circleBar.setmProgressWidth(Float.parseFloat(progressWidth));
        }
        if (!TextUtils.isEmpty(onColor)) {
            circleBar.setmOnColor(onColor);
        }
        if (!TextUtils.isEmpty(offColor)) {
            circleBar.setmOffColor(offColor);
        }
        if (!TextUtils.isEmpty(perAngle)) {
            circleBar.setmPerAngle(Integer.parseInt(perAngle));
        }
        // max, min and value are fields of the base class, not of this view.
        if (!TextUtils.isEmpty(max)) {
            circleBar.setmMax(Float.parseFloat(max));
        }
        if (!TextUtils.isEmpty(min)) {
            circleBar.setmMin(Float.parseFloat(min));
        }
        if (!TextUtils.isEmpty(value)) {
            circleBar.setCurrData(Float.parseFloat(value));
        }
        if (!TextUtils.isEmpty(startAngle)) {
            circleBar.setmStartAngle(Integer.parseInt(startAngle));
        }
        if (!TextUtils.isEmpty(sweepAngle)) {
            circleBar.setmSweepAngle(Integer.parseInt(sweepAngle));
        }
        if (!TextUtils.isEmpty(perWidth)) {
            circleBar.setmPerWidth(Float.parseFloat(perWidth));
        }
        if (!TextUtils.isEmpty(outArcWidth)) {
            circleBar.setmOutArcWidth(Float.parseFloat(outArcWidth));
        }
        if (!TextUtils.isEmpty(outArcColor)) {
            circleBar.setmOutArcColor(outArcColor);
        }
        // Boolean.parseBoolean yields true only for a case-insensitive "true", so here "TRUE"
        // turns progress on while setShowProgress ignores that text.
        if (!TextUtils.isEmpty(showProgress)) {
            circleBar.setShowProgress(Boolean.parseBoolean(showProgress));
        }
        // One redraw after every setter has run, so the bar is drawn once with the whole
        // configuration.
        circleBar.refreshView();
    }
}
