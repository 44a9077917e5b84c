/*
 * Connects a ColorLightCircle colour picker to a brightness percentage. show() sizes the circle
 * and registers this view as its colour listener; colorChanged stores the picked colour and
 * setValue stores a brightness from 0 to 100. Each of the two then recomputes colorValue, which is
 * the picked hue and saturation combined with that brightness.
 */
package com.garrevan.lib.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.garrevan.lib.widget.custom.ColorLightCircle;

public class ColorLightView extends BaseView implements ColorLightCircle.OnColorChangedListener {
    private String circleWidth;

    private String radius;
    private String pointerRadius;
    /**
     * Brightness in percent, from 0 to MAX_PROGRESS; starts at full brightness.
     */
    private int progress = MAX_PROGRESS;
    private int colorValue= 0xFFFFFF;
    /**
     * -1 masked to its RGB bits is 0xFFFFFF, so white is used until the circle reports a colour.
     */
    private int color = -1;
    private static final int MAX_PROGRESS =100;
    public ColorLightView(Context context) {
        super(context);
        view = new ColorLightCircle(context);
        view.setId(id_2);
    }

    @Override
    public void setValue(String value, boolean isGet) {
        super.setValue(value, isGet);
        // Values outside 0..100 are ignored; non-numeric text makes Integer.parseInt throw
        // NumberFormatException.
        if (!TextUtils.isEmpty(value)&&Integer.parseInt(value)>=0&&Integer.parseInt(value)<=MAX_PROGRESS) {
            progress = Integer.parseInt(value);
            sendColor();
        }
    }


    @Override
    public void show() {
        super.show();
        ColorLightCircle colorLight = (ColorLightCircle) view;
        // The listener is registered on every show, so colour changes reach colorChanged only
        // after show() has run.
        colorLight.setmListener(this);
        if (!TextUtils.isEmpty(radius)) {
            colorLight.setmRadius(Float.parseFloat(radius));
        }
        if (!TextUtils.isEmpty(circleWidth)) {
            colorLight.setmCircleWidth(Integer.parseInt(circleWidth));
        }
        if (!TextUtils.isEmpty(pointerRadius)) {
            colorLight.setmThumbRadius(Float.parseFloat(pointerRadius));
        }
        colorLight.refreshView();
    }

    @Override
    public void colorChanged(int color) {
        this.color = color;
        sendColor();
    }

    @Override
    public void colorDone(int color) {
    }
    
    /**
     * Keeps the hue and saturation of the picked colour and replaces its HSV value with progress /
     * 100. For example, progress 100 keeps V at 1.0, and progress 50 sets V to 0.5, about half
     * brightness. The alpha byte is masked off before the conversion.
     */
    private void sendColor(){
        int realColor = color&0x00FFFFFF;
        float[] tmphsv=new float[]{0,0,1.0f};
        Color.colorToHSV(realColor, tmphsv);
        tmphsv[2]=(float)progress/(float)MAX_PROGRESS;
        colorValue = Color.HSVToColor(tmphsv);
        Log.i("ccj","----colorValue & 0x00FFFFFF----:"+(colorValue & 0x00FFFFFF));
    }
}
