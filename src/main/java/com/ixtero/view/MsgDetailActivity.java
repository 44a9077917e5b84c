/*
 * Shows one stored message from the "msgInfo" extra and marks it read. Type "2" messages show a
 * title or description chosen by level plus plain content and send MSG_NEW_DEVICE. Type "1"
 * official notices load a fetched page, a URL or plain text by level and send MSG_NEW_OFFICIAL.
 * For level "1" an OfficialNormalTask is started, and handleMsg turns a NOTIFY_NORMAL_MSG carrying
 * an OfficialNormalInfo into the page title and HTML.
 */
package com.ixtero.view;

import android.content.ContentValues;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.garrevan.lib.data.DBUtil;
import com.garrevan.lib.domain.Msg;
import com.garrevan.lib.domain.OfficialNormalInfo;
import com.garrevan.lib.task.OfficialNormalTask;
import com.garrevan.lib.util.ActionUtil;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.view.BaseActivity;

/**
 * 消息详情页面
 * 
 */
public class MsgDetailActivity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = MsgDetailActivity.class.getSimpleName();
	private View back;
	private WebView contentWeb;
	private TextView contentTxt, titleTxt, timeTxt;

	@Override
	protected void handleMsg(Message msg) {
		switch (msg.what) {
		case ID.NOTIFY_NORMAL_MSG:
			if (msg.obj != null) {
				// Its title replaces the header and its content is rendered as HTML in the web
				// view.
				OfficialNormalInfo item = (OfficialNormalInfo) msg.obj;
				refreshWebView(item);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.layout_msg_detail);
	}

	@Override
	protected void findViewById() {
		contentTxt = (TextView) findViewById(R.id.content_txt);
		titleTxt = (TextView) findViewById(R.id.title_txt);
		timeTxt = (TextView) findViewById(R.id.time_txt);
		contentWeb = (WebView) findViewById(R.id.content_web);
		back = findViewById(R.id.user_back_layout);
	}

	@Override
	protected void setListener() {
		back.setOnClickListener(this);
		contentWeb.getSettings().setDefaultTextEncodingName("UTF-8");
		// Every link is loaded in this same web view instead of being passed on.
		contentWeb.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
	}

	@Override
	protected void processLogic() throws Exception {
		Msg msg = (Msg) getIntent().getSerializableExtra("msgInfo");
		if (msg != null && msg.getType() != null) {
			// Type "2" needs a level; a type "2" message without one shows nothing here but is
			// still marked read below.
			if ("2".equals(msg.getType()) && msg.getLevel() != null) {
				String time = "";
				if (msg.getRecvTime() != null) {
					// A time containing 'T' is shown with a space in place of each T; otherwise it
					// is parsed as a long and formatted as HH:mm.
					if (msg.getRecvTime().contains("T")) {
						time = msg.getRecvTime().replace("T", " ");
					} else {
						time = Util.formatTime(Long.parseLong(msg.getRecvTime()), "HH:mm");
					}
				}
				// Levels 3 to 7 show the title, level 100 the description; any other level leaves
				// the title unset.
				if ("3".equals(msg.getLevel()) || "4".equals(msg.getLevel()) || "5".equals(msg.getLevel())
						|| "6".equals(msg.getLevel()) || "7".equals(msg.getLevel())) {
					titleTxt.setText(msg.getTitle());
				} else if ("100".equals(msg.getLevel())) {
					titleTxt.setText(msg.getDescription());
				}
				timeTxt.setText(time);
				contentWeb.setVisibility(View.GONE);
				contentTxt.setVisibility(View.VISIBLE);
				contentTxt.setText(msg.getContent());
				Global.instance().sendMsg(ID.MSG_NEW_DEVICE);
			} else if ("1".equals(msg.getType()) && msg.getLevel() != null) {
				contentWeb.setVisibility(View.VISIBLE);
				contentTxt.setVisibility(View.GONE);
				titleTxt.setText(msg.getTitle());
				String time = "";
				if (msg.getRecvTime() != null) {
					if (msg.getRecvTime().contains("T")) {
						time = msg.getRecvTime().replace("T", " ");
					} else {
						time = Util.formatTime(Long.parseLong(msg.getRecvTime()), "HH:mm");
					}
				}
				timeTxt.setText(time);
				// Level "1" content is fetched by official id, level "2" content is a URL, and any
				// other level shows non-empty content as plain text, otherwise leaving an empty
				// web view.
				if ("1".equals(msg.getLevel())) {
					// 官方通知，官方通知id
					Log.i(TAG, "----LEVEL_NORMAL----:" + msg.getOfficialId());
					new OfficialNormalTask().execute(msg.getOfficialId());
				} else if ("2".equals(msg.getLevel())) {
					// 官方通知，url
					Log.i(TAG, "----LEVEL_URL----" + msg.getContent());
					contentWeb.loadUrl(msg.getContent());
				} else {
					if (!TextUtils.isEmpty(msg.getContent())) {
						contentWeb.setVisibility(View.GONE);
						contentTxt.setVisibility(View.VISIBLE);
						contentTxt.setText(msg.getContent());
					}
				}
				Global.instance().sendMsg(ID.MSG_NEW_OFFICIAL);
			}
		} else {
			// Shown when the extra is missing or has no type.
			contentWeb.setVisibility(View.GONE);
			contentTxt.setVisibility(View.VISIBLE);
			contentTxt.setText("消息不存在");
		}
		// Any message that arrived is marked read, even one with no type or level.
		if (msg != null) {
			// 标记为已读
			ContentValues values = new ContentValues();
			values.put("ISREAD", "1");
			String where = "ID= ?";
			// Sets ISREAD to "1" on the row whose ID equals the message id.
			DBUtil.getInstance().updateMsg(values, where, new String[] { msg.getId() });
			// Device messages also report a change for their device id.
			if ("2".equals(msg.getType()) && msg.getDeviceId() != null)
				ActionUtil.deviceMsgChange(msg.getDeviceId());
		}
	}

	public void back(View v) {
		finish();
	}

	private void refreshWebView(OfficialNormalInfo item) {
		titleTxt.setText(item.getTitle());
		// A null base URL means relative links in the HTML have no base to resolve against.
		contentWeb.loadDataWithBaseURL(null, item.getContent(), "text/html", "UTF-8", null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_back_layout:
			finish();
			break;
		default:
			break;
		}
	}
}
