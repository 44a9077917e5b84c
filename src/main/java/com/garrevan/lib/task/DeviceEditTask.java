/*
 * Sends a device's new name through UserUtil.editDeviceName in the background and applies the
 * outcome on the UI thread. On success, the cached Device in DeviceManager takes the new name,
 * DEVICE_EDIT_SUCCESS is broadcast, and stored message rows for that device get their TITLE
 * updated. On failure, DEVICE_EDIT_FAILED carries a mapped error, the server's message, or the
 * unconnected tip when no result came back.
 */
package com.garrevan.lib.task;

import android.content.ContentValues;
import android.os.AsyncTask;

import com.garrevan.lib.R;
import com.garrevan.lib.data.DBUtil;
import com.garrevan.lib.domain.Device;
import com.garrevan.lib.domain.MTalkResult;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.util.Errors;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.UserUtil;
import com.garrevan.lib.util.Util;

public class DeviceEditTask extends AsyncTask<Device, Void, MTalkResult>
{
    /**
     * Set in doInBackground before the call so that onPostExecute can read its id and name, even
     * if the call throws.
     */
    private Device device;
    
    @Override
    protected MTalkResult doInBackground(Device... params)
    {
        MTalkResult result = null;
        try
        {
            device = params[0];
            result = UserUtil.editDeviceName(params[0]);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }
    
    @Override
    protected void onPostExecute(MTalkResult result)
    {
        if (result != null)
        {
            if (result.getSuccess() == MTalkResult.RESPONSE_SUCCESS_OK)
            {
                Device tmpDevice = DeviceManager.instance().getDevice(device.getId());
                if(tmpDevice != null)
                {
                    tmpDevice.setName(device.getName());
                }
                
                Global.instance().sendMsg(ID.DEVICE_EDIT_SUCCESS);
                ContentValues values = new ContentValues();
                values.put("TITLE", device.getName());
                DBUtil.getInstance().updateMsg(values, "DEVICE=?", new String[]{device.getId()});
            } else
            {
                // A failure with neither an error code nor a message sends nothing.
                if (result.getErrorcode() != null)
                {
                    Global.instance().sendMsg(ID.DEVICE_EDIT_FAILED, Errors.instance().getError(result.getErrorcode()));
                } else if (result.getMsg() != null)
                {
                    Global.instance().sendMsg(ID.DEVICE_EDIT_FAILED, result.getMsg());
                }
            }
        } else
        {
            Global.instance().sendMsg(ID.DEVICE_EDIT_FAILED, Util.getString(R.string.tip_server_unconnect));
        }
    }
}
