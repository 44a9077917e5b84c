/*
 * Shows a static help screen whose back button finishes the activity; processClick, which takes
 * any View, only shows the R.string.no_develop toast.
 */
package com.ixtero.view;

import android.view.View;

import com.garrevan.lib.util.Util;
import com.garrevan.lib.view.BaseActivity;

/**
 * 帮助界面
 */
public class HelpActivity extends BaseActivity implements View.OnClickListener{
	
	private View back;
	
	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_help);
	}

	@Override
	protected void findViewById() {
		back = this.findViewById(R.id.back_img);
	}

	@Override
	protected void setListener() {
		back.setOnClickListener(this);
	}

	@Override
	protected void processLogic() throws Exception {
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_img:
			finish();
			break;
		default:
			break;
		}
		
	}
	
	public void processClick(View v){
		Util.showToast(R.string.no_develop);
	}	
}
