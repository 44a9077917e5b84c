package com.garrevan.lib.task;

import android.os.AsyncTask;

import com.garrevan.lib.domain.MTalkResult;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.UserUtil;
import com.garrevan.lib.util.Util;

/**
 * Sets a new password for a phone number (phone, new password, user type). 1015 on success,
 * otherwise 1016 with the error text.
 */
public class FindPwdTask extends AsyncTask<String, Void, MTalkResult> {

	@Override
	protected MTalkResult doInBackground(String... params) {
		MTalkResult result = null;
		try {
			result = UserUtil.findPwd(params[0], params[1], params[2]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onPostExecute(MTalkResult result) {
		Util.dealMtalkResult(result, ID.FIND_PWD_SUCCESS, ID.FIND_PWD_FAIL);
	}
}
