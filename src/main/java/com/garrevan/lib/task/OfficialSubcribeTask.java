/*
 * Submits the value in the first parameter through UserUtil.officialSubcribe. On success it stores
 * that same value on the current user and broadcasts SUBSCRIBE_SUCC. Failures send SUBSCRIBE_FAIL
 * with a mapped error code, the server's message, or the unconnected tip for a null result.
 */
package com.garrevan.lib.task;

import android.os.AsyncTask;

import com.garrevan.lib.R;
import com.garrevan.lib.domain.MTalkResult;
import com.garrevan.lib.util.Errors;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.UserUtil;
import com.garrevan.lib.util.Util;

public class OfficialSubcribeTask extends AsyncTask<String, Void, MTalkResult> {
	/**
	 * Saved in doInBackground so that onPostExecute can copy it onto the user after a successful
	 * call.
	 */
	private String suscribe = null;

	@Override
	protected MTalkResult doInBackground(String... params) {
		MTalkResult result = null;
		try {
			suscribe = params[0];
			
			result = UserUtil.officialSubcribe(params[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onPostExecute(MTalkResult result) {
		if (result != null) {
			if (result.getSuccess() == MTalkResult.RESPONSE_SUCCESS_OK) {
			    Global.instance().getUser().setSubscribe(suscribe);
				Global.instance().sendMsg(ID.SUBSCRIBE_SUCC);
			} else {
				// With neither an error code nor a message, no message is sent.
				if (result.getErrorcode() != null) {
					Global.instance()
							.sendMsg(
									ID.SUBSCRIBE_FAIL,
									Errors.instance().getError(
											result.getErrorcode()));
				} else if (result.getMsg() != null) {
					Global.instance().sendMsg(
							ID.SUBSCRIBE_FAIL,
							result.getMsg());
				}
			}
		} else {
			Global.instance().sendMsg(ID.SUBSCRIBE_FAIL,
					Util.getString(R.string.tip_server_unconnect));
		}
	}
}
