/*
 * Shows and changes whether the user receives official account pushes, using a switch image. A tap
 * runs OfficialSubcribeTask with "0" or "1" and updates isOfficialOn at once. The result comes
 * back to handleMsg, which redraws the switch on success or restores the flag on failure.
 */
package com.ixtero.view;

import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.garrevan.lib.core.CloudDialog;
import com.garrevan.lib.domain.User;
import com.garrevan.lib.service.MessageManager;
import com.garrevan.lib.task.OfficialSubcribeTask;
import com.garrevan.lib.util.DialogUtil;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.NetworkUtil;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.view.BaseActivity;

public class MessageSettingActivity extends BaseActivity implements
		View.OnClickListener {
	private CloudDialog dialog;
	private final static String OFFICIAL_SUBCRIBE_ON = "1", OFFICIAL_SUBCRIBE_OFF =  "0";
	private View back;
	private ImageView officialImg, deviceImg;
	/**
	 * Holds the requested state ahead of the server reply; the switch image changes only when
	 * SUBSCRIBE_SUCC arrives.
	 */
	private boolean isOfficialOn;

	@Override
	protected void handleMsg(Message msg) {
		switch (msg.what) {
		// 修改公众号推送设置后结果处理
		case ID.SUBSCRIBE_SUCC:
			if (isOfficialOn) {
				officialImg.setImageResource(R.drawable.switch_on);
			} else {
				officialImg.setImageResource(R.drawable.switch_off);
			}
			Global.instance().refreshUserInfo();
			break;
		case ID.SUBSCRIBE_FAIL:
			// Undoes the early change made in onClick; the image was never switched, so it still
			// matches the restored flag.
			isOfficialOn = !isOfficialOn;
			Util.showToast((String) msg.obj);
			break;
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_message_setting);
	}

	@Override
	protected void findViewById() {
		back = findViewById(R.id.back_img);
		officialImg = (ImageView) findViewById(R.id.msg_set_official_img);
		deviceImg = (ImageView) findViewById(R.id.msg_set_device_img);
	}

	@Override
	protected void setListener() {
		back.setOnClickListener(this);
		officialImg.setOnClickListener(this);
		deviceImg.setOnClickListener(this);
	}

	@Override
	protected void processLogic() throws Exception {
		User user = Global.instance().getUser();

		// A missing user or subscribe value is treated as on. A value other than "1" or "0" leaves
		// the flag false and the image as the layout has it.
		if (null != user && user.getSubscribe() != null) {
			if ("1".equals(user.getSubscribe())) {
				isOfficialOn = true;
				officialImg.setImageResource(R.drawable.switch_on);
			} else if ("0".equals(user.getSubscribe())) {
				isOfficialOn = false;
				officialImg.setImageResource(R.drawable.switch_off);
			}
		} else {
			isOfficialOn = true;
			officialImg.setImageResource(R.drawable.switch_on);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_img:
			this.finish();
			break;
		case R.id.msg_set_official_img:// 公众号消息接受开关
			if (!NetworkUtil.isNetworkAvailable(this)) {
				Util.showToast(R.string.tip_network_unavailable);
				break;
			}
			// Turning off needs confirmation in a dialog. Turning on runs directly, but only with
			// a saved login and a connected MessageManager; otherwise the tap does nothing.
			if (isOfficialOn) {
				dialog = DialogUtil.createDialog(this, DialogUtil.TYPE_NORMAL);
				dialog.setTitle(getResources().getString(
						R.string.me_msg_official));
				dialog.hideTitle();
				dialog.setContent(getResources().getString(
						R.string.me_msg_official_tip));
				dialog.setPositiveButton(null, new CloudDialog.DialogCallback() {
					@Override
					public void perform() {
						new OfficialSubcribeTask()
								.execute(new String[] { OFFICIAL_SUBCRIBE_OFF });
						MessageSettingActivity.this.isOfficialOn = false;
					}
				});
				dialog.show();
			} else {
				if (Global.instance().isSaveLogin()
						&& MessageManager.instance().isConnected()) {
					new OfficialSubcribeTask()
							.execute(new String[] { OFFICIAL_SUBCRIBE_ON });
					isOfficialOn = true;
				}

			}
			break;
		default:
			break;
		}
	}
}
