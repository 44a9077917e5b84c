package com.garrevan.lib.task;

import android.os.AsyncTask;

import com.garrevan.lib.domain.MTalkResult;
import com.garrevan.lib.domain.User;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.UserUtil;
import com.garrevan.lib.util.Util;

/**
 * Saves the changed fields of the user's profile on the server. 1005 on success, otherwise 1006
 * with the error text; the screens update Global themselves on 1005.
 */
public class EditUserInfoTask extends AsyncTask<User, Void, MTalkResult> {

	@Override
	protected MTalkResult doInBackground(User... params) {
		MTalkResult result = null;
		try {
			result = UserUtil.editUserInfo(params[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onPostExecute(MTalkResult result) {
		Util.dealMtalkResult(result, ID.UPDATE_USER_INFO_OK, ID.UPDATE_USER_INFO_FAIL);
	}
}
