/*
 * Sends each HTTP request on its own thread and drops a request while another with the same URL is
 * still running. Both load and the cleanup in the worker thread lock HttpManager.class, which
 * guards loadingList and number.
 */
package com.garrevan.lib.service;

import com.garrevan.lib.domain.HttpParam;
import com.garrevan.lib.util.HttpUtil;
import com.garrevan.lib.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Http请求管理类
 */
public class HttpManager {
    
    private static final String TAG = HttpManager.class.getSimpleName();
    /**
     * This holds the URLs in flight. Each entry is removed in the worker's finally block.
     */
    private static List<String> loadingList = new ArrayList<String>();
    private static int number = 0;
    
    public static synchronized void load(final HttpParam httpParam) {
        if (!loadingList.contains(httpParam.getUrl())) {
            // Post-increment: the first accepted request gets 0, the next gets 1.
            httpParam.setNumber(number++);
            loadingList.add(httpParam.getUrl());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                    String response = HttpUtil.httpRequest(httpParam, httpParam.getNumber());
                    
                    // A null response goes to onFailure with null as the response.
                    if (response != null) {
                        Log.i(TAG, "Response[" + httpParam.getNumber() + "]:" + response);
                        if (httpParam.getCallback() != null) {
                            httpParam.getCallback().onSuccess(response, httpParam.getCallCode());
                        }
                    } else {
                        Log.e(TAG, "Http request exception");
                        if (httpParam.getCallback() != null) {
                            httpParam.getCallback().onFailure(response, httpParam.getCallCode());
                        }
                    }
                    
                    } finally {
                    // Removal in finally frees the URL for a new request even if the request or a
                    // callback throws.
                    synchronized (HttpManager.class) {
                        loadingList.remove(httpParam.getUrl());
                    }
                    }
                }
            }, "HttpManager").start();
        } else {
            // A duplicate URL is only logged; its callback is never called.
            Log.i(TAG, httpParam.getUrl() + ":网络传输中...");
        }
    }
}
