/*
 * Runs UserUtil.isPhoneCanRegister on the first parameter off the UI thread, then passes the
 * result to Util.dealMtalkResult with the CHECK_PHONE_OK and CHECK_PHONE_FAIL ids.
 */
package com.garrevan.lib.task;

import android.os.AsyncTask;

import com.garrevan.lib.domain.MTalkResult;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.UserUtil;
import com.garrevan.lib.util.Util;

public class CheckPhoneTask extends AsyncTask<String, Void, MTalkResult>
{
    @Override
    protected MTalkResult doInBackground(String... params)
    {
        MTalkResult result = null;
        try
        {
            // Any exception is printed and leaves the result null, and dealMtalkResult still
            // receives that null.
            result = UserUtil.isPhoneCanRegister(params[0]);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }
    
    @Override
    protected void onPostExecute(MTalkResult result)
    {
        Util.dealMtalkResult(result, ID.CHECK_PHONE_OK, ID.CHECK_PHONE_FAIL);
    }
}
