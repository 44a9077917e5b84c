/*
 * Loads the current user's info in the background through UserUtil.getUserInfo and reports it on
 * the UI thread: GET_USER_INFO_OK with the user object on success, and GET_USER_INFO_FAIL
 * otherwise.
 */
package com.garrevan.lib.task;

import android.os.AsyncTask;

import com.garrevan.lib.domain.MTalkResult;
import com.garrevan.lib.util.Errors;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.UserUtil;

public class GetUserInfoTask extends AsyncTask<String, Void, MTalkResult>
{
    @Override
    protected MTalkResult doInBackground(String... params)
    {
        MTalkResult result = null;
        try
        {
            // The parameters are ignored; an exception is printed and becomes a null result.
            result = UserUtil.getUserInfo();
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
                Global.instance().sendMsg(ID.GET_USER_INFO_OK, result.getUser());
            } else
            {
                // A failure sends 1004 with the coded error, or with the message when there is no
                // code.
                if (result.getErrorcode() != null)
                {
                    Global.instance().sendMsg(ID.GET_USER_INFO_FAIL, Errors.instance().getError(result.getErrorcode()));
                } else
                {
                    Global.instance().sendMsg(ID.GET_USER_INFO_FAIL, result.getMsg());
                }
            }
        } else
        {
            // A null result, from an exception or no reply, sends the failure id with no payload,
            // unlike a failure reported by the server.
            Global.instance().sendMsg(ID.GET_USER_INFO_FAIL);
        }
    }
}
