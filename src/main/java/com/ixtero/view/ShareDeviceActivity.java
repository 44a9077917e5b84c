/*
 * Shows a device's name and icon with a QR code for sharing the device. processLogic finds the
 * device from the deviceId extra and requests a share key from the server. handleMsg turns that
 * key into a 250 dp QR bitmap stamped with the time it was made, or shows the error text. A timer
 * closes the screen after ten minutes and is cancelled in onDestroy.
 */
package com.ixtero.view;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.garrevan.lib.domain.Device;
import com.garrevan.lib.domain.HttpParam;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.util.Constant;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Log;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.view.BaseActivity;
import com.garrevan.scanlib.util.CodeUtil;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareDeviceActivity extends BaseActivity {

	private static final String TAG = ShareDeviceActivity.class.getSimpleName();
	
	private TextView name, codeTime;
	private ImageView deviceImg, codeImg;
	private Timer timer;

	@Override
	protected void handleMsg(Message msg) {
		switch (msg.what) {
		case ID.DEVICE_SHARE_CODE_SUCCESS:
			JSONObject obj = (JSONObject) msg.obj;
			try {
				String code = obj.getString("sk");
				// The 250 dp side is converted to pixels so the square bitmap keeps the same
				// physical size on any screen density.
				int size = Util.dp2px(this, 250);
				Bitmap map = CodeUtil.create2DCode(code, size, size);
				codeImg.setImageBitmap(map);
			} catch (WriterException e) {
				Log.e(TAG, "generate 2dcode fail");
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The timestamp is set even when encoding fails, since it sits outside the try.
			codeTime.setText(Util.formatTime(new Date().getTime(), "yyyy-MM-dd HH:mm"));
			break;
		case ID.DEVICE_SHARE_CODE_FAIL:
			String errorMsg = (String) msg.obj;
			Util.showToast(errorMsg);
			break;

		default:
			break;
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_share_device);
	}

	@Override
	protected void findViewById() {
		name = (TextView) findViewById(R.id.device_name);
		codeTime = (TextView) findViewById(R.id.code_time);
		deviceImg = (ImageView) findViewById(R.id.icon_device);
		codeImg = (ImageView) findViewById(R.id.code);
	}

	@Override
	protected void processLogic() throws Exception {
		String did = getIntent().getStringExtra("deviceId");
		// The device must be present in DeviceManager; the id sent to the server is taken from the
		// device found here.
		Device d = DeviceManager.instance().getDevice(did);
		getCode(d.getId());
		name.setText(d.getName());
		Drawable drawable = d.getModelIcon();
		if(drawable != null){
			Util.setBackgroundCompatible(deviceImg, drawable);
		}
		timer = new Timer();
		// 10 * 60 * 1000 ms is 600,000 ms, ten minutes after the code is requested.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				finish();
			}
		}, 10 * 60 * 1000);
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops the pending close from running after the activity is destroyed.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	public void back(View v) {
		finish();
	}

	/**
	 * 获取二维码sk
	 */
	private void getCode(String did) {
		String url = new StringBuilder(String.valueOf(Constant.HTTP_SERVER)).append("/v1.0/share/").append(did)
				.toString();
		// The request sends the API key, and sendHttp is given the two message ids that handleMsg
		// handles.
		HttpParam param = new HttpParam(url, 0, this);
		param.setNeedApikey(true);
		sendHttp(param, ID.DEVICE_SHARE_CODE_SUCCESS, ID.DEVICE_SHARE_CODE_FAIL);
	}

}
