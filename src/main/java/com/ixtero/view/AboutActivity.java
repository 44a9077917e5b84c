/*
 * Shows the app version, a QR code for a fixed download URL and a share button. processLogic fills
 * the views and prepares ShareManager once, so a click on the share button only needs to open its
 * dialog.
 */
package com.ixtero.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ixtero.adapter.App;
import com.ixtero.adapter.ShareManager;
import com.garrevan.lib.util.NetworkUtil;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.view.BaseActivity;
import com.garrevan.scanlib.util.CodeUtil;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

	private View back;
	private View btnShare;
	private TextView versionTxt;
	private TextView codeTxt;
	private String url;
	private Bitmap bitmap;
	private ShareManager shareManager;

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_about);
	}

	@Override
	protected void findViewById() {
		back = findViewById(R.id.back_img);
		versionTxt = (TextView) findViewById(R.id.about_version_txt);
		codeTxt = (TextView) findViewById(R.id.about_code_img);
		btnShare = findViewById(R.id.btn_share);
	}

	@Override
	protected void setListener() {
		back.setOnClickListener(this);
		btnShare.setOnClickListener(this);
	}

	@Override
	protected void processLogic() throws Exception {
		String version = Util.getVersion(this);
		versionTxt.setText(getResources().getString(R.string.me_version) + version);
		url = App.SCAN_DOWNLOAD_URL;
		// With an empty URL no QR code is drawn and the text view gets no top image.
		if (!TextUtils.isEmpty(url)) {
			// The current time in milliseconds is appended as a query string, so each opening
			// encodes a different text. The code is 200 dp square, converted to pixels.
			bitmap = CodeUtil.create2DCode(url + "?" + System.currentTimeMillis(), Util.dp2px(this, 200), Util.dp2px(this, 200));
			codeTxt.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(), bitmap), null, null);
		}
		shareManager = new ShareManager(this);
		// Platforms and content are set before any click, because the share button only calls
		// createShareDialog.
		shareManager.configPlatforms();
		setShareContent();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_img:
			finish();
			break;
		case R.id.btn_share:
			// Sharing needs a network. Without one a toast is shown and no dialog opens.
			if (NetworkUtil.isNetworkAvailable(this)) {
				shareManager.createShareDialog();
			} else {
				Util.showToast(this, R.string.tip_network_unavailable);
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setShareContent() {
		// The share text is share_content_app formatted with a fixed page address, and the
		// launcher icon is the image.
		shareManager.setShareString(getString(R.string.share_content_app, "http://a.app.qq.com/o/simple.jsp?pkgname=com.ixtero.view"));
		shareManager.setShareImg(R.drawable.ic_launcher);
	}
}
