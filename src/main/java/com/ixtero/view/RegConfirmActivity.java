/*
 * Confirms a phone number with an SMS code for one of three flows: registration, password
 * recovery, or changing the bound phone. processLogic reads the phone and operation type from the
 * intent and picks the SMS type. It then sends a code made by Util.getRandomNum(6) on a worker
 * thread, starts a 60-second resend countdown, and registers an SmsMonitor that can fill the code
 * in automatically. The done button, or a matching SMS, leads to toNext, which either opens the
 * next screen or, for a phone change, runs an update task whose outcome is handled in handleMsg. A
 * code is accepted only if it equals the stored valcode and was sent no more than ten minutes
 * earlier.
 */
package com.ixtero.view;

import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtero.adapter.App;
import com.garrevan.lib.core.ISmsHandler;
import com.garrevan.lib.core.SmsMonitor;
import com.garrevan.lib.domain.MTalkResult;
import com.garrevan.lib.domain.User;
import com.garrevan.lib.task.EditUserInfoTask;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.NetworkUtil;
import com.garrevan.lib.util.UserUtil;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.view.BaseActivity;

import org.json.JSONException;

public class RegConfirmActivity extends BaseActivity implements  View.OnClickListener, ISmsHandler{
	
	private String phoneStr;// 手机号
	private View backImg;// 返回控件
	private EditText regConfirmEdit;// 确认验证码输入框
	private TextView regConfirmTitleTxt;// 标题控件
	private TextView confirmResendBtn;// 重新获取控件
    private Button doneBtn;//确认
	private int operType;//1：注册操作；2：找回密码；3：修改绑定手机操作
	/**
	 * Written by the sendValcode worker thread and read on the UI thread; each send replaces it,
	 * so codes from earlier SMS messages stop matching.
	 */
	private String valcode;//验证码
	private TimeCount countDownTimer;
	/**
	 * Set just before the send call; the done button and onSmsReceive reject a code once more than
	 * 600000 ms (10 * 60 * 1000) have passed since this time.
	 */
	private long valCodeSendTime = 0;
	private String valCodeType;
	private User userInfo;//更改绑定手机用的
	
	@Override
	protected void handleMsg(Message msg) {
		switch (msg.what) {
		case ID.UPDATE_USER_INFO_OK:
			closeDialog();
			Util.showToast(R.string.tip_change_phone_success);
			// userInfo was filled in by toNext before the update task started, so it holds the new
			// phone number here.
			Global.instance().updatePhone(userInfo.getTelephone());
			finish();	
			break;
		case ID.UPDATE_USER_INFO_FAIL:
			closeDialog();
			String errorInfo = (String) msg.obj;
			if(errorInfo != null){
				Util.showToast(errorInfo);
			}
			break;
		case ID.FIND_PWD_SUCCESS:
		case ID.USER_REG_SUCCESS:{
			finish();			
		}
		break;
		// The worker thread has already cancelled the countdown, so onFinish will not run; without
		// this reset the resend control would stay disabled.
		case ID.GET_VALIDATE_CODE_FAIL:{
			confirmResendBtn.setText(R.string.resend);
			confirmResendBtn.setEnabled(true);	
		}break;
		default:
			break;
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_reg_confirm);
	}

	@Override
	protected void findViewById() {
		backImg = findViewById(R.id.back_img);
		regConfirmEdit = (EditText) findViewById(R.id.reg_confirm_edit);
		regConfirmTitleTxt = (TextView) findViewById(R.id.reg_confirmtitle_txt);
		confirmResendBtn = (TextView) findViewById(R.id.confirm_resend_btn);
		doneBtn = (Button) findViewById(R.id.done);
	}

	@Override
	protected void setListener() {
		backImg.setOnClickListener(this);
		confirmResendBtn.setOnClickListener(RegConfirmActivity.this);
		regConfirmEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The done button stays disabled while the input is empty, so onClick only runs
				// with some text entered.
				if(!TextUtils.isEmpty(Util.getText(regConfirmEdit))){
					doneBtn.setEnabled(true);
				}else{
					doneBtn.setEnabled(false);
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		doneBtn.setOnClickListener(this);
	}

	@Override
	protected void processLogic() throws Exception {
		Intent it = getIntent();
		this.phoneStr = it.getStringExtra("mobilePhone");//手机号
		// A missing extra falls back to the registration flow.
		this.operType = it.getIntExtra("oper_type", RegisterActivity.REGISTER);//1：注册操作；2：找回密码；3：修改绑定手机操作
		// Counts down 60000 ms, ticking every 1000 ms.
		countDownTimer = new TimeCount(60 * 1000);
		if(operType == RegisterActivity.CHANGE_PHONE){
			doneBtn.setText(R.string.finish);
			valCodeType = App.SMS_TYPE_CHANGE_PHONENO;//修改绑定手机验证码
		}else{
			if(operType == RegisterActivity.FORGET_PWD){
				valCodeType = App.SMS_TYPE_MODIFY_PW;//忘记密码的验证码
			}else{
				valCodeType = App.SMS_TYPE_REGISTER;//注册的验证码
			}
		}
		doSendValCode();
		startSmsMonitor();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_img: {
			this.finish();			
		}
			break;
		case R.id.confirm_resend_btn:{
			doSendValCode();
		}
			break;
		case R.id.done:{
			if(!NetworkUtil.isNetworkAvailable(context)){
				Util.showToast(context,R.string.tip_network_unavailable,Toast.LENGTH_SHORT);
				return;
			}
			String confirmCode = Util.getText(regConfirmEdit);
			
			// If no code has been generated yet, String.valueOf(valcode) in the next check gives
			// "null" rather than throwing.
			if(confirmCode == null){
				regConfirmEdit.requestFocus();
				Util.showToast(R.string.tip_input_valcode);
				return;
			}else if(!String.valueOf(valcode).equals(confirmCode)){
				regConfirmEdit.requestFocus();
				Util.showToast(R.string.tip_valcode_error);
				return;
			}
			// For example, a code sent at time t and confirmed at t + 601000 gives 601000 >
			// 600000, so it is rejected as expired.
			if(System.currentTimeMillis() - valCodeSendTime > (10 * 60 * 1000)){
				Util.showToast(R.string.tip_code_expired);//验证码已过期
				return;
			}			
			toNext();
		    break;
		}
		}
	}
	
	
	private void toNext(){
		Intent it = new Intent(this,RegFinishActivity.class);
		// RegFinishActivity is the default target and FindPwdActivity replaces it for password
		// recovery; a phone change opens no screen and leaves finishing to UPDATE_USER_INFO_OK in
		// handleMsg.
		if(RegisterActivity.FORGET_PWD == operType){
			it = new Intent(this,FindPwdActivity.class);
		}else if(RegisterActivity.CHANGE_PHONE == operType){
			userInfo = new User();
			userInfo.setTelephone(phoneStr);
			// The update carries only the new phone plus the current user's type taken from
			// Global.
			userInfo.setUserType(Global.instance().getUser().getUserType());
			new EditUserInfoTask().execute(userInfo);
			showDialog(getString(R.string.saving));
			return;
		}
		it.putExtra("mobilePhone",phoneStr);
		startActivity(it);
		finish();
	}
	
