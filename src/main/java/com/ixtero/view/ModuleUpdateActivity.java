/*
 * Shows one module update described by the "moduleInfo" extra, lets the user confirm it, and
 * follows progress messages for that device. processLogic fills the labels and decides from the
 * version types whether leaving is blocked. The update button opens a confirm dialog whose
 * positive callback calls toUpgrade, which hands the message to MessageManager and starts a
 * one-second watchdog. Each matching MSG_MODULE_PROGRESS message resets the countdown to 10 and
 * updates the bar through showStatus; ten ticks with no message, or a fail status, bring up the
 * fail dialog. Success or failure sets canBack, so even a forced update can then be left.
 */
package com.ixtero.view;

import android.annotation.SuppressLint;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrevan.lib.core.CloudDialog;
import com.garrevan.lib.domain.Device;
import com.garrevan.lib.message.ModuleProgressMessage;
import com.garrevan.lib.message.ModuleUpdateMessage;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.MessageManager;
import com.garrevan.lib.util.DialogUtil;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.TYPE;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.view.BaseActivity;
import com.garrevan.lib.widget.custom.TextProgressBar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 模块升级界面
 * 
 */
@SuppressLint({ "SimpleDateFormat", "NewApi" })
public class ModuleUpdateActivity extends BaseActivity implements View.OnClickListener {

	private View back;
	private ImageView lableImg;
	private TextView lableTxt, nameTxt, versionTxt, timeTxt, contentTxt, titleTxt;
	private Button updateBtn;
	private ModuleUpdateMessage updateMsg;
	private TextProgressBar progressBar;
	private int progress;
	private String status;
	private Device device;
	private Timer timer;
	// Watchdog countdown in seconds: the timer thread decrements it and handleGrade resets it to
	// 10, both under the activity's monitor.
	private int seconds = 10;
	// Lets only the first toUpgrade call create the watchdog timer; later calls still resend the
	// update message.
	private boolean firstClick = true;
	private CloudDialog dialog, failDialog;
	// ModuleView.ALLOW_CANCLE or NOT_ALLOW_CANCLE from processLogic; it stays 0 without a
	// moduleInfo extra, which the back checks treat as cancellable.
	private int type;
	// Set once the update ends in success or failure, so back works even for a forced update.
	private boolean canBack = false;
	// Shown on screen and in the fail dialog; the cloud version wins over the module version, and
	// it stays null if neither is set.
	private String version = null;

	@Override
	protected void handleMsg(Message msg) {
		switch (msg.what) {
		case ID.MSG_MODULE_PROGRESS:
			handleGrade(msg);
			break;
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_module_upgrade);
		// May be null when the extra is absent; processLogic then leaves every view at its layout
		// default.
		updateMsg = (ModuleUpdateMessage) getIntent().getSerializableExtra("moduleInfo");
	}

	@Override
	protected void findViewById() {
		back = findViewById(R.id.back_img);
		updateBtn = (Button) findViewById(R.id.update_btn);
		lableTxt = (TextView) findViewById(R.id.lable_txt);
		nameTxt = (TextView) findViewById(R.id.name_txt);
		lableImg = (ImageView) findViewById(R.id.lable_img);
		versionTxt = (TextView) findViewById(R.id.version_txt);
		timeTxt = (TextView) findViewById(R.id.time_txt);
		contentTxt = (TextView) findViewById(R.id.content_txt);
		titleTxt = (TextView) findViewById(R.id.title_txt);
		progressBar = (TextProgressBar) findViewById(R.id.update_progress);
	}

	@Override
	protected void setListener() {
		back.setOnClickListener(this);
		updateBtn.setOnClickListener(this);
		progressBar.setOnClickListener(this);
	}

