/*
 * findViewById builds the CaptureHandler, which calls onScanResult or onCameraError on the main
 * thread. Bind requests go through MessageManager, and their outcome arrives in handleMsg. bindTip
 * is set before each request so the success toast matches the kind of bind. The capture handler
 * takes no more frames after a result, so every path that stays on this screen calls
 * capture.restart().
 */
package com.ixtero.view;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.garrevan.lib.service.MessageManager;
import com.garrevan.lib.util.AddDeviceUtil;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.view.BaseActivity;
import com.garrevan.scanlib.decode.CaptureHandler;

/**
 * 扫描二维码(activity_scan_code，摄像头预览在 camera_container 里)：32位分享码绑定别人分享的设备，
 * 产品码(如 300GLZ024M01)进入添加引导，"产品码-设备id-pin" 直接绑定，其他内容提示无效并继续扫描。
 */
public class ScanCodeActivity extends BaseActivity implements CaptureHandler.ResultListener {

	private View back;
	private CaptureHandler capture;
	private int bindTip = R.string.share_device_success;

	@Override
	protected void handleMsg(Message msg) {
		switch (msg.what) {
		case ID.MSG_DEVICE_BIND_SUCCESS:// 绑定成功
			closeDialog();
			Util.showToast(bindTip);
			finish();
			break;
		case ID.MSG_DEVICE_BIND_FAILED:
			closeDialog();
			showErrorMsg(msg.obj);
			// Failure and timeout resume scanning so another code can be tried.
			capture.restart();
			break;
		case ID.MSG_DEVICE_BIND_TIMEOUT:
			closeDialog();
			Util.showToast(R.string.tip_bind_device_timeout);
			capture.restart();
			break;
		default:
			break;
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_scan_code);
	}

	@Override
	protected void findViewById() {
		back = findViewById(R.id.back_img);
		capture = new CaptureHandler(this, (ViewGroup) findViewById(R.id.camera_container), this);
	}

	@Override
	protected void setListener() {
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onScanResult(String code) {
		// Checked in order, so a code that passes the share test never reaches the other branches.
		if (AddDeviceUtil.isShareCode(code)) {
			bindTip = R.string.share_device_success;
			showDialog(getString(R.string.tobind_device));
			MessageManager.instance().shareDevice(code);
		} else if (AddDeviceUtil.checkScanCode(code)) {
			// 产品码即设备型号，由添加引导带到配网，再用 getRealCode 与设备上报的型号核对
			Intent intent = new Intent(this, AddGuideActivity.class);
			intent.putExtra(CategoryListActivity.EXTRA_KEY_MODEL, code);
			intent.putExtra("deviceCode", code);
			// The operation type is passed through, with DEVICE_ADD_SMART as the default when the
			// caller gave none.
			intent.putExtra("oper_type", getIntent().getIntExtra("oper_type", CategoryListActivity.DEVICE_ADD_SMART));
			startActivity(intent);
			finish();
		} else if (AddDeviceUtil.canAddDirect(code)) {
			String[] parts = code.split("-");
			bindTip = R.string.tip_bind_device_success;
			showDialog(getString(R.string.tobind_device));
			// The dash-separated parts are reordered: the code "A-B-C" calls bindDevice("B", "C",
			// "A").
			MessageManager.instance().bindDevice(parts[1], parts[2], parts[0]);
		} else {
			Util.showToast(R.string.illegal_code);
			capture.restart();
		}
	}

	@Override
	public void onCameraError() {
		Util.showToast(R.string.tip_camera_permission_not_allowed);
		finish();
	}
}
