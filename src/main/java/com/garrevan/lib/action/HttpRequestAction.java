/*
 * Sends an HTTP get, delete or post to a path under Constant.HTTP_SERVER on a new thread, retrying
 * failed sends, and keeps the JSON reply as a data source. value ends as "1" on success or as a
 * readable message: the error text for the reply's errorcode, a network-unavailable tip or a
 * server-unreachable tip. Each outcome runs the callback condition with this action's name; only
 * the no-network case runs it on the calling thread.
 */
package com.garrevan.lib.action;

import android.content.Context;

import com.garrevan.lib.R;
import com.garrevan.lib.core.DataSource;
import com.garrevan.lib.service.XmlContainer;
import com.garrevan.lib.util.ActionUtil;
import com.garrevan.lib.util.Constant;
import com.garrevan.lib.util.Errors;
import com.garrevan.lib.util.HttpUtil;
import com.garrevan.lib.util.Log;
import com.garrevan.lib.util.NetworkUtil;
import com.garrevan.lib.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * http协议的请求动作
 */
public class HttpRequestAction extends BaseAction implements DataSource {
    private static final String TAG = HttpRequestAction.class.getSimpleName();

    private Condition callbackCondition;

    /**
     * http协议的url,只需要输入相对于http根地址的相对地址,不用带http://
     */
    private String url;
    /**
     * 参数名, 以逗号分隔
     */
    private String params;
    /**
     * 参数值, 以逗号分隔, 比如：4.15,4.16
     */
    private String values;

    /**
     * 请求方式：post,get，delete等
     */
    private String method = "post";
    private JSONObject data;

    @Override
    public boolean perform(XmlContainer xmlContainer, Context context, Object... objs) {
        // The url attribute is evaluated with zero decimals and rounding down before it is
        // appended, so it can contain JSON fields from the data source named in objs[0].
        requestData(xmlContainer, context, Constant.HTTP_SERVER + getRealValue(xmlContainer, url, "0", "down", objs),
                objs);
        return true;
    }

    public void setCallbackCondition(Condition condition) {
        callbackCondition = condition;
    }

    /**
     * 在子线程中发送http请求, 完成后执行回调条件
     * 
     * @param xmlContainer
     * @param context
     * @param url
     * @param objs
     */
    private void requestData(final XmlContainer xmlContainer, final Context context, final String url,
            final Object... objs) {
        // 无网络连接, 直接返回错误
        if (!NetworkUtil.isNetworkAvailable(context)) {
            // Without a network no thread starts; the callback runs immediately on the calling
            // thread with the unavailable tip as value.
            value = Util.getString(R.string.tip_network_unavailable);
            Log.i(TAG, "Request data fail");
            ActionUtil.performAction(xmlContainer, callbackCondition, getName());
            return;
        }

        new Thread() {
            @Override
            public void run() {
                // Attempts are counted from 1.
                request(1);
            }

            /**
             * 发送请求, 失败时重试, 最多3次
             * 
             * @param times
             */
            private void request(int times) {
                String json = null;
                if ("get".equals(method)) {
                    // get and delete send no body, so params and values matter only for post.
                    json = HttpUtil.get(url);
                }
                else if ("delete".equals(method)) {
                    json = HttpUtil.delete(url);
                }
                else {
                    // makeJsonParam gets no objs here, so bracketed fields in values are not
                    // replaced from a data source before evaluation.
                    json = HttpUtil.post(url, makeJsonParam(xmlContainer));
                }

                // 得到了返回数据
                if (json != null) {
                    try {
                        data = new JSONObject(json);

                        // A reply whose success field is missing or not numeric throws here and is
                        // reported as server unreachable.
                        if (1 == data.getInt("success")) {
                            value = "1";
                            Log.i(TAG, "Request data ok");
                        }
                        else {
                            // 获取错误码
                            value = Errors.instance().getError(data.optString("errorcode"));
                            Log.i(TAG, "Request data fail");
                        }

                        ActionUtil.performAction(xmlContainer, callbackCondition, HttpRequestAction.this.getName());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        value = Util.getString(R.string.tip_server_unconnect);
                        Log.i(TAG, "Request data fail");
                        ActionUtil.performAction(xmlContainer, callbackCondition, HttpRequestAction.this.getName());
                    }
                }
                else {
                    Log.e(TAG, "Request data error, try again:" + times);
                    try {
                        // Each failed send waits one second. A null result at attempts 1 and 2 is
                        // retried; after the third null the server-unreachable tip is set. At most
                        // three sends happen, and the last wait comes before the failure callback.
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (times + 1 <= 3) {
                        request(times + 1);
                    }
                    else {
                        value = Util.getString(R.string.tip_server_unconnect);
                        Log.i(TAG, "Request data fail");
                        ActionUtil.performAction(xmlContainer, callbackCondition, HttpRequestAction.this.getName());
                    }
                }
            }
        }.start();
    }

    /**
     * 根据params参数, 生成jsonObject格式字符串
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

        String[] paramArray = params.split(",");
        String[] valueArray = realVal.split(",");

        // 构建json格式的参数
        StringBuffer sendParams = new StringBuffer("{");
        if (paramArray.length >= valueArray.length) {
            for (int i = 0; i < valueArray.length; ++i) {
                // Values are wrapped in single quotes without escaping, e.g. params "a,b" with
                // values "1,2" give {a:'1',b:'2'}; with more params than values, the next name
                // gets ''.
                sendParams.append(paramArray[i]).append(":").append("'").append(valueArray[i]).append("',");
            }

            if (paramArray.length > valueArray.length) {
                sendParams.append(paramArray[valueArray.length]).append(":").append("'").append("").append("',");
            }
        }

        sendParams.deleteCharAt(sendParams.length() - 1);
        sendParams.append("}");

        return sendParams.toString();
    }

    @Override
    public String getValue() {
        // value is null until the first outcome and reads as "0" until then.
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
