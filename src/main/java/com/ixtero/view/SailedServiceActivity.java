/*
 * Shows an after-sales menu: feedback opens Feedback, common problems opens a web page in
 * WebViewActivity, and repair, warranty query and outlet query only show a "not developed" toast.
 */
package com.ixtero.view;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garrevan.lib.util.Util;
import com.garrevan.lib.view.BaseActivity;

/**
 * 售后服务页面
 *	
 */
public class SailedServiceActivity extends BaseActivity implements View.OnClickListener {

	/** 导航栏--返回按钮图标 **/
	private View back;
	/** 常见问题 **/
	private TextView problemTxt;
	/** 意见反馈 **/
	private TextView feedbackTxt;
	/** 设备报修 **/
	private TextView repairTxt;
	/** 保修查询 **/
	private TextView queryTxt;
	/** 网点查询 **/
	private TextView networkTxt;

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_sailed_service);
	}

	@Override
	protected void findViewById() {
		back = findViewById(R.id.back_img);
		problemTxt = (TextView) findViewById(R.id.problem_txt);
		feedbackTxt = (TextView) findViewById(R.id.feedback_txt);
		repairTxt = (TextView) findViewById(R.id.repair_txt);
		queryTxt = (TextView) findViewById(R.id.query_txt);
		networkTxt = (TextView) findViewById(R.id.network_txt);
	}

	@Override
	protected void setListener() {
		back.setOnClickListener(this);
		problemTxt.setOnClickListener(this);
		feedbackTxt.setOnClickListener(this);
		repairTxt.setOnClickListener(this);
		queryTxt.setOnClickListener(this);
		networkTxt.setOnClickListener(this);
	}

	/**
	 * Has no setup logic; the screen only routes taps.
	 */
	@Override
	protected void processLogic() throws Exception {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_img:
			finish();
			break;
		case R.id.feedback_txt:
			startActivity(new Intent(this, Feedback.class));
			break;
		case R.id.problem_txt:
			Intent intent = new Intent(this, WebViewActivity.class);
			// The current time is added as the "r" query value, so each open requests a distinct
			// URL.
			intent.putExtra("url", "http://app.vendor.example/wap-ques/ques.html?r="+System.currentTimeMillis());
			intent.putExtra("title", getString(R.string.common_problem));
			startActivity(intent);
			break;
		// These three entries share one toast and open no screen.
		case R.id.repair_txt:
		case R.id.query_txt:
		case R.id.network_txt:
			Util.showToast(R.string.no_develop);
			break;
		}

	}

}
