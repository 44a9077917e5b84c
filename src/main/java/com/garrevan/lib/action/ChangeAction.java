/*
 * Changes a view named in the action's target, or pushes a new value to a device data point when
 * the target is numeric text. perform looks the view up once and keeps it, then applies each
 * attribute that was set, in a fixed order: enable and visibility, range limits, value and text,
 * widget-specific options, colour, size, style, images, background colour and position. Numeric
 * attributes go through getRealValue, so they can hold JSON fields and expressions; a null result
 * stops the action with false. The tmp flag is passed to most setters so a change can be made
 * without recording state.
 */
package com.garrevan.lib.action;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.Log;

import com.garrevan.lib.message.PostMessage;
import com.garrevan.lib.service.XmlContainer;
import com.garrevan.lib.util.FileUtil;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.widget.BaseView;
import com.garrevan.lib.widget.CircleBarView;
import com.garrevan.lib.widget.CommonDialogView;
import com.garrevan.lib.widget.NumberView;
import com.garrevan.lib.widget.SeekbarView;
import com.garrevan.lib.widget.TimeTextView;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 改变类型动作
 */
public class ChangeAction extends BaseAction {

    private static final String TAG = ChangeAction.class.getSimpleName();

    /**
     * 是否可点击
     */
    private String enable = null;

    /**
     * 是否可见
     */
    private String visiable = null;

    /**
     * 改变文字
     */
    private String text = null;

    /**
     * 保留到小数位数
     */
    protected String decimal = "0";

    /**
     * 舍入方式
     */
    protected String round = "down";

    /**
     * 文字前缀
     */
    private String prefix;

    /**
     * 文字后缀
     */
    private String suffix;

    /**
     * 图片
     */
    private String img = null;

    /**
     * 背景图片
     */
    private String bkImg = null;

    /**
     * 背景rgb颜色, 以空格分隔, 如2 2 2
     */
    protected String bkRGB = null;

    /**
     * 前景色
     */
    private String color = null;

    /**
     * 字体大小
     */
    private String size = null;

    /**
     * style
     */
    private String style = null;

    /**
     * 最小
     */
    private String min = null;

    /**
     * 最大
     */
    private String max = null;

    /**
     * 步进
     */
    private String step = null;

    /**
     * x坐标
     */
    private String x = null;

    /**
     * y坐标
     */
    private String y = null;

    /**
     * 是否临时修改，不记录现场
     */
    private String tmp = "false";

    /**
     * 非按下图片资源名
     */
    private String upImg = null;

    /**
     * 按下图片资源名
     */
    private String downImg = null;

    /**
     * 滚动条下标
     */
    private String showTag = null;

    /**
     * 滚动条指针
     */
    private String pointer = null;

    protected BaseView targetView = null;

    /**
     * 是否显示进度百分比
     */
    private String showProgress;

    /**
     * 拖动条显示标记
     */
    private String mark;

    /**
     * 拖动条标签
     */
    private String tag;

    /**
     * 目标
     */
    private String target = null;
    private String enableConfirm;

