/*
 * Fetches an OfficialNormalInfo for the id in the first parameter through
 * UserUtil.getOfficialByMsgId and broadcasts it unchanged as NOTIFY_NORMAL_MSG on the UI thread.
 */
package com.garrevan.lib.task;

import android.os.AsyncTask;

import com.garrevan.lib.domain.OfficialNormalInfo;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.UserUtil;

public class OfficialNormalTask extends AsyncTask<String, Void, OfficialNormalInfo>
{
    @Override
    protected OfficialNormalInfo doInBackground(String... params)    {
        return UserUtil.getOfficialByMsgId(params[0]);
    }
    
    @Override
    protected void onPostExecute(OfficialNormalInfo result)
    {
        Global.instance().sendMsg(ID.NOTIFY_NORMAL_MSG, result);
    }
}
