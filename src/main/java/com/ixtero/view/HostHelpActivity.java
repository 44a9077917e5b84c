/*
 * Static help screen: loadViewLayout shows the help layout, and setListener makes the back image
 * close it.
 */
package com.ixtero.view;

import android.view.View;

import com.garrevan.lib.view.BaseActivity;

/**
 * 说明共享设备主人(主容器)的权限(activity_host_help)。
 */
public class HostHelpActivity extends BaseActivity {

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_host_help);
	}

	@Override
	protected void setListener() {
		// back_img must exist in activity_host_help, or findViewById returns null here.
		findViewById(R.id.back_img).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
