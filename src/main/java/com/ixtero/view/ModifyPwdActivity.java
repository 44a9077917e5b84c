/*
 * Lets the user change the password: checkIn checks the three fields locally, then ModifyPwdTask
 * sends the old and new password. The result arrives in handleMsg. On success the user is logged
 * out and sent to LoginActivity; on failure the error text is shown. A shared TextWatcher keeps
 * the finish button enabled only while all three fields have text.
 */
package com.ixtero.view;

import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.garrevan.lib.task.ModifyPwdTask;
import com.garrevan.lib.util.ActionUtil;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.NetworkUtil;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.view.BaseActivity;

public class ModifyPwdActivity extends BaseActivity implements
		View.OnClickListener, TextWatcher {
	private View backImg, finishBtn;
	private EditText oldPwdEdit, newPwdEdit, confirmNewPwdEdit;

	/**
	 * Filled by checkIn and read by onClick right after it, so checkIn must run before the task
	 * starts.
	 */
	private String oldPwdSr;
	// 新密码
	private String newPwdStr;
	private String rePwdStr;

	@Override
	protected void handleMsg(Message msg) {
		super.handleMsg(msg);
		String errorInfo;
		switch (msg.what) {
		case ID.MOD_PWD_SUCCESS:
			Util.showToast(context, R.string.app_modify_success);
			// The session is ended on success, and this screen finishes so that back navigation
			// does not return to it.
			ActionUtil.logout(null);// 清除用户数据
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			break;
		case ID.MOD_PWD_FAIL:
			errorInfo = (String) msg.obj;
			if (errorInfo != null)
				Util.showToast(errorInfo);
			break;
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_modify_pwd);
	}

	@Override
	protected void findViewById() {
		backImg = findViewById(R.id.back_img);
		finishBtn = findViewById(R.id.pwd_finish_btn);
		oldPwdEdit = (EditText) findViewById(R.id.old_pwd_edit);
		newPwdEdit = (EditText) findViewById(R.id.new_pwd_edit);
		confirmNewPwdEdit = (EditText) findViewById(R.id.re_new_pwd_edit);
	}

	@Override
	protected void setListener() {
		backImg.setOnClickListener(this);
		finishBtn.setOnClickListener(this);
		oldPwdEdit.addTextChangedListener(this);
		newPwdEdit.addTextChangedListener(this);
		confirmNewPwdEdit.addTextChangedListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_img:
			this.finish();
			break;
		case R.id.pwd_finish_btn:
			if (!NetworkUtil.isNetworkAvailable(this)) {
				Util.showToast(context, R.string.tip_network_unavailable, 0);
				return;
			}
			if (checkIn()) {
				new ModifyPwdTask()
						.execute(new String[] { oldPwdSr, newPwdStr });
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Checks in this order and stops at the first failure, showing a toast and focusing the field:
	 * old password present and matching, new password present, at least 6 characters, equal to the
	 * confirmation, and passing the pattern rule.
	 */
	protected Boolean checkIn() {
		oldPwdSr = oldPwdEdit.getText().toString().trim();
		newPwdStr = newPwdEdit.getText().toString().trim();
		rePwdStr = confirmNewPwdEdit.getText().toString().trim();

		if ("".equals(oldPwdSr)) {
			oldPwdEdit.requestFocus();
			Util.showToast(R.string.modify_pwd_original);
			return false;
		} else {
			// The typed old password is put through Util.md5 and compared with the stored value;
			// an empty stored value fails with no toast at all.
			String password = Global.instance().getUser().getPassword();
			if (TextUtils.isEmpty(password)) {
				return false;
			} else if (!Util.md5(oldPwdSr, 32).equals(password)) {// 原密码不正确
				oldPwdEdit.requestFocus();
				Util.showToast(R.string.app_oldpwd_error);
				oldPwdEdit.setText("");
				return false;
			}
		}

		if ("".equals(newPwdStr)) {
			newPwdEdit.requestFocus();
			Util.showToast(R.string.app_newpassword_notnull);
			return false;
		}

		if (newPwdStr.length() < 6) {// 密码长度不少于6位
			newPwdEdit.requestFocus();
			Util.showToast(R.string.app_password_length);
			return false;
		}

		if (!newPwdStr.equals(rePwdStr)) {
			confirmNewPwdEdit.requestFocus();
			Util.showToast(R.string.app_password_notsame);
			return false;
		}
		// The whole string must be 6 to 16 characters and contain at least two of three kinds:
		// letters, digits and the listed symbols. For example "abc123" passes and "abcdef" fails.
		// Spaces and other characters are allowed as long as two kinds are present.
		String regex = "(?=.*[a-zA-Z])(?=.*[\\d])[\\w\\W]{6,16}|"
				+ "(?=.*[a-zA-Z])(?=.*[-`=\\[\\];',.\\/~!@#$%^&*()_+|{}:<>?\\\"])[\\w\\W]{6,16}|"
				+ "(?=.*[\\d])(?=.*[-`=\\[\\];',.\\/~!@#$%^&*()_+|{}:<>?\\\"])[\\w\\W]{6,16}";
		if (!newPwdStr.matches(regex)) {
			newPwdEdit.requestFocus();
			Util.showToast(R.string.app_password_rule);
			return false;
		}

		return true;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// All three fields share this watcher, so every edit re-checks all of them, not just the
		// one being edited.
		if (TextUtils.isEmpty(oldPwdEdit.getText())
				|| TextUtils.isEmpty(newPwdEdit.getText())
				|| TextUtils.isEmpty(confirmNewPwdEdit.getText())) {
			finishBtn.setEnabled(false);
		} else {
			finishBtn.setEnabled(true);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}
}
