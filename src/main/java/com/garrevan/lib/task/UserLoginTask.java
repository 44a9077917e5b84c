/*
 * Logs a user in on a background thread. doInBackground calls login, which sends the credentials
 * to the login server, reads one JSON reply, stores the user on success and asks the message
 * service to connect to the long-connection server at the returned address. A null result means
 * success, so onPostExecute does nothing. Any returned message is a failure, which onPostExecute
 * reports to the UI or, for background logins, turns into a logout.
 */
package com.garrevan.lib.task;

import android.os.AsyncTask;
import android.os.RemoteException;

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

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginTask extends AsyncTask<User, Void, Message> {

	private final static String TAG = UserLoginTask.class.getSimpleName();
	/**
	 * LOGIN_FROM_BACK suppresses user-facing error text and turns credential rejections into a
	 * logout.
	 */
	private int loginFrom = TYPE.LOGIN_FROM_SPLASH;
	/**
	 * Set in doInBackground so onPostExecute can compare it with the stored user.
	 */
	private User user = null;

	public UserLoginTask(int loginFrom) {
		this.loginFrom = loginFrom;
	}

	/**
	 * 登录登录服务器，并且连接长连接服务器
	 * 
	 * @param user
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 * @throws RemoteException
	 */
	public Message login(User user) throws IOException, JSONException,
			RemoteException {

		Global.instance().setConnecting(true);
		Global.instance().setGetOffline(false);

		SocketUtil socket = new SocketUtil();
		LoginMessage message = new LoginMessage();

		if (socket.connect(Constant.LOGIN_SERVER_ADDR,
				Constant.LOGIN_SERVER_PORT)) {
			message.setUsr(user.getUsername());
			message.setPwd(user.getPassword());
			JSONObject resultJson;
			try {
				socket.sendData(message.getJson());
				resultJson = new JSONObject(socket.receiveData());
			} finally {
				// Closing in finally keeps the socket from staying open when sending or parsing
				// throws; the exception then reaches doInBackground.
				socket.closeSocket();
			}
			// 判断在线登陆结果
			if (message.handle(resultJson)) {
				Log.i(TAG, "登录成功，调用服务，尝试与长连接服务器建立连接");

				Global.instance().addOrUpdateUser(user.getUsername(),
						user.getPassword(), message.getApiKey());
				Global.instance().setShouldEncrypt(false);
				if (CloudWindowApp.msgService == null) {
					Global.instance().setConnecting(false);
					System.exit(0);
					System.gc();
				} else {
					CloudWindowApp.msgService.connectLongServer(
							message.getIp(), message.getPort());
				}
				return null;
			}
		} else {
			// Error code "-1" marks an unreachable server, unlike the server's rejection codes;
			// onPostExecute branches on it.
			message.setErrorcode("-1");
			message.setSuccess(0);
			if (loginFrom != TYPE.LOGIN_FROM_BACK)
				message.setError(Util.getString(R.string.tip_server_unconnect));
		}
		return message;
	}

	@Override
	public Message doInBackground(User... params) {
		Log.i(TAG, "Thread running in " + Thread.currentThread().getName());
		try {
			// Stored before login so it is still set if login throws.
			user = params[0];
			return login(params[0]);
		} catch (Exception e) {
			Log.e(TAG, "登录失败 - " + e.getMessage());
			LoginMessage message = new LoginMessage();
			message.setErrorcode("-1");
			message.setSuccess(0);
			if (loginFrom != TYPE.LOGIN_FROM_BACK)
				message.setError(Util.getString(R.string.tip_server_unconnect));
			return message;
		}
	}

	@Override
	public void onPostExecute(Message message) {
		// Null means login succeeded.
		if (message == null)
			return;

		Global.instance().setConnecting(false);
		Log.e(TAG, "登录登录服务器错误");
		String errorCode = message.getErrorcode();

		if (loginFrom != TYPE.LOGIN_FROM_BACK) {
			// An unreachable server is reported only if this username matches the stored user;
			// otherwise it is only logged.
			if (errorCode.equals("-1")) {
				if (Global.instance().getUser() == null
						|| !user.getUsername().equals(
								Global.instance().getUser().getUsername())) {
					Log.e(TAG, "用户" + user + "从未登录过！");
				} else {
					Global.instance().sendMsg(ID.LOGIN_FAIL,
							message.getError());
				}
			} else {
				// Any other code counts as rejected credentials, so the saved password is cleared.
				Global.instance().updatePassword("");
				Global.instance().sendMsg(ID.LOGIN_AUTH_ERROR,
						message.getError());
			}
		} else {
			if (!errorCode.equals("-1")) {
				ActionUtil.logout(message.getError());
			}
		}

	}
}
