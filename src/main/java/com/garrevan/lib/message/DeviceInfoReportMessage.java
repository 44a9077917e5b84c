/*
 * Sends a device report with product, brand, model, key and did, and also handles two incoming
 * shapes. A message carrying "did" is a push: did, mid and key are copied in and
 * DEVICE_INFO_REPORT_PUSH is broadcast with this object. Otherwise it is treated as the upload
 * reply, and a toast is shown only when success is 1. handle returns true in every case that does
 * not throw.
 */
package com.garrevan.lib.message;

import android.util.Log;

import com.garrevan.lib.R;
import com.garrevan.lib.util.ActionUtil;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoReportMessage extends Message {

    private String key;
    private String product;
    private String brand;
    private String model;

    public DeviceInfoReportMessage() {
        cmd = "report";
    }

    @Override
    public String getJson() {
        return Util.getJsonString(new String[]{"product", "brand", "model", "key", "did", "cmd", "mid"},
                new Object[]{product, brand, model, key, did, cmd, mid});
    }

    @Override
    public boolean handle(JSONObject object) throws JSONException {
        if (object != null) {
            if (object.has("did")) {
                // A push must carry mid and key as well; if either is missing, the JSONException
                // leaves handle.
                did = object.getString("did");
                mid = object.getString("mid");
                key = object.getString("key");

                Global.instance().sendMsg(ID.DEVICE_INFO_REPORT_PUSH, this);
            } else {
                // A reply without "success" throws; a success other than 1 does nothing.
                if (object.getInt("success") == 1) {
                    Log.i("report", "我猜数据上传成功");
                    ActionUtil.showToast(Util.getString(R.string.upload_success));
                }
            }
        }

        return true;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

}
