/*
 * Registers a User through UserUtil.regUser in the background and reports the outcome on the UI
 * thread as USER_REG_SUCCESS or USER_REG_FAIL.
 */
package com.garrevan.lib.task;

import android.os.AsyncTask;

import com.garrevan.lib.R;
import com.garrevan.lib.domain.MTalkResult;
import com.garrevan.lib.domain.User;
import com.garrevan.lib.util.Errors;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.UserUtil;
import com.garrevan.lib.util.Util;

public class RegisterTask extends AsyncTask<User, Void, MTalkResult>
{
    @Override
    protected MTalkResult doInBackground(User... params)
    {
        MTalkResult result = null;
        try
        {
            result = UserUtil.regUser(params[0]);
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
            // Success needs both the success flag and a non-null API key. A success flag without a
            // key falls into the failure branch, which sends a message only if an error code or a
            // message is present.
            if (result.getSuccess() == MTalkResult.RESPONSE_SUCCESS_OK && result.getAPIKey() != null)
            {
                Global.instance().sendMsg(ID.USER_REG_SUCCESS);
            } else
            {
                if (result.getErrorcode() != null)
                {
                    Global.instance().sendMsg(ID.USER_REG_FAIL, Errors.instance().getError(result.getErrorcode()));
                } else if (result.getMsg() != null)
                {
                    Global.instance().sendMsg(ID.USER_REG_FAIL, result.getMsg());
                }
            }
        } else
        {
            // A null result, from an exception or no reply, reports the unconnected tip.
            Global.instance().sendMsg(ID.USER_REG_FAIL, Util.getString(R.string.tip_server_unconnect));
        }
    }
}
