/*
 * Starts a user login for the given mode and user, first showing a 30-second waiting dialog whose
 * timeout shows a toast, except in the background-login mode.
 */
package com.ixtero.adapter;

import com.garrevan.lib.R;
import com.garrevan.lib.core.CloudDialog;
import com.garrevan.lib.domain.User;
import com.garrevan.lib.service.UserLoginService;
import com.garrevan.lib.util.TYPE;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.view.BaseActivity;

public class Adapter {
	public static void login(final BaseActivity activity, int mode, User user){
		// mode 10002 logs in without the waiting dialog
		if(mode != TYPE.LOGIN_FROM_BACK){
			activity.showDialog(activity.getResources().getString(R.string.tip_login_waiting), 30,false);
			CloudDialog progressDialog = activity.getDialog();
			progressDialog.setTimeoutCallback(30, new CloudDialog.DialogCallback() {
				@Override
				public void perform() {
					Util.showToast(activity, activity.getResources().getString(R.string.tip_login_timeout));
				}
			});
		}
		// The login service starts in every mode, with or without a dialog; nothing here closes
		// the dialog once login ends.
		new UserLoginService(mode, user).start();
	}
}
