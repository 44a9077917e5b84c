/*
 * Calls UserUtil.editPassword with the first two parameters in the background and passes the
 * outcome to Util.dealMtalkResult with MOD_PWD_SUCCESS and MOD_PWD_FAIL.
 */
package com.garrevan.lib.task;

import android.os.AsyncTask;

import com.garrevan.lib.domain.MTalkResult;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.UserUtil;
import com.garrevan.lib.util.Util;

public class ModifyPwdTask extends AsyncTask<String, Void, MTalkResult>
{
    @Override
    protected MTalkResult doInBackground(String... params)
    {
        MTalkResult result = null;
        try
        {
            // Needs at least two parameters; any exception, including one from a missing
            // parameter, is printed and yields null.
            result = UserUtil.editPassword(params[0], params[1]);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }
    
    @Override
    protected void onPostExecute(MTalkResult result)
    {
        Util.dealMtalkResult(result, ID.MOD_PWD_SUCCESS, ID.MOD_PWD_FAIL);
    }
}
