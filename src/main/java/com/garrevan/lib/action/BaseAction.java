/*
 * Base of every action built from an action tag. setAttribute fills fields by reflection from the
 * tag's attributes, and perform applies the action to an XmlContainer. getRealValue turns an
 * attribute into its final text by first substituting JSON fields from a named data source and
 * then evaluating the result as an expression.
 */
package com.garrevan.lib.action;

import android.content.Context;

import com.garrevan.lib.core.DataSource;
import com.garrevan.lib.service.XmlContainer;
import com.garrevan.lib.util.Log;
import com.garrevan.lib.util.ParserUtil;

import java.lang.reflect.Field;

/**
 * 用于在过程中根据action标签的参数动态修改view对象的状态, 该类是抽象类,所有的action都必须继承自BaseAction类
 */
public abstract class BaseAction {
    private static final String TAG = BaseAction.class.getSimpleName();

    /**
     * action名字
     */
    protected String name;

    /**
     * action值如果有值,那么将使用其作为输入;或者是json的字段字符串
     */
    protected String value;

    public abstract boolean perform(XmlContainer xmlContainer, Context context, Object... objs);

    /**
     * 替换值中的json字段并计算表达式的值
     * 
     * @param xmlContainer
     *            xml容器
     * @param defautValue
     *            默认值
     * @param decimal
     *            小数点位数
     * @param round
     *            舍入方式
     * @param objs
     *            参数
     * @return
     */
    protected String getRealValue(XmlContainer xmlContainer, String defautValue, String decimal, String round,
            Object... objs) {

        // Without a bracketed field, or without objs, the text goes straight to the expression
        // step; objs[0] must be a String naming a data source held by the container.
        String realValue = defautValue;

        // 非json字段或json长度不够时,处理方式是不一样的
        if (defautValue.contains("[") && defautValue.contains("]") && objs != null && objs.length > 0) {

            // get next node value in json data obtained previous request
            DataSource dataSource = xmlContainer.getDataSource((String) objs[0]);
            if (dataSource != null) {
                realValue = ParserUtil.replaceJsonField(dataSource.getData(), defautValue);
            }
        }

        // decimal must be integer text such as "0" or "2"; any other text makes parseInt throw.
        int digit = Integer.parseInt(decimal);
        // 计算表达式
        return ParserUtil.calcExpress(xmlContainer, realValue, digit, round);
    }

    /**
     * 通过反射机制将xml中的名字和值和该类中的属性一一对应并赋值
     * 
     * @param name
     *            action的名字
     * @param value
     *            值
     */
    public void setAttribute(String name, String value) {
        // The superclass is tried first, so for a direct subclass of BaseAction the name and value
        // fields are found there; other names fall through to the subclass's own fields. Only
        // String fields can take the value, and any failure is only logged.
        try {
            // 反射对象的父类属性
            Field field = this.getClass().getSuperclass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(this, value);
        } catch (NoSuchFieldException ex) {
            try {
                // 反射对象本身属性
                Field field = this.getClass().getDeclaredField(name);
                field.setAccessible(true);
                field.set(this, value);
            } catch (Exception e) {
                Log.e(TAG, "Tag name=" + name + " value=" + value);
            }
        } catch (Exception e) {
            Log.e(TAG, "Tag name=" + name + " value=" + value);
        }
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void clear() {
    }
}
