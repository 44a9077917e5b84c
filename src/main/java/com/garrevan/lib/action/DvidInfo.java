/*
 * Holds one device data point's id, latest value, level and target, filled by setAttribute from
 * tag attributes. It runs its condition when updateValue changes the value. Levels 3 to 7 send the
 * condition through the notify path together with this info; other levels run it directly.
 */
package com.garrevan.lib.action;

import com.garrevan.lib.service.XmlContainer;
import com.garrevan.lib.util.ActionUtil;
import com.garrevan.lib.util.Log;

import java.lang.reflect.Field;

/**
 * dvid信息, 值更新时执行对应的条件动作
 */
public class DvidInfo {
    private static final String TAG = DvidInfo.class.getSimpleName();

    private XmlContainer container;
    /**
     * dvid字符串
     */
    private String id;
    private String value;
    private String level = "0";
    private String target;

    Condition condition = null;

    public DvidInfo() {
    }

    public DvidInfo(String dvid, String val) {
        this.id = dvid;
        this.value = val;
    }

    /**
     * Only this class's own declared fields are searched, and only String fields accept the value;
     * unknown names are logged.
     */
    public void setAttribute(String name, String value) {
        try {
            Field field = this.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(this, value);
        } catch (Exception e) {
            Log.e(TAG, name + " 没有找到对应的字段信息。");
        }
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    public XmlContainer getXmlContainer() {
        return this.container;
    }

    public void setXmlContainer(XmlContainer container) {
        this.container = container;
    }

    public String getLevel() {
        return this.level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getDvid() {
        return id;
    }

    public String getValue() {
        return value;
    }

    /**
     * Unlike setValue, this triggers refresh, so the condition runs on every update even when the
     * value is the same.
     */
    public void updateValue(String value) {
        this.value = value;
        refresh();
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTarget() {
        return target;
    }

    /**
     * 刷新当前的dvid所有呈现的view信息
     */
    private boolean refresh() {
        // Levels are compared as exact strings, so "03" or " 3" take the direct path.
        if ("3".equals(level) || "4".equals(level) || "5".equals(level) || "6".equals(level) || "7".equals(level)) {
            // 通知类型的级别
            ActionUtil.performNotifyAction(container, this, condition);
        }
        else {
            // 直接执行<if>动作
            ActionUtil.performAction(container, condition);
        }

        return true;
    }
}
