/*
 * Shows a device's name, version state and an introduction image, and links to the feedback and
 * module upgrade screens. processLogic looks up the device from the "deviceId" extra, uses its
 * stored upgrade message or starts GetDeviceVersionTask, then requests the introduction JSON. HTTP
 * results arrive in onSuccess or onFailure, which pass them on as Global messages: position -1
 * marks the introduction request, and any other value is an image index. handleMsg then starts one
 * image download per "data" entry and shows each loaded image in lableImg.
 */
package com.ixtero.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrevan.lib.domain.Device;
import com.garrevan.lib.domain.HttpParam;
import com.garrevan.lib.message.ModuleUpdateMessage;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.HttpManager;
import com.garrevan.lib.task.GetDeviceVersionTask;
import com.garrevan.lib.util.Constant;
import com.garrevan.lib.util.Errors;
import com.garrevan.lib.util.FileUtil;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.NetworkUtil;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.view.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备关于界面
 */
@SuppressLint("NewApi")
public class DeviceAboutActivity extends BaseActivity implements
		View.OnClickListener {
	// 返回
	private View back;
	// 当前设备
	private Device device;
	private ImageView lableImg;
	// 设备标签
	private TextView lableTxt;
	// 帮助
	private TextView helpTxt;
	// 意见反馈
	private TextView feedbackTxt;
	// 模块升级信息
	private ModuleUpdateMessage updateMsg;
	// 版本布局，用于设置版本升级监听
	private RelativeLayout versionLayout;
	// 版本图标
	private ImageView versionImg;
	// 版本内容
	private TextView versionTxt;
	// 是否需要版本升级
	private boolean needUpdate = false;
	/**
	 * Holds the "data" array from the last introduction reply; each entry's "image" URL is
	 * downloaded with the entry's index as its position.
	 */
	private JSONArray dataArray = null;

	@Override
	protected void handleMsg(Message msg) {
		switch (msg.what) {
		/******************** 设备信息 ********************/
		// 模块升级消息
		case ID.GET_DEVICE_VERSION:
			ModuleUpdateMessage tempMsg = (ModuleUpdateMessage) msg.obj;
			// Version replies for other devices are ignored by matching the reply's did against
			// the device shown.
			if (tempMsg != null && device != null
					&& device.getId().equals(tempMsg.getDid())) {
				updateMsg = tempMsg;
				updateMsg.setName(device.getName());
				showVersion();
			}
			break;
		case ID.DEVICE_INTRO_SUCCESS:
			// 添加图片
			JSONObject obj = (JSONObject) msg.obj;
			try {
				dataArray = obj.getJSONArray("data");
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject data = dataArray.getJSONObject(i);
					String imgName = data.getString("image");
					imgName = imgName.substring(imgName.lastIndexOf("/") + 1);
					// Each image is fetched into the "AddPic" folder, and its loop index is passed
					// as the position so onSuccess does not mistake it for the introduction
					// request (-1).
					HttpManager.load(new HttpParam(
							data.getString("image"), i, this, "AddPic"));
				}
			} catch (JSONException e) {
				Log.e(TAG, "服务器返回信息格式不正确，解析设备引导信息失败");
				e.printStackTrace();
			}
			break;
		case ID.LOAD_IMG_OK:
			// 添加图片
			JSONObject jsonMsg = (JSONObject) msg.obj;
			Log.i("ccj", "LOAD_IMG_OK:");
			try {
				int position = jsonMsg.getInt("position");
				Log.i(TAG, "图片" + position + "加载完成.");
				// Every loaded image replaces the previous one in the same view, so with several
				// entries the one that finishes last stays on screen.
				lableImg.setImageDrawable(FileUtil.loadImg("AddPic",
						jsonMsg.getString("fileName")));
			} catch (JSONException e) {
				Log.e(TAG, "服务器返回信息格式不正确，解析设备引导信息失败");
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_device_about);
	}

	@Override
	protected void findViewById() {
		back = this.findViewById(R.id.back_img);
		lableImg = (ImageView) this.findViewById(R.id.lable_img);
		lableTxt = (TextView) this.findViewById(R.id.lable_txt);
		helpTxt = (TextView) this.findViewById(R.id.help_txt);
		feedbackTxt = (TextView) this.findViewById(R.id.feedback_txt);
		versionLayout = (RelativeLayout) this.findViewById(R.id.version_layout);
		versionImg = (ImageView) this.findViewById(R.id.version_img);
		versionTxt = (TextView) this.findViewById(R.id.version_txt);
	}

	@Override
	protected void setListener() {
		back.setOnClickListener(this);
		helpTxt.setOnClickListener(this);
		feedbackTxt.setOnClickListener(this);
		versionLayout.setOnClickListener(this);
	}

	@Override
	protected void processLogic() throws Exception {
		String deviceId = getIntent().getStringExtra("deviceId");
		// device stays null when the extra is missing or unknown. The name, the version request
		// and the description load are then skipped, and showVersion falls back to the plain
		// version text.
		device = DeviceManager.instance().getDevice(deviceId);
		if (device != null) {
			lableTxt.setText(device.getName());
			if (device.getUpgradeMsg() != null) {
				updateMsg = device.getUpgradeMsg();
			}
		}
		if (updateMsg == null && device != null) {
			// 无升级信息时，请求设备版本信息
			new GetDeviceVersionTask().execute(deviceId);
		}
		// 显示版本信息
		showVersion();
		// 获取设备引导信息
		loadDesc();
	}

	private void showVersion() {
		String version = null;

		// needUpdate becomes true when either the new cloud version or the new module version is
		// non-empty, and it controls both the badge and the action of the version row.
		if (updateMsg != null) {
			// 有新版本时显示提示图标
			if (TextUtils.isEmpty(updateMsg.getNewCloudVersion())
					&& TextUtils.isEmpty(updateMsg.getNewModuleVersion())) {
				needUpdate = false;
				versionImg.setVisibility(View.GONE);
			} else {
				needUpdate = true;
				versionImg.setVisibility(View.VISIBLE);
			}
			// 显示当前版本
			if (!TextUtils.isEmpty(updateMsg.getCloudVersion())) {
				// The cloud version takes precedence over the module version. For example, with an
				// empty cloud version and module version "1.2", the text is device_latest_version
				// filled with "1.2".
				version = getString(R.string.device_latest_version,
						updateMsg.getCloudVersion());
			} else if (!TextUtils.isEmpty(updateMsg.getModuleVersion())) {
				version = getString(R.string.device_latest_version,
						updateMsg.getModuleVersion());
			} else {
				version = getString(R.string.me_latest_version, "");
			}
		} else {
			// 无升级信息，隐藏提示图标
			needUpdate = false;
			versionImg.setVisibility(View.GONE);
			version = getString(R.string.me_latest_version, "");
		}

		versionTxt.setText(version);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_img:
			finish();
			break;
		case R.id.help_txt:
			Util.showToast(R.string.no_develop);
			break;
		case R.id.feedback_txt:
			// 意见反馈
			if (NetworkUtil.isNetworkAvailable(this)) {
				// Feedback passes the device type as "deviceModel"; with no device, the tap does
				// nothing.
				if (device != null) {
					Intent intent = new Intent(this, Feedback.class);
					intent.putExtra("deviceModel", device.getType());
					startActivity(intent);
				}
			} else {
				Util.showToast(this, R.string.tip_network_unavailable);
			}
			break;
		case R.id.version_layout:
			if (NetworkUtil.isNetworkAvailable(this)) {
				// The upgrade screen receives the whole upgrade message as the serializable
				// "moduleInfo" extra.
				if (needUpdate) {
					// 跳转版本升级界面
					Intent intent = new Intent(this,
							ModuleUpdateActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("moduleInfo", updateMsg);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					Util.showToast(R.string.module_not_need_upgrade);
				}
			} else {
				Util.showToast(this, R.string.tip_network_unavailable);
			}
			break;
		}
	}

	private void loadDesc() {
		// Without a network, a DEVICE_INTRO_FAIL message is sent and no request is made.
		if (!NetworkUtil.isNetworkAvailable(this)) {
			Global.instance().sendMsg(ID.DEVICE_INTRO_FAIL);
			// 提示网络不可用
			Util.showToast(R.string.tip_network_unavailable);
		} else if (device != null) {
			// 加载设备描述信息
			String url = Constant.BASE_DEVICE_INTRO_URL + "/" + device.getType();
			// The URL is the intro base URL, then "/" and the device type; position -1 tags this
			// reply as the introduction in onSuccess and onFailure.
			HttpParam loadParam = new HttpParam(url, -1, this);
			HttpManager.load(loadParam);
		}
	}

	@Override
	public void onSuccess(String result, int position) {
		try {
			JSONObject json = new JSONObject(result);

			// Only a reply that has a "success" key returns early. A reply without that key, or
			// one that fails to parse, falls through to the server-unreachable message below.
			if (json != null && json.has("success")) {
				if (json.getInt("success") == 1) {
					Log.i("ccj", "position:" + position);
					if (position == -1) {
						Global.instance().sendMsg(ID.DEVICE_INTRO_SUCCESS, json);
					} else {
						// The index is written into the reply, so for a reply at position 2 the
						// LOAD_IMG_OK case reads "position" as 2.
						json.put("position", position);
						Global.instance().sendMsg(ID.LOAD_IMG_OK, json);
					}
				} else {
					// A reply whose "success" is not 1 is mapped through its "errorcode" to a
					// message from Errors; a missing "errorcode" throws and ends in the
					// server-unreachable message.
					String errCode = json.getString("errorcode");

					if (position == -1) {
						Global.instance().sendMsg(ID.DEVICE_INTRO_FAIL,
								Errors.instance().getError(errCode));

					} else {
						Global.instance().sendMsg(ID.LOAD_IMG_FAIL,
								Errors.instance().getError(errCode));
					}
				}
				return;
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		if (position == -1) {
			Global.instance().sendMsg(ID.DEVICE_INTRO_FAIL,
					Util.getString(R.string.tip_server_unconnect));
		} else {
			Global.instance().sendMsg(ID.LOAD_IMG_FAIL,
					Util.getString(R.string.tip_server_unconnect));
		}

	}

	/**
	 * A request with no response follows the same -1 split: DEVICE_INTRO_FAIL for the
	 * introduction, LOAD_IMG_FAIL for an image.
	 */
	@Override
	public void onFailure(String result, int position) {
		if (position == -1) {
			Log.e(TAG, "请求添加引导信息无响应.");
			Global.instance().sendMsg(ID.DEVICE_INTRO_FAIL,
					Util.getString(R.string.tip_server_unconnect));
		} else {
			Log.e(TAG, "请求图片" + position + "无响应.");
			Global.instance().sendMsg(ID.LOAD_IMG_FAIL,
					Util.getString(R.string.tip_server_unconnect));
		}

	}

	@Override
	public void onProgress(String result, int callCode) {
		super.onProgress(result, callCode);
	}
}
