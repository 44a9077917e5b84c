package com.garrevan.lib.widget;

import android.view.View;

import com.garrevan.lib.R;
import com.garrevan.lib.domain.Device;
import com.garrevan.lib.service.ConfigManager;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.util.Constant;
import com.garrevan.lib.view.BaseActivity;

import java.io.File;

/**
 * Help page of a device page menu (help_page layout): the model's help file (config "help", a file
 * of the package's help/ folder) of the device "deviceId".
 */
public class HelpView extends BaseActivity {
	private android.webkit.WebView content;

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.help_page);
	}

	@Override
	protected void findViewById() {
		content = (android.webkit.WebView) findViewById(R.id.help_content);
	}

	@Override
	protected void setListener() {
		findViewById(R.id.btn_help_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
			}
		});
	}

	@Override
	protected void processLogic() throws Exception {
		String deviceId = getIntent().getStringExtra("deviceId");
		Device device = DeviceManager.instance().getDevice(deviceId);
		Config config = ConfigManager.getConfigById(deviceId);
		if (device != null && config != null && config.getHelp() != null) {
			content.loadUrl("file://" + Constant.SOFT_PATH + File.separator + device.getFolderName() + "/help/"
					+ config.getHelp());
		}
	}
}
