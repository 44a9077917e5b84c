/*
 * Asks for a phone number and checks it with CheckPhoneTask in one of three modes chosen by the
 * "oper_type" extra: register, forgotten password or change phone. In register mode the SIM number
 * is read, trimmed of a country prefix and prefilled. A number that matches the SIM number is
 * checked at once, and any other number is first confirmed in a dialog. handleMsg reads the check
 * result by mode: it either opens RegConfirmActivity with the number and mode, or shows a toast.
 * On a registration, profile update or password reset success message the screen finishes.
 */
package com.ixtero.view;

import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtero.adapter.App;
import com.garrevan.lib.core.CloudDialog;
import com.garrevan.lib.task.CheckPhoneTask;
import com.garrevan.lib.util.DialogUtil;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.NetworkUtil;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.view.BaseActivity;

/**
 * 手机号注册页面
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

	/**
	 * Values for the "oper_type" extra; anything other than FORGET_PWD or CHANGE_PHONE, including
	 * a missing extra, is handled as REGISTER.
	 */
	public static final int REGISTER = 1;
	public static final int FORGET_PWD = 2;
	public static final int CHANGE_PHONE = 3;

	/** 导航栏--返回按钮图标 **/
	private View backImg;
	/** 注册手机号编辑框 **/
	private EditText regPhoneEdit;
	/** 下一步按钮 **/
	private Button doneBtn;
	/** 注册协议 **/
	private View protocolView;
	/** 注册协议显示容器 **/
	private View protocolContainer;
	/** 更改手机号提示语 **/
	private View changePhoneTip;

	/**
	 * Holds the normalized SIM number in register mode only and stays null in the other modes, so
	 * there every input goes through the confirmation dialog.
	 */
	private String phone = null;
	/** 标题 **/
	private TextView title;
	private int operType;
	/** 输入的手机号 **/
	private String inputPhone;
	/** 普通的Dialog **/
	private CloudDialog normalDialog;

	@Override
	protected void handleMsg(Message msg) {
		switch (msg.what) {
		case ID.CHECK_PHONE_FAIL:
			closeDialog();
			String errorInfo = (String) msg.obj;
			// In forgotten-password mode the outcomes are read the other way round: a failed check
			// with a message moves on to confirmation, while in the other modes it is only shown
			// as a toast.
			if (operType == FORGET_PWD) {
				if (errorInfo != null) {
					toConfirm();
				}
			} else {
				if (errorInfo != null) {
					Util.showToast(errorInfo);
				}
			}
			break;

		// A passing check shows tip_user_not_exists in forgotten-password mode, but proceeds to
		// confirmation in the other modes.
		case ID.CHECK_PHONE_OK:
			closeDialog();
			if (operType == FORGET_PWD) {
				Util.showToast(R.string.tip_user_not_exists);
			} else {
				toConfirm();
			}
			break;

		case ID.USER_REG_SUCCESS:
		case ID.UPDATE_USER_INFO_OK:
		case ID.FIND_PWD_SUCCESS:
			finish();
			break;
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_register);
	}

	@Override
	protected void findViewById() {
		backImg = findViewById(R.id.back_img);
		regPhoneEdit = (EditText) findViewById(R.id.reg_phone_edit);
		doneBtn = (Button) findViewById(R.id.done_btn);
		protocolView = findViewById(R.id.register_protol);
		title = (TextView) findViewById(R.id.title);
		protocolContainer = findViewById(R.id.protocol_container);
		changePhoneTip = findViewById(R.id.change_phone_tip);
	}

	@Override
	protected void setListener() {
		backImg.setOnClickListener(this);
		doneBtn.setOnClickListener(this);
		protocolView.setOnClickListener(this);
		regPhoneEdit.addTextChangedListener(this);
	}

	@Override
	protected void processLogic() throws Exception {
		// processLogic sets up the title, hint, button text and which blocks are visible for the
		// mode.
		operType = getIntent().getIntExtra("oper_type", REGISTER);
		if (FORGET_PWD == operType) {
			regPhoneEdit.setHint(R.string.tip_input_reg_phone);
			title.setText(R.string.forget_pwd);
			protocolContainer.setVisibility(View.GONE);
			doneBtn.setText(R.string.next_step);
		} else if (CHANGE_PHONE == operType) {
			regPhoneEdit.setHint(R.string.tip_input_change_phone);
			title.setText(R.string.change_phone);
			doneBtn.setText(R.string.change);
			changePhoneTip.setVisibility(View.VISIBLE);
			protocolContainer.setVisibility(View.GONE);
		} else {
			//获取SIM卡电话号码
			phone = Util.getTelephoneNumber(this);
			// A valid number starting with "+86" or "86" keeps only its last 11 characters; a
			// 14-character "+86…" string is cut from index 3.
			if (phone != null && Util.isMobileNO(phone) && (phone.startsWith("+86") || phone.startsWith("86"))) {
				phone = phone.substring(phone.length() - 11);
			}
			// The number is prefilled only if it passes validation again after trimming.
			if (!TextUtils.isEmpty(phone) && Util.isMobileNO(phone)) {
				regPhoneEdit.setText(phone);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_img:
			finish();
			break;
		case R.id.done_btn:
			if (!NetworkUtil.isNetworkAvailable(this)) {
				Util.showToast(context, R.string.tip_network_unavailable, 0);
				return;
			}
			inputPhone = Util.getText(regPhoneEdit);
			// A null from Util.getText stops with the "input phone" toast before validation runs.
			if (inputPhone == null) {
				Util.showToast(this, R.string.tip_input_phone);
				return;
			}
			if (!Util.isMobileNO(inputPhone)) {
				Util.showToast(this, R.string.tip_phone_error);
				return;
			}

			closeDialog();
			// Typing exactly the SIM number skips the confirmation dialog.
			if (inputPhone.equals(phone)) {
				showDialog(context.getResources().getString(R.string.tip_register_waiting));
				new CheckPhoneTask().execute(inputPhone);
			} else {
				normalDialog = DialogUtil.createDialog(this, DialogUtil.TYPE_NORMAL);
				normalDialog.setTitle(R.string.title_confirm_phone);
				String content = getResources().getString(R.string.label_input_phone) + inputPhone;
				SpannableStringBuilder style = new SpannableStringBuilder(content);
				// The message is coloured at a fixed offset: characters 0 to 6 get text_color and
				// the rest, which holds the typed number, get text_selected.
				style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_selected)), 6, content.length(),
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color)), 0, 6,
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

				normalDialog.setContent(style);
				normalDialog.show();
				normalDialog.setNegativeButton(R.string.cancel, null);
				// Confirming re-sends the number stored in inputPhone, so a later edit made before
				// confirming is not picked up.
				normalDialog.setPositiveButton(R.string.confirm, new CloudDialog.DialogCallback() {
					@Override
					public void perform() {
						showDialog(getString(R.string.tip_register_waiting), 50,false);
						new CheckPhoneTask().execute(inputPhone);
					}
				});
			}

			break;
		case R.id.register_protol:
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("url", App.APP_REGISTER_PROTOCOL);
			intent.putExtra("title", getString(R.string.register_protocol_name));
			startActivity(intent);
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (!TextUtils.isEmpty(Util.getText(regPhoneEdit))) {
			doneBtn.setEnabled(true);
		} else {
			doneBtn.setEnabled(false);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	/**
	 * Passes the checked number under "mobilePhone" and the current mode under "oper_type" to the
	 * next step.
	 */
	private void toConfirm() {
		Intent intent = new Intent(this, RegConfirmActivity.class);
		intent.putExtra("mobilePhone", inputPhone);
		intent.putExtra("oper_type", operType);
		startActivity(intent);
	}
}
