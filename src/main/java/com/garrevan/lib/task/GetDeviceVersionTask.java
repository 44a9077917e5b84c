/*
 * Fetches module version info for the id in the first parameter off the UI thread and broadcasts
 * it unchanged as GET_DEVICE_VERSION.
 */
package com.garrevan.lib.task;

import android.os.AsyncTask;

import com.garrevan.lib.message.ModuleUpdateMessage;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.UserUtil;

public class GetDeviceVersionTask extends AsyncTask<String, Void, ModuleUpdateMessage>
{
    @Override
    protected ModuleUpdateMessage doInBackground(String... params)
    {
        return UserUtil.getDeviceVersionByMsgDid(params[0]);
    }
    
    @Override
    protected void onPostExecute(ModuleUpdateMessage result)
    {
        Global.instance().sendMsg(ID.GET_DEVICE_VERSION, result);
    }
}
