/*
 * Makes one login attempt on a background thread and routes the outcome. login opens a socket to
 * the login server, sends the stored credentials as JSON and parses the reply. On success it saves
 * the user and API key in Global and asks msgService to connect to the returned long-connection
 * address. It returns null then, or a LoginMessage describing the failure. userLogin maps that
 * message by loginFrom: a background login logs out only on server rejection. Other logins report
 * network errors as LOGIN_FAIL, or clear the password and send LOGIN_AUTH_ERROR.
 */
package com.garrevan.lib.service;

import android.text.TextUtils;

import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.R;
import com.garrevan.lib.domain.User;
import com.garrevan.lib.message.LoginMessage;
import com.garrevan.lib.message.Message;
import com.garrevan.lib.util.ActionUtil;
import com.garrevan.lib.util.Constant;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Log;
import com.garrevan.lib.util.SocketUtil;
import com.garrevan.lib.util.TYPE;
import com.garrevan.lib.util.Util;

import org.json.JSONObject;

public class UserLoginService extends BaseThread {
	private static final String TAG = UserLoginService.class.getSimpleName();
	private int loginFrom = TYPE.LOGIN_FROM_SPLASH;
	private User user = null;
	
	public UserLoginService(int loginFrom, User user) {
		this.loginFrom = loginFrom;
		this.user = user;
	}
	
	@Override
	protected void loop() throws InterruptedException {
		userLogin();
		stopThread();
	}
	
	/**
	 * Null means the success path ran; a non-null message means failure. Errorcode "-1" marks no
	 * connection, an empty password or an exception; other codes come from the server reply via
	 * handle.
	 */
	public Message login() {
		LoginMessage message = null;
		SocketUtil socket = null;
		try {
			// userLogin clears the connecting flag when a failure message comes back; the success
			// path leaves it set.
			Global.instance().setConnecting(true);
			Global.instance().setGetOffline(false);
			socket = new SocketUtil();
			message = new LoginMessage();
			if (socket.connect(Constant.LOGIN_SERVER_ADDR, Constant.LOGIN_SERVER_PORT)) {
				// An empty password is reported with the same "-1" code as a connection failure,
				// so userLogin treats it as a network error.
				if (!TextUtils.isEmpty(user.getPassword())) {
					message.setUsr(user.getUsername());
					message.setPwd(user.getPassword());
					socket.sendData(message.getJson());
					JSONObject resultJson = new JSONObject(socket.receiveData());
					// The socket is closed once the reply is read, before the reply is
					// interpreted.
					socket.closeSocket();
					if (message.handle(resultJson)) {
						Log.i(TAG, "登录成功，调用服务，尝试与长连接服务器建立连接");
						Global.instance().addOrUpdateUser(user.getUsername(), user.getPassword(), message.getApiKey());
						Global.instance().setShouldEncrypt(false);
						// Without msgService there is nothing to hand the long connection to, so
						// the process exits.
						if (null == CloudWindowApp.msgService) {
							Log.e(TAG, "application exception, exit!");
							Global.instance().setConnecting(false);
							System.exit(0);
							System.gc();
							return null;
						} else {
							CloudWindowApp.msgService.connectLongServer(message.getIp(), message.getPort());
							return null;
						}
					} else {
						return message;
					}
				} else {
					socket.closeSocket();
					message.setErrorcode("-1");
					message.setSuccess(0);
					// Error text is filled only for logins not started from the background.
					if (loginFrom != TYPE.LOGIN_FROM_BACK) {
						message.setError(Util.getString(R.string.tip_server_unconnect));
					}
					return message;
				}
			} else {
				message.setErrorcode("-1");
				message.setSuccess(0);
				if (loginFrom != TYPE.LOGIN_FROM_BACK) {
					message.setError(Util.getString(R.string.tip_server_unconnect));
				}
				return message;
			}
		} catch (Exception e) {
			Log.e(TAG, "登录失败 - " + e.getMessage());
			if (null != socket) {
				try {
					socket.closeSocket();
				} catch (Exception ignored) {
				}
			}
			message = new LoginMessage();
			message.setErrorcode("-1");
			message.setSuccess(0);
			if (loginFrom != TYPE.LOGIN_FROM_BACK) {
				message.setError(Util.getString(R.string.tip_server_unconnect));
			}
			return message;
		}
	}

	public void userLogin() {
		Log.i(TAG, "Thread running in " + Thread.currentThread().getName());
		Message result = login();
		if (null != result) {
			Global.instance().setConnecting(false);
			Log.e(TAG, "登录登录服务器错误");
			if (loginFrom == TYPE.LOGIN_FROM_BACK) {
				// In a background login, network errors pass silently; only a server rejection
				// forces logout.
				if (!result.getErrorcode().equals("-1")) { // 密码错误
					ActionUtil.logout(result.getError());
				}
			} else {
				if (result.getErrorcode().equals("-1")) { // 网络错误
					// LOGIN_FAIL is sent only when this user is the one already stored in Global;
					// otherwise the failure is just logged.
					if (null != Global.instance().getUser()
							&& user.getUsername().equals(Global.instance().getUser().getUsername())) {
						Global.instance().sendMsg(ID.LOGIN_FAIL, result.getError());
					} else {
						Log.e(TAG, "用户" + user + "从未登录过！");
					}
				} else { // 密码错误，清掉数据库中密码，需要用户重新输入密码
					Global.instance().updatePassword("");
					Global.instance().sendMsg(ID.LOGIN_AUTH_ERROR, result.getError());
				}
			}
		}
	}
}