	@Override
	protected void processLogic() throws Exception {
		progressBar.setMax(100);
		progressBar.setProgress(0);
		status = Util.getString(R.string.type_download_begin);
		if (updateMsg != null) {
			device = DeviceManager.instance().getDevice(updateMsg.getDid());
			if (device != null) {
				Util.setBackgroundCompatible(lableImg, device.getModelIcon());
			}
			if (!TextUtils.isEmpty(updateMsg.getName()))
				nameTxt.setText(updateMsg.getName());
			if (!TextUtils.isEmpty(updateMsg.getNewCloudVersion())) {
				version = updateMsg.getNewCloudVersion();
			} else if (!TextUtils.isEmpty(updateMsg.getNewModuleVersion())) {
				version = updateMsg.getNewModuleVersion();
			}
			versionTxt.setText(version);

			String time;
			if (!TextUtils.isEmpty(updateMsg.getVersionTime())) {
				// Keeps only the date part before the first 'T', so a value of the form
				// yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd.
				time = updateMsg.getVersionTime().substring(0, updateMsg.getVersionTime().indexOf("T"));
			} else if (!TextUtils.isEmpty(updateMsg.getModuleTime())) {
				time = updateMsg.getModuleTime().substring(0, updateMsg.getModuleTime().indexOf("T"));
			} else {
				// With no time from either source, today's date is shown in the same yyyy-MM-dd
				// form.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				time = dateFormat.format(new Date());
			}
			timeTxt.setText(time);

			StringBuffer sb = new StringBuffer();
			if (!TextUtils.isEmpty(updateMsg.getVersionInfo())) {
				sb.append(updateMsg.getVersionInfo());
			}
			if (!TextUtils.isEmpty(updateMsg.getModuleVersionInfo())) {
				// A newline separates the two notes; if only the module note exists, the text
				// starts with an empty line.
				sb.append("\n").append(updateMsg.getModuleVersionInfo());
			}
			contentTxt.setText(sb.toString());

			// Version type 2 on either part marks a forced update: back is hidden and the title
			// gets a fixed left padding of 32 pixels.
			if(updateMsg.getVersionType() == 2 || updateMsg.getModuleVersionType() == 2) {
				type = ModuleView.NOT_ALLOW_CANCLE;
				back.setVisibility(View.GONE);
				titleTxt.setPadding(32, 0, 0, 0);
			} else {
				type = ModuleView.ALLOW_CANCLE;
				back.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean flag = false;
		if((keyCode == KeyEvent.KEYCODE_BACK)&&(event.getAction()==KeyEvent.ACTION_DOWN)){
			// Back finishes only when the update is cancellable or has ended; the key is consumed
			// either way, so a forced update cannot be dismissed early.
			if(type != ModuleView.NOT_ALLOW_CANCLE || canBack) {
				finish();				
			}
			flag = true;
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_img:
			if(type != ModuleView.NOT_ALLOW_CANCLE || canBack) {
				finish();				
			}
			break;
		case R.id.update_btn:
			showConfirmDialog();
			break;
		}
	}

	private void handleGrade(Message msg) {
		ModuleProgressMessage progressMsg = (ModuleProgressMessage) msg.obj;
		// Drops progress for any other device, or when either id is missing.
		if (progressMsg == null || progressMsg.getDid() == null || updateMsg == null || updateMsg.getDid() == null
				|| !progressMsg.getDid().equals(updateMsg.getDid()))
			return;

		synchronized (this) {
			// Any matching progress message restarts the 10-second countdown.
			seconds = 10;
		}
		int currStatus = progressMsg.getStatus();
		// showStatus runs first because it sets the status text used below and handles the success
		// and fail end states.
		showStatus(currStatus);
		progress = progressMsg.getProgress();
		progressBar.setProgress(progress);

		// While downloading or upgrading, the bar reads the status, a space and the percent, e.g.
		// progress 42 gives the status text followed by 42%.
		if (currStatus == TYPE.TYPE_DOWNLOAD_GONING || currStatus == TYPE.TYPE_UPGRADE_GONING) {
			progressBar.setText(status + " " + progress + "%");
		} else if (currStatus == TYPE.TYPE_UPGRADE_SUCCESS) {
			// On success the bar is hidden and the label says no update is needed.
			progressBar.setVisibility(View.GONE);
			lableTxt.setText(Util.getString(R.string.module_not_need_upgrade));
		} else {
			progressBar.setText(status);
		}
	}

	// Maps a status code to its text; an unknown code keeps the previous text.
	private void showStatus(int s) {
		switch (s) {
		case TYPE.TYPE_DOWNLOAD_BEGIN:
			status = Util.getString(R.string.type_download_begin);
			break;
		case TYPE.TYPE_DOWNLOAD_GONING:
			status = Util.getString(R.string.type_download_going);
			break;
		case TYPE.TYPE_DOWNLOAD_SUCCESS:
			status = Util.getString(R.string.type_download_success);
			break;
		case TYPE.TYPE_DOWNLOAD_FAIL:
			status = Util.getString(R.string.type_download_fail);
			break;
		case TYPE.TYPE_UPGRADE_BEGIN:
			status = Util.getString(R.string.type_upgrade_begin);
			break;
		case TYPE.TYPE_UPGRADE_GONING:
			status = Util.getString(R.string.type_upgrade_going);
			break;
		case TYPE.TYPE_UPGRADE_SUCCESS:
			status = Util.getString(R.string.type_upgrade_success);
			// Clears the device's pending update and stops the watchdog so it cannot show the fail
			// dialog afterwards.
			if (device != null)
				device.setUpgradeMsg(null);
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			canBack = true;
			back.setVisibility(View.VISIBLE);
			break;
		case TYPE.TYPE_UPGRADE_FAIL:
			status = Util.getString(R.string.type_upgrade_fail);
			// The watchdog keeps running here; on a later timeout showFailDialog finds its dialog
			// already built and does nothing.
			showFailDialog();
			canBack = true;
			back.setVisibility(View.VISIBLE);
			break;
		}
	}

	private void showConfirmDialog() {
		// Dismisses an earlier confirm dialog so repeated taps leave only one on screen.
		if (dialog != null) {
			dialog.dismiss();
		}

		dialog = DialogUtil.createDialog(this, DialogUtil.TYPE_NORMAL);
		dialog.setContent(getString(R.string.dialog_upgrade_warning));
		dialog.setTitle(getResources().getString(R.string.module_upgrade_tip));
		dialog.show();
		// Confirming starts toUpgrade.
		dialog.setPositiveButton("", new CloudDialog.DialogCallback() {
			@Override
			public void perform() {
				toUpgrade();
			}
		});
	}

	private void showFailDialog() {
		// Built and shown only on the first failure; later calls, from the watchdog or another
		// fail status, do nothing.
		if (failDialog == null) {
			failDialog = DialogUtil.createDialog(this, DialogUtil.TYPE_NORMAL);
			failDialog.setTitle(getResources().getString(R.string.module_upgrade_fail));
			failDialog.hideNegativeButton();
			if (!TextUtils.isEmpty(updateMsg.getName())) {
				// Content is the module name, the version label, the version and the failure text.
				failDialog.setContent(updateMsg.getName() + getString(R.string.module_version) + version + getString(R.string.dialog_upgrade_fail));
			} else {
				failDialog.setContent(getString(R.string.dialog_upgrade_fail));
			}
			failDialog.show();
			// Confirming closes the activity.
			failDialog.setPositiveButton("", new CloudDialog.DialogCallback() {
				@Override
				public void perform() {
					finish();
				}
			});
		}
	}

	private void toUpgrade() {
		if (firstClick) {
			firstClick = false;
			timer = new Timer();
			// First tick after one second, then one tick every second.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					int left;
					synchronized (ModuleUpdateActivity.this) {
						// Decremented under the activity's monitor, which handleGrade's reset also
						// uses, so a reset between read and write is not lost.
						left = --seconds;
					}
					if (left <= 0) {
						runOnUiThread(new Runnable() {
							public void run() {
								// Checked on the UI thread because success, onDestroy or an
								// earlier timeout may already have cleared the timer.
								if (timer == null)
									return;
								showFailDialog();
								timer.cancel();
								timer = null;
							}
						});
					}
				}
			}, 1000, 1000);
		}
		progressBar.setProgress(0);
		updateBtn.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		// Sent on every call, so confirming again resends the same update message.
		MessageManager.instance().updateModuleMessage(updateMsg);
	}

	protected void onDestroy() {
		// Stops the watchdog so its ticks do not post work for a destroyed activity.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}
}
