/*
 * Shows a phone and password form and sends a login request through Adapter.login; the outcome
 * comes back later as a message to handleMsg. The text watcher keeps the login button enabled only
 * while both fields hold text, and the Enter key on the password field starts the same login as
 * the button. The isLoging flag is set when a request goes out and is cleared only by a failure
 * message, so Enter cannot start a second request while one is pending.
 */
package com.ixtero.view;

import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtero.adapter.Adapter;
import com.garrevan.lib.domain.User;
import com.garrevan.lib.util.Constant;
import com.garrevan.lib.util.Errors;
import com.garrevan.lib.util.FileUtil;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Log;
import com.garrevan.lib.util.NetworkUtil;
import com.garrevan.lib.util.ProductCatalog;
import com.garrevan.lib.util.TYPE;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.view.BaseActivity;
import com.garrevan.lib.widget.custom.LinearLayoutView;

public class LoginActivity extends BaseActivity implements View.OnClickListener, TextWatcher, View.OnKeyListener, LinearLayoutView.KeyBordStateListener {
	
	/**登录*/
	private View loginBtn;
	/**注册*/
	private View regBtn;	
	/**找回密码*/
	private TextView findPwdTxt;
	/**登录用户名*/
	private EditText telephoneEdit;
	/**登录密码*/
	private EditText loginPwdEdit;
	/**用户名字符串*/
	private String telephone;
	/**用密码字符串*/
	private String password;
	/**返回按钮*/
	private View backBtn;
	/**登录界面*/
	private LinearLayoutView resizeLayout;
	/**隐藏的view*/
	private View hideView;
	/**
	 * True from the moment attemptLogin sends a request until handleMsg receives a failure code;
	 * onKey reads it to skip a repeat request.
	 */
	private boolean isLoging = false;

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_login);	
	}

	@Override
	protected void findViewById() {
		telephoneEdit = (EditText) findViewById(R.id.login_name_edit);
		loginPwdEdit = (EditText) findViewById(R.id.login_pwd_edit);
		loginBtn = findViewById(R.id.login_btn);
		findPwdTxt = (TextView) findViewById(R.id.find_pwd_txt);
		backBtn = findViewById(R.id.back_img);
		regBtn = findViewById(R.id.register_btn);
		resizeLayout = (LinearLayoutView) findViewById(R.id.login_layout);
		hideView = findViewById(R.id.logo);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each time the screen resumes, the phone field is filled from the globally stored user
		// and the cursor is moved there; nothing is filled when that user has no username.
		if (null != Global.instance().getUser().getUsername()) {
			telephoneEdit.setText(Global.instance().getUser().getUsername());
			Util.setCursorPosition(telephoneEdit);
			loginPwdEdit.setFocusable(true);
		}
	}

	@Override
	protected void setListener() {
		loginBtn.setOnClickListener(this);
		regBtn.setOnClickListener(this);
		findPwdTxt.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		telephoneEdit.addTextChangedListener(this);
		loginPwdEdit.addTextChangedListener(this);
		loginPwdEdit.setOnKeyListener(this);
		resizeLayout.setKeyBordStateListener(this);
	}

	@Override
	protected void processLogic() throws Exception {
		Util.setCursorPosition(telephoneEdit);
		Util.setCursorPosition(loginPwdEdit);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_img:
			finish();
			break;
		case R.id.login_btn:
			// Makes the password field unfocusable while the request runs; the failure branch of
			// handleMsg turns focus back on and requests it.
			loginPwdEdit.setFocusable(false);
			attemptLogin();
			break;
		case R.id.find_pwd_txt:
			Intent pwdIntent = new Intent(LoginActivity.this, RegisterActivity.class);
			// 2: 找回密码
			pwdIntent.putExtra("oper_type", RegisterActivity.FORGET_PWD);
			startActivity(pwdIntent);
			break;
		case R.id.register_btn:
			toRegister();
			break;
		default:
			break;
		}
	}

	/**
	 * 检查网络及本地文件后，调用登录接口登录。
	 */
    private void attemptLogin() {
    	// With no network the request is not sent and isLoging stays unchanged, so a later attempt
    	// can still go ahead.
    	if(!NetworkUtil.isNetworkAvailable(LoginActivity.this)) {
			Util.showToast(R.string.tip_network_unavailable);
    		return;
    	}
    	
    	// Each local file is checked on its own, so initErrors and initCatalog run only for the
    	// file that is missing.
    	if (!FileUtil.sdcardFileExist("", Constant.ERROR_FILE_NAME)) {
    		Log.e(TAG, "Error file doesn't exist, need download.");
    		Errors.instance().initErrors();
    	}
    	if (!FileUtil.sdcardFileExist("", "1.zip")) {
    		Log.e(TAG, "Product file doesn't exist, need download.");
    		ProductCatalog.instance().initCatalog("1");
    	}
    	
		// Earlier field errors are cleared and both fields are read fresh; the password goes into
		// the User as Util.md5(password, 32), not as typed.
		isLoging = true;
		telephoneEdit.setError(null);
		loginPwdEdit.setError(null);
		telephone = telephoneEdit.getText().toString();
		password = loginPwdEdit.getText().toString();
		Adapter.login(this, TYPE.LOGIN_FROM_LOGIN, new User(telephone, Util.md5(password, 32)));
    }
    
    /**
     * 去到用户注册界面
     */
    private void toRegister() {
		Intent mainIntent = new Intent(LoginActivity.this, RegisterActivity.class);
		startActivity(mainIntent);
    }
    
	@Override
	protected void handleMsg(Message msg) {
		switch (msg.what) {
		// Success closes the dialog and leaves the screen; isLoging is not reset on this path.
		case ID.LOGIN_SUCCESS:
			closeDialog();
			finish();
	        break;
		// All three failure codes share one path: allow a new login, undo the unfocusable state
		// set on click, put focus back on the password field and show msg.obj as the error.
		case ID.LOGIN_FAIL:
		case ID.LOGIN_AUTH_ERROR:
		case ID.LOGIN_TIMEOUT:
			isLoging = false;
			closeDialog();
			loginPwdEdit.setFocusable(true);
			loginPwdEdit.setFocusableInTouchMode(true);
			loginPwdEdit.requestFocus();
			showErrorMsg(msg.obj);
			break;
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Runs after any edit to either field. Example: phone "138" with an empty password
		// disables the button; typing one password character enables it.
		if (!TextUtils.isEmpty(Util.getText(telephoneEdit)) 
				&& !TextUtils.isEmpty(Util.getText(loginPwdEdit))){
			loginBtn.setEnabled(true);
		} else {
			loginBtn.setEnabled(false);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public boolean onKey(View 	v, int keyCode, KeyEvent event) {
		// Only Enter with both fields filled and no pending request starts a login; returning
		// false lets the key event continue to normal handling in every case.
		if (keyCode == KeyEvent.KEYCODE_ENTER && !isLoging
				&& !TextUtils.isEmpty(Util.getText(telephoneEdit)) 
				&& !TextUtils.isEmpty(Util.getText(loginPwdEdit))){
			attemptLogin();
		}
		return false;
	}

	@Override
	public void stateChange(int state) {
		// State 1 hides the logo view and state 0 shows it again; any other value leaves it as it
		// is.
		switch (state) {
		case 0:
			hideView.setVisibility(View.VISIBLE);
			break;
		case 1:
			hideView.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}



}
