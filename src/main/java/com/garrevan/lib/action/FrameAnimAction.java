/*
 * Plays a frame animation on an ImageView. Image names separated by spaces are loaded from the
 * device's image cache and handed to the view along with the frame duration and the loop flag.
 */
package com.garrevan.lib.action;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.garrevan.lib.service.XmlContainer;
import com.garrevan.lib.util.FileUtil;
import com.garrevan.lib.widget.BaseView;
import com.garrevan.lib.widget.ImageView;

/**
 * 帧动画
 */
public class FrameAnimAction extends BaseAction {
    private static final String TAG = ChangeAction.class.getSimpleName();

    /**
     * 目标
     */
    private String target = null;

    protected BaseView targetView = null;

    /**
     * 动画图片数组，图片名字，例如abc1.png bcd.png
     */
    private String animImgArray;

    /**
     * 动画是否不停播放，默认false
     */
    private String loop = "false";

    /**
     * 每帧间的时间间隔，默认100ms
     */
    private String duration = "100";

    @Override
    public boolean perform(XmlContainer xmlContainer, Context context, Object... objs) {
        if (target == null) {
            return false;
        }
        
        // The view found on the first perform is kept and reused afterwards.
        if (targetView == null) {
            targetView = xmlContainer.getView(target);
        }

        if (targetView == null) {
            return false;
        }

        if (animImgArray == null) {
            Log.e(TAG, "frame image not set...");
            return false;
        }

        // The list is split on single spaces, so "a.png b.png" gives two frames and a double space
        // gives an empty name.
        String[] imgArray = animImgArray.split(" ");
        Drawable[] drawables = new Drawable[imgArray.length];

        for (int i = 0; i < imgArray.length; ++i) {
            Drawable drawable = null;
            drawable = FileUtil.loadImgFromCache(xmlContainer.getDeviceId(), imgArray[i]);

            drawables[i] = drawable;
        }

        // duration must be integer text in milliseconds, or parseInt throws; loop is true only for
        // text equal to "true", case ignored. Any other view type is logged and still reports
        // success.
        if (targetView instanceof ImageView) {
            ((ImageView) targetView).startFrameAnim(Integer.parseInt(duration), Boolean.parseBoolean(loop), drawables);
        } else {
            Log.e(TAG, "Wrong target type. must be an ImageView");
        }

        return true;
    }
}
