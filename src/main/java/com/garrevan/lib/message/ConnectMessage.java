/*
 * Sends the login request on the long connection: type 1, user name and encoded credential. handle
 * checks that the reply matches this request's mid and is a "resp" with "success". On success it
 * asks for the device list, broadcasts LOGIN_SUCCESS, turns on encryption and then logs in to the
 * mall to get a session id. On an explicit failure it closes the server connection and broadcasts
 * CONNECT_ERROR; on timeout it closes the dialog, broadcasts LOGIN_TIMEOUT and closes the
 * connection.
 */
package com.garrevan.lib.message;

import com.garrevan.lib.R;
import com.garrevan.lib.service.MessageManager;
import com.garrevan.lib.util.ActionUtil;
import com.garrevan.lib.util.Errors;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Log;
import com.garrevan.lib.util.UserUtil;
import com.garrevan.lib.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectMessage extends Message {
    private static final String TAG = ConnectMessage.class.getSimpleName();
    private int type = 1;
    private String usr = null;
    private String encode = null;

    public ConnectMessage(String username, String encode) {
        this.cmd = "connect";
        this.encode = encode;
        usr = username;
    }

    @Override
    public boolean handle(JSONObject msg) throws JSONException {
        // Cleared first so that every outcome, malformed replies included, ends the connecting
        // state.
        Global.instance().setConnecting(false);
        // Malformed or mismatched replies only set the generic error "-1"; they do not close the
        // connection or broadcast anything.
        if (!msg.has("cmd") || !msg.has("mid")) {
            error = Util.getString(R.string.error_response);
            errorcode = "-1";
            return false;
        }

        String mid = msg.getString("mid");
        if (!this.mid.equals(mid)) {
            error = Util.getString(R.string.error_response);
            errorcode = "-1";
            return false;
        }

        String cmd = msg.getString("cmd");
        if ("resp".equals(cmd) && msg.has("success")) {
            success = msg.getInt("success");
            if (success == 1) {
                Log.i(TAG, "长连接服务器登录成功！");
                MessageManager.instance().queryDeviceList();
                Global.instance().sendMsg(ID.LOGIN_SUCCESS);
                Global.instance().setShouldEncrypt(true);

                // Runs inside handle, so handle returns true only after the mall login attempt;
                // mall errors are caught there and never undo the login.
                loginMall();

                return true;
            } else {
                // The error text is looked up from the server's error code; a failure reply
                // without "errorcode" throws here before the connection is closed.
                errorcode = msg.getString("errorcode");
                error = Errors.instance().getError(errorcode);
                Log.e(TAG, "连接消息返回失败");
                MessageManager.instance().closeServerConnect();
                Global.instance().sendMsg(ID.CONNECT_ERROR, this.error);
                return false;
            }
        } else {
            error = Util.getString(R.string.error_response);
            errorcode = "-1";
            return false;
        }

    }


    @Override
    public void timeout() {
        ActionUtil.closeDialog();
        Global.instance().sendMsg(ID.LOGIN_TIMEOUT);
        MessageManager.instance().closeServerConnect();
        Global.instance().setConnecting(false);
    }


    public void setEncode(String encode) {
        this.encode = encode;
    }


    public void setUsr(String usr) {
        this.usr = usr;
    }

    @Override
    public String getJson() {
        return Util.getJsonString(new String[]{"cmd", "mid", "type", "usr", "encode"},
                new Object[]{cmd, mid, type, usr, encode});
    }

    /**
     * A session id is stored and GET_SESSID is broadcast only when the reply has response.success
     * equal to 1 and a session_id; any other shape is ignored silently.
     */
    private void loginMall() {
        try {
            String userName = Global.instance().getUser().getUsername();
            String jsonStr = UserUtil.mallLogin(userName);
            if (jsonStr == null) {
                Log.e(TAG, "登录商城出错");
            } else {
                JSONObject object = new JSONObject(jsonStr);
                if (object.has("response")) {
                    object = object.getJSONObject("response");
                    if (object.has("success")) {
                        int success = object.getInt("success");
                        if (success == 1) {
                            if (object.has("session_id")) {
                                String sessionId = object.getString("session_id");
                                Log.i(TAG, "Get session_id");
                                Global.instance().setSessionId(sessionId);

                                Global.instance().sendMsg(ID.GET_SESSID);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "登录商城出错" + e.getMessage());
            e.printStackTrace();
        }
    }

}