    @Override
    public boolean perform(XmlContainer xmlContainer, Context context, Object... objs) {
        // An empty target or a missing container makes the action fail before any lookup.
        if (TextUtils.isEmpty(target) || xmlContainer == null) {
            return false;
        }

        // dvid类型
        if (Character.isDigit(target.charAt(0))) {
            // A target starting with a digit is tried as a dvid first; if the container knows no
            // such dvid, the target is treated as a view name below.
            DvidInfo dvidInfo = xmlContainer.getDvid(target);
            if (null != dvidInfo) {
                PostMessage postMsg = new PostMessage(xmlContainer.getDeviceId());
                String realValue = getRealValue(xmlContainer, this.value, decimal, round, objs);
                if (realValue == null) {
                    return false;
                }
                // The target is written unquoted as a JSON number and the value is quoted, so
                // target "12" with value "3" gives {"values":[{"dvid":12,"value":"3"}]}; a JSON
                // error is only printed and the action still reports success.
                StringBuilder dataBuilder = new StringBuilder("{\"values\":[{\"dvid\":");
                dataBuilder.append(target).append(",\"value\":\"").append(realValue).append("\"}]}");
                JSONObject dataJsonObj = null;
                try {
                    dataJsonObj = new JSONObject(dataBuilder.toString());
                    postMsg.setFrom(xmlContainer.getDeviceId());
                    postMsg.handle(dataJsonObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return true;
            }
        }

        // The looked-up view is kept in the field, so later performs reuse the first lookup
        // instead of asking the container again.
        if (targetView == null) {
            targetView = xmlContainer.getView(target);
        }

        // 改变目标不在xml文件中
        if (targetView == null) {
            return false;
        }

        // 为true则只修改属性，不记录现场
        boolean bTmpFlag = false;
        // 判断是否临时修改，不记录现场
        if (tmp.equals("true")) {
            bTmpFlag = true;
        }

        if (enable != null) {
            // / <action target="aaa" enable="true"/>
            targetView.setEnable(enable, bTmpFlag);
        }
        if (visiable != null) {
            // / <action target="aaa" visiable="true"/>
            targetView.setVisiable(visiable, bTmpFlag);
        }

        // Each range attribute is evaluated separately; a null evaluation returns false and leaves
        // changes already made, such as enable or visibility, in place.
        if (min != null) {
            String minVal = getRealValue(xmlContainer, min, decimal, round, objs);
            if (minVal == null) {
                return false;
            }
            targetView.setMin(minVal, bTmpFlag);
        }
        if (max != null) {
            String maxVal = getRealValue(xmlContainer, max, decimal, round, objs);
            if (maxVal == null) {
                return false;
            }
            targetView.setMax(maxVal, bTmpFlag);
        }
        if (step != null) {
            String stepVal = getRealValue(xmlContainer, step, decimal, round, objs);
            if (stepVal == null) {
                return false;
            }
            targetView.setStep(stepVal, bTmpFlag);
        }

        if (targetView instanceof NumberView) {
            NumberView lst = (NumberView) targetView;

            // A NumberView is refreshed only when one of the range attributes was given, so its
            // display picks up the new limits.
            if (max != null || min != null || step != null) {
                lst.refresh();
            }
        }

        if (value != null) {
            // The value is evaluated with this action's decimal count and rounding mode; a null
            // result returns false before the text attribute is applied.
            String realVal = getRealValue(xmlContainer, this.value, decimal, round, objs);
            if (realVal == null) {
                return false;
            }
            // 设置值
            targetView.setValue(realVal, bTmpFlag);
        }

        if (text != null) {
            String realText = getRealValue(xmlContainer, this.text, decimal, round, objs);
            if (realText == null) {
                return false;
            }
            // 设置TimeTextView
            if (targetView instanceof TimeTextView) {
                ((TimeTextView) targetView).setPrefix(prefix);
                ((TimeTextView) targetView).setSuffix(suffix);
            }
            // 设置文本
            targetView.setText(realText, bTmpFlag);
        }

        // A refresh follows when mark or tag is set; mark only decides whether that refresh
        // happens.
        if (targetView instanceof SeekbarView) {
            SeekbarView lst = (SeekbarView) targetView;
            if (showTag != null) {
                lst.setShowTag(showTag, bTmpFlag);
            }
            if (pointer != null) {
                lst.setPointer(pointer, bTmpFlag);
            }
            if (tag != null) {
                lst.setTag(tag);
            }

            if (mark != null || tag != null) {
                lst.refresh();
            }
        }

        if (targetView instanceof CircleBarView) {
            CircleBarView view = (CircleBarView) targetView;
            if (showProgress != null) {
                view.setShowProgress(showProgress, bTmpFlag);
            }
        }

        if(targetView instanceof CommonDialogView) {
            CommonDialogView dialog = (CommonDialogView)targetView;
            if(enableConfirm != null) {
                // enableConfirm is read with Boolean.parseBoolean, so any text other than "true"
                // (case ignored) passes false.
                dialog.enableConfirm(Boolean.parseBoolean(enableConfirm));
            }
        }

        // Only colours starting with '#' are applied; a view that belongs to a group changes the
        // group's colour instead of its own.
        if (color != null && color.startsWith("#")) {
            if (targetView.inGroup()) {
                targetView.setGroupColor(color, bTmpFlag);
            }
            else {
                targetView.setColor(color, bTmpFlag);
            }
        }

        if (size != null) {
            targetView.setSize(size, bTmpFlag);
        }
        if (style != null) {
            targetView.setStyle(style, bTmpFlag);
        }
        if (img != null) {
            targetView.setImg(img, bTmpFlag);
        }
        // 允许在一个标签中,使用“,”来隔开,将按下时的图片和非按下的图片一次性得到
        if (bkImg != null) {

            // A comma after the first character splits the value into non-pressed and pressed
            // images, e.g. "up.png,down.png". These are kept in upImg and downImg, so they stay
            // set for later performs. A value that begins with a comma is not split and is set as
            // a single background.
            if (bkImg.indexOf(",") > 0) {
                String[] temp = bkImg.split(",");
                upImg = temp[0];
                downImg = temp[1];

            }
            else {
                if (targetView.inGroup()) {
                    targetView.setGroupBkImg(bkImg, bTmpFlag);
                }
                else {
                    targetView.setBkImg(bkImg, bTmpFlag);
                }
            }
        }

        // Either image may be a '#' colour parsed by Color.parseColor or a file name loaded from
        // the device's image cache.
        if (upImg != null && downImg != null) {
            StateListDrawable stateList = new StateListDrawable();

            Drawable normalDrawable = null;
            Drawable focusDrawable = null;

            if (upImg.startsWith("#")) {
                normalDrawable = new ColorDrawable(Color.parseColor(upImg));
            }
            else {
                normalDrawable = FileUtil.loadImgFromCache(xmlContainer.getDeviceId(), upImg);
            }

            if (downImg.startsWith("#")) {
                focusDrawable = new ColorDrawable(Color.parseColor(downImg));
            }
            else {
                focusDrawable = FileUtil.loadImgFromCache(xmlContainer.getDeviceId(), downImg);
            }

            // The pressed state is added before the empty state set because a StateListDrawable
            // uses the first entry that matches, and an empty set matches every state.
            stateList.addState(new int[] { android.R.attr.state_pressed }, focusDrawable);

            stateList.addState(new int[] {}, normalDrawable); // 非按下的状态

            Util.setBackgroundCompatible(targetView.getView(), stateList);
        }

        // 变色值为三个rgb的颜色值
        if (bkRGB != null) {
            // 拆分颜色值
            String[] rgbArray = bkRGB.split(" ");
            // Malformed RGB text is logged but still returns true, so the attributes applied
            // earlier stand; "2 2 2" splits into three parts, while a double space produces an
            // extra empty part and fails this check.
            if (rgbArray.length != 3) {
                Log.e(TAG, "wrong rgb color set");
                return true;
            }

            // 计算各个rgb值
            String r = getRealValue(xmlContainer, rgbArray[0], decimal, round, objs);
            String g = getRealValue(xmlContainer, rgbArray[1], decimal, round, objs);
            String b = getRealValue(xmlContainer, rgbArray[2], decimal, round, objs);

            if (!Util.isNumeric(r) || !Util.isNumeric(g) || !Util.isNumeric(b)) {
                Log.e(TAG, "wrong rgb color set:" + Arrays.toString(rgbArray));
                return true;
            }

            // Each component is truncated toward zero by the int cast, e.g. "127.9" becomes 127.
            int rv = (int) Double.parseDouble(r);
            int gv = (int) Double.parseDouble(g);
            int bv = (int) Double.parseDouble(b);

            targetView.setBkRGBColor(rv, gv, bv);
        }

        // 设置x,y坐标
        if (x != null) {
            // Coordinates are passed as raw text, with no JSON or expression evaluation and
            // without the tmp flag.
            targetView.setX(x);
        }
        if (y != null) {
            targetView.setY(y);
        }

        return true;
    }
}
