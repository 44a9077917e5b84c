/*
 * Sets a new password for the phone number passed in the intent extra "mobilePhone". The two
 * password fields are checked locally and, if they pass, FindPwdTask runs in the background with
 * the phone, the new password and "6". Results arrive in handleMsg: FIND_PWD_SUCCESS closes the
 * wait dialog, updates Global and finishes, while FIND_PWD_FAIL shows the returned text. The
 * update button is enabled only while both fields hold text.
 */
package com.ixtero.view;

import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garrevan.lib.task.FindPwdTask;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.NetworkUtil;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.view.BaseActivity;

public class FindPwdActivity extends BaseActivity implements View.OnClickListener,TextWatcher {

	private String TAG = FindPwdActivity.class.getSimpleName();
	private Button btnUpdate;
	private View back;
	private EditText pwdEdit;
	private EditText pwdAgainEdit;
	/**
	 * Stays null until processLogic reads the extra; if the extra is absent it is passed to
	 * FindPwdTask as is.
	 */
	private String phone = null;
	
	@Override
	protected void handleMsg(Message msg) {
		switch(msg.what){
		case ID.FIND_PWD_SUCCESS:
			this.closeDialog();
			Util.showToast(R.string.tip_password_edit_success);
			Global.instance().updatePassword("");
			finish();
			break;
		case ID.FIND_PWD_FAIL:
			this.closeDialog();
			String errorInfo = (String)msg.obj;
			// A null error text shows no toast.
			if(errorInfo!=null){
				Util.showToast(errorInfo);
			}
			break;
		}
	}
	
	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_find_pwd);
	}

	@Override
	protected void findViewById() {
		btnUpdate = (Button)this.findViewById(R.id.btn_forgot_update);
		back = this.findViewById(R.id.back_img);
		pwdEdit=(EditText) this.findViewById(R.id.pwd_input);
		pwdAgainEdit=(EditText) this.findViewById(R.id.pwd_again_input);
	}

	@Override
	protected void processLogic() throws Exception {
		phone = getIntent().getStringExtra("mobilePhone");
		
	}

	@Override
	protected void setListener() {
		btnUpdate.setOnClickListener(this);
		back.setOnClickListener(this);
		pwdAgainEdit.addTextChangedListener(this);
		pwdEdit.addTextChangedListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_img:
			finish();
			break;
		case R.id.btn_forgot_update:
			resetPwd();
			break;
		}
	}
	
	public void resetPwd(){
		// Network is checked first, so no field toast appears while offline.
		if(!NetworkUtil.isNetworkAvailable(this)){
			Util.showToast(R.string.tip_network_unavailable);
			return;
		}
		boolean cancel = false;
		String newPwd = pwdEdit.getText().toString();
		String newPwdAgain = pwdAgainEdit.getText().toString();
		
		// Checks run in order and stop at the first failure: both filled, length at least
		// R.integer.min_len_password, Util.checkPassWord, then equality; a password below the
		// minimum fails on length even when the two entries differ.
		if (TextUtils.isEmpty(newPwd)||TextUtils.isEmpty(newPwdAgain)) {
			Util.showToast(R.string.error_field_required);
			cancel = true;
		} else if (newPwd.length() < getResources().getInteger(R.integer.min_len_password)) {
			Util.showToast(R.string.error_short_limited_password);
			cancel = true;
		}else if(!Util.checkPassWord(newPwd)){
			Util.showToast(R.string.app_password_rule);
			cancel = true;
		}else if(!newPwd.equals(newPwdAgain)){
			Util.showToast(R.string.error_password_2_input);
			cancel = true;
		}
		
		// Any failed check returns focus to the first password field.
		if (cancel) {
			// There was an error; don't attempt save and focus the
			// password field.
			pwdEdit.requestFocus();
		} else {
			this.showDialog(getString(R.string.tip_handle_waiting),50,false);
			Log.i(TAG,"找回密码账号："+phone);
			new FindPwdTask().execute(phone,newPwd,"6");
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The listener is on both fields, so editing either re-checks both.
		if(!TextUtils.isEmpty(Util.getText(pwdEdit))&&
				!TextUtils.isEmpty(Util.getText(pwdAgainEdit))){
			btnUpdate.setEnabled(true);
		}else{
			btnUpdate.setEnabled(false);
		}
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}
}