	/**
	 * 发送验证码
	 */
	private void doSendValCode() {
		if(!NetworkUtil.isNetworkAvailable(this)){
			Util.showToast(R.string.tip_network_unavailable);
			return;
		}
		// With an empty phone no SMS is sent, but the countdown below still starts.
		if (!TextUtils.isEmpty(phoneStr)) {
			regConfirmTitleTxt.setText(getResources().getString(
					R.string.check_code_has_send)
					+ phoneStr);
			sendValcode(phoneStr);
		}
		// processLogic creates the timer before the first send, so the check passes there; each
		// resend restarts the countdown from 60 s.
		if (countDownTimer != null) {
			confirmResendBtn.setEnabled(false);
			countDownTimer.start();
		}

	}
	
	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		
		public TimeCount(long millisInFuture){
			this(millisInFuture,1000);
		}

		@Override
		public void onFinish() {
			confirmResendBtn.setText(R.string.resend);
			confirmResendBtn.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			String format = getString(R.string.tip_receive_valcode_need_time);
			// The remaining time is shown in whole seconds, truncated; for example, 42500 ms left
			// displays 42.
			confirmResendBtn.setText(String.format(format, millisUntilFinished
					/ 1000));
		}
	}
	
	/**
	 * 发送验证码
	 * 
	 * @param telePhoneNum
	 */
	private void sendValcode(final String telePhoneNum) {
		new Thread() {
			@Override
			public void run() {
				valcode = Util.getRandomNum(6);
				try {
					valCodeSendTime = System.currentTimeMillis();
					MTalkResult result = UserUtil.sendValcode(RegConfirmActivity.this,
							String.valueOf(valcode), telePhoneNum,
							valCodeType);
					// Both a null result and a failure flag count as a failed send, as does a
					// JSONException below.
					if (result == null || result.getSuccess() == MTalkResult.RESPONSE_SUCCESS_FAILED) {
						if (countDownTimer != null) {
							countDownTimer.cancel();
						}
						Global.instance().sendMsg(ID.GET_VALIDATE_CODE_FAIL);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (countDownTimer != null) {
						countDownTimer.cancel();
					}
					Global.instance().sendMsg(ID.GET_VALIDATE_CODE_FAIL);
				}
			}
		}.start();
	}
	
	private void startSmsMonitor(){
		try{
			// The monitor is created once and reused; later calls only register it again.
			if(smsMonitor == null){
				smsMonitor = new SmsMonitor(this);
				smsMonitor.setISmsHandler(this);
			}
			smsMonitor.registerMonitor();			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void endSmsMonitor(){
		try{
			if(smsMonitor != null){
				smsMonitor.unregisterMonitor();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	SmsMonitor smsMonitor = null;

	@Override
	public void onSmsReceive(String content) {
		// When no code can be parsed from the message, only the cursor is moved.
		final String smsCode = Util.parseValidateCode(content);
		if(smsCode != null){
			regConfirmEdit.setText(smsCode);
			// A code that does not match, or one older than ten minutes, stays in the input box
			// for manual confirmation instead of advancing.
			if(!smsCode.equals(valcode)
					|| System.currentTimeMillis() - valCodeSendTime > (10 * 60 * 1000)){
				Util.setCursorPosition(regConfirmEdit);
				return;
			}
			Handler h = new Handler();
			// toNext runs 2000 ms later on this Handler, which is bound to the UI thread because
			// onSmsReceive ran there to set the text.
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					toNext();
				}
			},2000L);
		}
		Util.setCursorPosition(regConfirmEdit);
	}
		
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Unregistering the monitor and cancelling the timer stops SMS and tick callbacks from
    	// touching this activity's views after it is destroyed.
    	endSmsMonitor();
    	if (countDownTimer != null) {
    		countDownTimer.cancel();
    	}
    }

}
