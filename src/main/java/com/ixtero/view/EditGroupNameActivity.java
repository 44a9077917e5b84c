/*
 * Collects a name for a new group. The add button stays enabled only while the field holds text.
 * selectDevices passes the name and an isAddGroup flag to SelectDeviceActivity and waits for its
 * result. When that screen returns RESULT_OK for the same request code, this screen closes too.
 */
package com.ixtero.view;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garrevan.lib.util.Util;
import com.garrevan.lib.view.BaseActivity;

public class EditGroupNameActivity extends BaseActivity implements TextWatcher {

	private EditText groupNameEditText;
	private Button addGroupBtn;
	/**
	 * Request code sent with the device selection screen and checked again when its result comes
	 * back.
	 */
	private int requestCode = 1;
	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.edit_group_name);
	}

	@Override
	protected void findViewById() {
		groupNameEditText = (EditText) findViewById(R.id.group_name);
		addGroupBtn = (Button) findViewById(R.id.add_group_btn);
		
	}

	@Override
	protected void setListener() {
		groupNameEditText.addTextChangedListener(this);
	}

	@Override
	protected void processLogic() throws Exception {

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void back(View view) {
		onBackPressed();
	}
	
	public void selectDevices(View view) {
		Intent selectDeviceIntent = new Intent(context, SelectDeviceActivity.class);
		selectDeviceIntent.putExtra("isAddGroup", true);
		selectDeviceIntent.putExtra("groupName", groupNameEditText.getText().toString());
		startActivityForResult(selectDeviceIntent, requestCode);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both checks must pass; a cancelled selection or another request leaves this screen open.
		if(resultCode == Activity.RESULT_OK && requestCode == this.requestCode){
			onBackPressed();
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Reads the field itself through Util.getText rather than the passed CharSequence.
		if(!TextUtils.isEmpty(Util.getText(groupNameEditText))) {
			addGroupBtn.setEnabled(true);
		} else {
			addGroupBtn.setEnabled(false);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

}
