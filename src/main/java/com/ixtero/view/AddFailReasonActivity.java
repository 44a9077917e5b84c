/*
 * Shows reasons an add can fail and, unless the screen was opened for hand adding, a button that
 * starts a hand add. It closes when a bind-success message reaches handleMsg. It passes on the
 * bind type and scanned code it was opened with.
 */
package com.ixtero.view;

import android.content.Intent;
import android.os.Message;
import android.view.View;

import com.garrevan.lib.util.ID;
import com.garrevan.lib.view.BaseActivity;

public class AddFailReasonActivity extends BaseActivity implements View.OnClickListener{
	private View back;
	private View handAddBtn;
	private String  bindType;
	private String scanCode;
	private View tipHandAdd;
	@Override
	protected void handleMsg(Message msg) {
        switch (msg.what) {
        case ID.MSG_DEVICE_BIND_SUCCESS:
        	finish();
            break;
        }
	}

	@Override
	protected void processLogic() throws Exception {
		bindType = getIntent().getStringExtra("bindDevice");
		scanCode = getIntent().getStringExtra("deviceCode");
		// With no oper_type extra the mode defaults to DEVICE_ADD_SMART and the button stays
		// visible. APBindDeviceActivity opens this screen with DEVICE_ADD_HAND, which hides the
		// button and its tip.
		if(getIntent().getIntExtra("oper_type", CategoryListActivity.DEVICE_ADD_SMART) == CategoryListActivity.DEVICE_ADD_HAND){
			handAddBtn.setVisibility(View.GONE);
			tipHandAdd.setVisibility(View.GONE);

		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_add_fail_reason);
	}

	@Override
	protected void findViewById() {
		back = findViewById(R.id.back_img);
		handAddBtn = findViewById(R.id.hand_add_btn);
		tipHandAdd = findViewById(R.id.tip_hand_add);
	}

	@Override
	protected void setListener() {
		back.setOnClickListener(this);
		handAddBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
	        switch (view.getId()) {
	            case R.id.back_img:
	                finish();
	                break;
	            case R.id.hand_add_btn:
	            	resolveFail();
	                break;
		}
	}
	private void resolveFail(){
		Intent bindIntent = new Intent(this,AddGuideActivity.class);
		bindIntent.putExtra("oper_type", CategoryListActivity.DEVICE_ADD_HAND);
		// A device_model extra sends the user to AddGuideActivity in hand mode. Without one,
		// APBindDeviceActivity opens directly.
		String model = getIntent().getStringExtra("device_model");
		bindIntent.putExtra("device_model", model);
        if (model != null) {
            bindIntent.putExtra("bindDevice", bindType);
            bindIntent.putExtra("deviceCode", scanCode);
            startActivity(bindIntent);
        } else {
            Intent i = new Intent(this,APBindDeviceActivity.class);
            i.putExtra("bindDevice", bindType);
            i.putExtra("deviceCode", scanCode);
            startActivity(i);
        }
	}
}
