/*
 * Shows a web page inside the app. The intent's "title" and "url" extras set the header text and
 * the first page, JavaScript is turned on, and followed links load in the same view. The on-screen
 * back control and the hardware back key both step back through the page history first. The screen
 * closes only when there is nothing left to go back to.
 */
package com.ixtero.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrevan.lib.widget.custom.ProgressWebView;

/**
 * 协议界面
 *
 */
public class WebViewActivity extends Activity {

	private String url=null;
	private ProgressWebView progressWebView;
	private RelativeLayout back;
	private TextView title;
	private String titleStr;
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.protocol_layout);
		Intent intent=getIntent();
		if(intent!=null){
			titleStr=intent.getStringExtra("title");
			url=intent.getStringExtra("url");
		}

		title=(TextView)findViewById(R.id.title);
		if(!TextUtils.isEmpty(titleStr)){
			title.setText(titleStr);
		}
		progressWebView = (ProgressWebView) findViewById(R.id.progressWebView);
		progressWebView.getSettings().setJavaScriptEnabled(true);
		// Without a url extra nothing loads and the view stays blank.
		if(!TextUtils.isEmpty(url)){
			progressWebView.loadUrl(url);
		}

		progressWebView.setWebViewClient(new MyWebViewClient());
		back=(RelativeLayout)findViewById(R.id.back_layout);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(progressWebView.canGoBack()){
					progressWebView.goBack();
				}else{
					finish();
				}
			}
		});
	}

	// Web视图
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)&&progressWebView.canGoBack()) {
			progressWebView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}


}
