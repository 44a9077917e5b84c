/*
 * Embeds a platform WebView. show() enables JavaScript, keeps link navigation inside the view and
 * loads url followed by text, filling in default values when either is empty. When fileName is set
 * and the device is found, show() loads that help file from local storage instead. setText reloads
 * the page with the new text appended to url.
 */
package com.garrevan.lib.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebViewClient;

import com.garrevan.lib.domain.Device;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.util.Constant;

/**
 * 网页
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebView extends BaseView {
	private String url;
	private String fileName;

	public WebView(final Context context) {
		super(context);

		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				view = new android.webkit.WebView(context);
			}
		});
	}

	@Override
	public void setText(String text, boolean tmp) {
		// The text is appended to the stored url, so the page address changes with each new text.
		super.setText(text, tmp);
		((android.webkit.WebView) view).loadUrl(url + text);
	}

	@Override
	public void show() {
		super.show();
		android.webkit.WebView web = (android.webkit.WebView) view;
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
				// Every link is loaded in this same view, and returning true stops the platform
				// from handling it elsewhere.
				view.loadUrl(url);
				return true;
			}
		});

		// The defaults are written back into the fields, so a later setText builds on the same
		// base url.
		if (TextUtils.isEmpty(url)) {
			url = "http://m.baidu.com/ssid=0/from=0/bd_page_type=1/uid=0/s?tn_1=middle&tn_2=middle&ct_2=%E6%90%9CWap&word=";
		}
		if (TextUtils.isEmpty(text)) {
			text = "菜谱";
		}
		String address = url + text;

		if (fileName != null) {

			Device device = DeviceManager.instance().getDevice(xmlContainer.getRealDeviceId());
			if (device != null) {
				// The path is SOFT_PATH/<device folder>/help/<fileName>. If the device is not
				// found, url plus text is loaded instead.
				address = "file://" + Constant.SOFT_PATH + "/" + device.getFolderName() + "/help/" + fileName;
			}
		}
		web.loadUrl(address);
	}
}
