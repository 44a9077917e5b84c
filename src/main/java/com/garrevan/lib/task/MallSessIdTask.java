/*
 * Logs the current user into the mall service in the background, then on the UI thread stores the
 * returned session id in Global and broadcasts GET_SESSID. The reply must be JSON with a response
 * object whose success is 1 and which holds session_id. An empty reply, any other shape or a parse
 * error leaves the session id unchanged and sends nothing.
 */
package com.garrevan.lib.task;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.UserUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MallSessIdTask extends AsyncTask<Void, Void, String>
{
    private static final String TAG = MallSessIdTask.class.getSimpleName();
    
    @Override
    protected String doInBackground(Void... params)
    {
        // Starts empty so that a JSONException yields an empty result, which onPostExecute skips.
        String result = "";
        try
        {
            result = UserUtil.mallLogin(Global.instance().getUser().getUsername());
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return result;
    }
    
    @Override
    protected void onPostExecute(String result)
    {
        if (!TextUtils.isEmpty(result))
        {
            try
            {
                JSONObject obj = new JSONObject(result);
                if (obj.has("response"))
                {
                    JSONObject realObj = obj.getJSONObject("response");
                    if (realObj.has("success") && realObj.getInt("success") == 1)
                    {
                        if (realObj.has("session_id"))
                        {
                            Log.i(TAG, "Get session_id");
                            Global.instance().setSessionId(realObj.getString("session_id"));
                            Global.instance().sendMsg(ID.GET_SESSID);
                        }
                    }
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }
}
