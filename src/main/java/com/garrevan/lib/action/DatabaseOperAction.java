/*
 * Runs a database add, delete, update or query, chosen by the method attribute, on a new thread.
 * It keeps the JSON reply as a data source and then runs the callback condition. The reply's
 * success field becomes value "1" or "0", which getValue exposes to the callback, and getData
 * returns the whole reply. makeJsonParam builds the record for add and update from the
 * comma-separated params names and the evaluated values.
 */
package com.garrevan.lib.action;

import android.content.Context;
import android.util.Log;

import com.garrevan.lib.core.DataSource;
import com.garrevan.lib.data.DBUtil;
import com.garrevan.lib.service.XmlContainer;
import com.garrevan.lib.util.ActionUtil;
import com.garrevan.lib.util.ParserUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseOperAction extends BaseAction implements DataSource {
    private static final String TAG = DatabaseOperAction.class.getSimpleName();

    /**
     * Read by the worker thread once a reply has been parsed.
     */
    private Condition callbackCondition;

    private String table;
    /**
     * delete操作使用的ID
     */
    private String id;
    private String params;
    private String values;

    private String method = "query";

    private JSONObject data;

    @Override
    public boolean perform(XmlContainer xmlContainer, Context context, Object... objs) {
        // perform returns true right away; the database work and the callback happen later on the
        // worker thread.
        requestData(xmlContainer, table, objs);
        return true;
    }

    public void setCallbackCondition(Condition condition) {
        callbackCondition = condition;
    }

    /**
     * 在子线程中执行数据库操作, 完成后执行回调条件
     * 
     * @param xmlContainer
     * @param table
     * @param objs
     */
    private void requestData(final XmlContainer xmlContainer, final String table, final Object... objs) {
        new Thread() {
            @Override
            public void run() {
                String json = null;
                try {
                    if ("add".equals(method)) {
                        String param = makeJsonParam(xmlContainer, objs);
                        if (param != null) {
                            JSONObject object = new JSONObject(param);
                            json = DBUtil.getInstance().addCommonData(object);
                        }
                    }
                    else if ("delete".equals(method)) {
                        // The id attribute is evaluated like other values, with zero decimals and
                        // rounding down, so it may contain JSON fields and an expression.
                        String idString = getRealValue(xmlContainer, id, "0", "down", objs);
                        Log.i(TAG, "delete data ID=" + idString);
                        json = DBUtil.getInstance().delCommonData(idString);
                    }
                    else if ("update".equals(method)) {
                        String param = makeJsonParam(xmlContainer, objs);

                        if (param != null) {
                            JSONObject object = new JSONObject(param);
                            json = DBUtil.getInstance().updateCommonData(object);
                        }
                    }
                    else {
                        // Any method other than add, delete and update is a query, and objs[0]
                        // must then be the query String.
                        String query = (String) objs[0];
                        json = DBUtil.getInstance().queryCommonData(query, null, null);
                    }

                    // A null reply logs an error and skips the callback, so value keeps whatever
                    // it held before.
                    if (json != null) {
                        data = new JSONObject(json);

                        // getInt throws JSONException when success is missing or not numeric; the
                        // exception is printed and the callback is skipped again.
                        if (1 == data.getInt("success")) {
                            value = "1";
                            Log.i(TAG, method + " data ok");
                        }
                        else {
                            value = "0";
                            Log.i(TAG, method + " data fail");
                        }

                        ActionUtil.performAction(xmlContainer, callbackCondition);
                    }
                    else {
                        Log.e(TAG, method + " data error");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 根据params和values参数, 生成jsonObject格式字符串
     * 
     * @param xmlContainer
     * @param objs
     * @return
     */
    private String makeJsonParam(XmlContainer xmlContainer, Object... objs) {
        if (null == params || null == values) {
            return null;
        }

        // 计算value值表达式的值
        String realVal = getRealValue(xmlContainer, values, "0", "down", objs);
        // Variables are resolved after expression evaluation and before the text is split on
        // commas, so a comma inside a resolved value shifts the pairing.
        realVal = ParserUtil.explainVariable(xmlContainer, realVal);

        String[] paramArray = params.split(",");
        String[] valueArray = realVal.split(",");

        // 构建json格式的参数
        StringBuffer sendParams = new StringBuffer("{");
        // Names and values are paired by position. When names outnumber values, only the next name
        // gets an empty value: "a,b,c,d" with "1" gives {a:"1",b:''}. org.json accepts the
        // unquoted keys and quoted values.
        if (paramArray.length >= valueArray.length) {
            for (int i = 0; i < valueArray.length; ++i) {
                sendParams.append(paramArray[i]).append(":").append(JSONObject.quote(valueArray[i])).append(",");
            }

            if (paramArray.length > valueArray.length) {
                sendParams.append(paramArray[valueArray.length]).append(":").append("'").append("").append("',");
            }
        }

        // The trailing comma is removed only if one exists: when values outnumber params, nothing
        // is appended and the result is "{}".
        if (sendParams.charAt(sendParams.length() - 1) == ',') {
            sendParams.deleteCharAt(sendParams.length() - 1);
        }
        sendParams.append("}");

        return sendParams.toString();
    }

    @Override
    public String getValue() {
        // A value not yet set by a reply reads as "0".
        return null == value ? "0" : value;
    }

    @Override
    public JSONObject getData() {
        return data;
    }

    @Override
    public void removeData() {
    }
}
