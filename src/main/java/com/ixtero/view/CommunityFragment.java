/*
 * Shows the community web page in an embedded WebView and keeps a small header in step with where
 * the user is: a title on the root page, and back and refresh controls on any other page.
 * onCreateView inflates the layout once, then runs findViewById, setListener and processLogic in
 * that order, because the listeners and settings need the views to exist. SetWebViewClient records
 * the current URL and whether the last load failed. mHandler reads that state to reload after the
 * network reconnects, or to jump back to the root page when the community tab is chosen again.
 */
package com.ixtero.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrevan.lib.core.BaseHandler;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.NetworkUtil;
import com.garrevan.lib.util.Util;

/**
 * “社区”界面
 * 
 */
public class CommunityFragment extends Fragment implements View.OnClickListener {
	private View view;
	private WebView communityWeb;
	private TextView titleTxt;
	private ImageView backImg;
	private ImageView refreshImg;
	// 打开url是否成功
	private boolean isOpenSuccess;

	// 当前页面url
	private String currentUrl;
	// 社区url
	private String baseUrl;
	private RelativeLayout refreshLayout;
	private WebSettings settings;

	/**
	 * Built by setRotate at the end of processLogic and started on refreshImg each time the
	 * refresh area is tapped.
	 */
	private RotateAnimation anim;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registered here and removed in onDestroy, so handler messages reach this fragment only
		// while it exists.
		mHandler.addSelf(mHandler);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is kept across view recreation so the WebView keeps its page and history; it
		// must be detached from its old parent before it is returned, or adding it to the new
		// container would fail.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		} else {
			view = inflater.inflate(R.layout.fragment_community, null);
			findViewById(view);
			setListener();
			processLogic();
		}

		return view;
	}

	private void findViewById(View v) {
		communityWeb = (WebView) v.findViewById(R.id.community_web);
		titleTxt = (TextView) v.findViewById(R.id.title_txt);
		backImg = (ImageView) v.findViewById(R.id.back_img);
		refreshImg = (ImageView) v.findViewById(R.id.refresh_img);
		// The anchor view gets only a "not developed" toast.
		v.findViewById(R.id.anchor).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Util.showToast(R.string.no_develop);

					}
				});
		refreshLayout = (RelativeLayout) v.findViewById(R.id.refresh_layout);

	}

	private void setListener() {
		communityWeb.setOnKeyListener(new WebKeyListener());
		backImg.setOnClickListener(this);
		refreshLayout.setOnClickListener(this);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void processLogic() {
		// The root URL is kept in baseUrl and compared with currentUrl throughout, to decide
		// whether the header shows the title or the back and refresh controls.
		baseUrl = getString(R.string.url_community);
		currentUrl = baseUrl;
		WebSettings settings = communityWeb.getSettings();
		settings.setAppCacheEnabled(true);
		settings.setBlockNetworkImage(false);
		// With a network, pages load normally; without one, cached copies are used when present,
		// so the last visited pages can still show offline.
		if (NetworkUtil.isNetworkAvailable(getActivity())) {
			settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		// 设置支持JavaScript
		settings.setJavaScriptEnabled(true);
		// 允许JavaScript自动打开窗口
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		// 支持viewport
		settings.setUseWideViewPort(true);
		// 缩放至屏幕大小
		settings.setLoadWithOverviewMode(true);
		// 设置网页布局样式（适应屏幕）
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		// 设置支持缩放
		settings.setBuiltInZoomControls(true);
		settings.setSupportZoom(true);
		// The value is a percentage, so the page opens at 10 percent, and the overview and
		// wide-viewport settings above then decide its fitted size.
		communityWeb.setInitialScale(10);
		communityWeb.setWebViewClient(new SetWebViewClient());
		communityWeb.loadUrl(currentUrl);
		setRotate();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mHandler.removeSelf(mHandler);
	}

	class SetWebViewClient extends WebViewClient {

		/**
		 * Every link is loaded in this same WebView, and returning true stops the system from
		 * handing the URL to another app.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 在当前WebView中打开链接
			view.loadUrl(url);
			isOpenSuccess = true;
			return true;

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			isOpenSuccess = true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Keeping the failing URL lets the refresh button and the NET_RECONNECTING case retry
			// that page rather than the last page that loaded.
			currentUrl = failingUrl;
			isOpenSuccess = false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (settings != null) {
				settings.setBlockNetworkImage(false);
			}
			currentUrl = url;
			// An exact string match is needed, so for example a redirect that adds a query to the
			// root URL counts as an inner page and shows the back and refresh controls.
			if (baseUrl.equals(currentUrl)) {
				titleTxt.setVisibility(View.VISIBLE);
				backImg.setVisibility(View.GONE);
				refreshLayout.setVisibility(View.GONE);
			} else {
				titleTxt.setVisibility(View.GONE);
				backImg.setVisibility(View.VISIBLE);
				refreshLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	private BaseHandler mHandler = new BaseHandler(getActivity()) {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			// 若之前打开失败，重新加载当前url
			case ID.NET_RECONNECTING:
				// The reload runs only after a recorded failure; a successful page is left alone
				// when the network returns.
				if (!isOpenSuccess && communityWeb != null) {
					communityWeb.loadUrl(currentUrl);
				}
				break;
			case ID.TAB_COMMUNITY:
				// 返回根目录
				if (!currentUrl.equals(baseUrl)) {
					// The history is cleared before the root page loads, so the back key and back
					// button do not step back into the old inner pages. The header is switched at
					// once rather than waiting for onPageFinished.
					communityWeb.clearHistory();
					communityWeb.loadUrl(baseUrl);
					titleTxt.setVisibility(View.VISIBLE);
					backImg.setVisibility(View.GONE);
					refreshLayout.setVisibility(View.GONE);
				}
				break;
			}
		}

	};

	class WebKeyListener implements View.OnKeyListener {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// 返回
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// Only the key-down event is consumed. On the root page, or with no history, false
				// is returned so the back key reaches the host activity.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& communityWeb.canGoBack()) {
					if (!baseUrl.equals(currentUrl)) {
						communityWeb.goBack();
						return true;
					}
				}
			}

			return false;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 底部刷新
		case R.id.refresh_layout:
			// currentUrl is reloaded, which after an error is the failed URL.
			refreshImg.startAnimation(anim);
			communityWeb.loadUrl(currentUrl);
			break;
			// 标题返回
		case R.id.back_img:
			if (!currentUrl.equals(baseUrl)) {
				if (communityWeb.canGoBack()) {
					communityWeb.goBack();
				}
			}
			break;
		}

	}

	private void setRotate() {
		// One full turn about the image centre over 1000 ms, played once and not held at its end
		// state.
		anim = new RotateAnimation(0f, 360f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		anim.setDuration(1000);
		anim.setFillAfter(false);
		anim.setRepeatCount(0);
	}
}
