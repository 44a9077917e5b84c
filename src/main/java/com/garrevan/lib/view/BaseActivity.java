package com.garrevan.lib.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;

import com.garrevan.lib.R;
import com.garrevan.lib.core.BaseHandler;
import com.garrevan.lib.core.CloudDialog;
import com.garrevan.lib.core.ICallback;
import com.garrevan.lib.domain.HttpParam;
import com.garrevan.lib.service.HttpManager;
import com.garrevan.lib.util.DialogUtil;
import com.garrevan.lib.util.Errors;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.Log;
import com.garrevan.lib.util.NetworkUtil;
import com.garrevan.lib.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the app's pages: onCreate runs loadViewLayout, findViewById, setListener and
 * processLogic in this order; messages sent to the page arrive in handleMsg; HTTP replies of
 * sendHttp are turned into the success/failure message ids given to it.
 */
public abstract class BaseActivity extends Activity implements ICallback<String> {
	protected static String TAG = BaseActivity.class.getSimpleName();
	protected Context context;
	protected LayoutInflater inflater;
	protected Handler handler;
	protected CloudDialog dialog;
	protected int succMsgId;
	protected int failMsgId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		inflater = LayoutInflater.from(this);
		// 注册到消息分发列表, Global.sendMsg的消息和handler.obtainMessage().sendToTarget()都进入handleMsg
		BaseHandler baseHandler = new BaseHandler(this) {
			@Override
			public void handleMessage(Message msg) {
				handleMsg(msg);
			}
		};
		baseHandler.addSelf(baseHandler);
		handler = baseHandler;
		loadViewLayout();
		findViewById();
		setListener();
		try {
			processLogic();
		} catch (Exception e) {
			Log.e(TAG, "processLogic异常: " + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 当前页面作为全局context, 对话框和界面动作在其上执行
		Global.instance().setContext(this);
	}

	@Override
	protected void onDestroy() {
		((BaseHandler) handler).removeSelf((BaseHandler) handler);
		closeDialog();
		super.onDestroy();
	}

	protected abstract void loadViewLayout();

	protected void findViewById() {
	}

	protected void setListener() {
	}

	protected void processLogic() throws Exception {
	}

	protected void handleMsg(Message msg) {
	}

	/**
	 * The ids are kept in fields, so a reply is routed by the ids of the latest call. Without a
	 * network the failure id is sent at once with no object.
	 */
	public void sendHttp(HttpParam param, int succMsgId, int failMsgId) {
		this.succMsgId = succMsgId;
		this.failMsgId = failMsgId;
		if (!NetworkUtil.isNetworkAvailable(this)) {
			Global.instance().sendMsg(failMsgId);
			if (param.isShowNetworkError()) {
				Util.showToast(R.string.tip_network_unavailable);
			}
		} else {
			HttpManager.load(param);
		}
	}

	/**
	 * "success" 1 sends succMsgId with the reply's JSONObject; another value sends failMsgId with
	 * the text of "errorcode"; a reply without "success" sends failMsgId with no object.
	 */
	@Override
	public void onSuccess(String result, int callCode) {
		try {
			JSONObject json = new JSONObject(result);
			if (json.has("success")) {
				if (json.getInt("success") == 1) {
					Global.instance().sendMsg(succMsgId, json);
				} else {
					Global.instance().sendMsg(failMsgId, Errors.instance().getError(json.optString("errorcode")));
				}
				return;
			}
		} catch (JSONException e) {
			Log.e(TAG, "Http返回数据异常: " + e.getMessage());
		}
		Global.instance().sendMsg(failMsgId);
	}

	@Override
	public void onFailure(String result, int callCode) {
		Log.e(TAG, "请求Http消息失败.");
		Global.instance().sendMsg(failMsgId);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Util.showToast(R.string.tip_server_unconnect);
			}
		});
	}

	@Override
	public void onProgress(String result, int callCode) {
	}

	public void showDialog(String text) {
		closeDialog();
		dialog = DialogUtil.getpProcessDialog(this);
		dialog.setContent(text);
		Global.instance().setDialog(dialog);
		dialog.show();
	}

	/**
	 * @param timeout 秒, 到时对话框自动关闭(超时回调见CloudDialog.setTimeoutCallback)
	 * @param cancelable 返回键能否关闭对话框
	 */
	public void showDialog(String text, int timeout, boolean cancelable) {
		closeDialog();
		dialog = DialogUtil.getpProcessDialog(this);
		dialog.setContent(text);
		dialog.setShowTime(timeout);
		dialog.setCancelable(cancelable);
		Global.instance().setDialog(dialog);
		dialog.show();
	}

	public void closeDialog() {
		if (dialog != null) {
			dialog.dismiss();
			if (Global.instance().getDialog() == dialog) {
				Global.instance().setDialog(null);
			}
			dialog = null;
		}
	}

	public CloudDialog getDialog() {
		return dialog;
	}

	/**
	 * @param error the text of the failure message (Message.obj); null shows the unknown error
	 */
	public void showErrorMsg(Object error) {
		if (error == null || error.toString().length() == 0) {
			Util.showToast(this, R.string.unknown_error);
		} else {
			Util.showToast(this, error.toString());
		}
	}

	public void exit() {
		closeDialog();
		finish();
	}
}
