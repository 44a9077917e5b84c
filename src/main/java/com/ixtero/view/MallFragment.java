/*
 * Shows the mall web page in a WebView whose address carries the current session id, and keeps
 * that page in step with app events. processLogic builds baseUrl and does the first load.
 * SetWebViewClient records each finished page in currentUrl and switches the header between the
 * title (on baseUrl) and the back and refresh controls (elsewhere). The handler rewrites baseUrl
 * on logout or a new session. baseUrl, currentUrl and isOpenSuccess are shared by all of these,
 * and the page can open LoginActivity through the registered JavaScript interface.
 */
package com.ixtero.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrevan.lib.core.BaseHandler;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;

@SuppressLint("JavascriptInterface")
public class MallFragment extends Fragment implements View.OnClickListener{
	
	private static final String TAG = MallFragment.class.getSimpleName();
	
	/**首页*/
	private WebView mallWeb;
	/**标题*/
	private TextView titleTxt;
	private ImageView backImg;
	private ImageView refreshImg;
	private RelativeLayout refreshLayout;
	/**根视图，为空时创建，否则在onCreateView中复用先前的view*/
	private View view;
	/**刷新动画*/
	private RotateAnimation anim;
	/**WebView网页基础Url*/
	private String baseUrl;
	/**cookie管理器*/
	private CookieManager cookieManager;
	/**
	 * Address of the last page that finished loading; refresh and reconnect reload it, and
	 * comparing it with baseUrl tells whether the start page is showing.
	 */
	private String currentUrl;
	/**
	 * Set true when a page starts or a link is followed, and false on a load error; reconnect
	 * messages reload only when it is false.
	 */
	private boolean isOpenSuccess;
	private WebSettings settings;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The handler is registered here and removed in onDestroy, so its messages reach this
		// fragment only between those two calls.
		mHandler.addSelf(mHandler);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is built once; on later calls the cached view is first detached from its old
		// parent, since a View can belong to only one parent and adding it again would throw.
		if (null != view) {
			ViewGroup parent = (ViewGroup) view.getParent(); 
			if (null != parent) {
				parent.removeView(view); 
			}
		}else{
			view = inflater.inflate(R.layout.fragment_mall, null);
			findViewById(view);
			setListener();
			processLogic();
		}
		return view;
	}
	
	/**
	 * 初始化view对象
	 */
	private void findViewById(View v) {
		mallWeb = (WebView) v.findViewById(R.id.mall_web);
		titleTxt = (TextView) v.findViewById(R.id.title_txt);
		backImg = (ImageView) v.findViewById(R.id.back_img);
		refreshImg = (ImageView) v.findViewById(R.id.refresh_img);
		refreshLayout = (RelativeLayout) v.findViewById(R.id.refresh_layout);
	}

	/**
	 * 设置view监听器
	 */
	private void setListener() {
		mallWeb.setOnKeyListener(new WebKeyListener()); 
		backImg.setOnClickListener(this);
		refreshLayout.setOnClickListener(this);
	}

	/**
	 * 初始化数据，加载商城网站
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void processLogic() {
		// For a resource value U and session S, baseUrl becomes U?sess_id=S; the handler later
		// strips or replaces this query.
		baseUrl = getResources().getString(R.string.url_mall) + "?sess_id=" + Global.instance().getSessionId();
		currentUrl = baseUrl;
		
		settings = mallWeb.getSettings();
		settings.setAppCacheEnabled(true);
		// Network images stay blocked until onPageFinished lifts the block.
		settings.setBlockNetworkImage(true);
		// 网站的设置
		WebSettings sp = mallWeb.getSettings();
		sp.setJavaScriptEnabled(true);
		// 注册供网页调用的接口
		mallWeb.addJavascriptInterface(new WebAppInterface(), "myInterfaceName");
		// 设置默认使用webview的方式打开链接
		mallWeb.setWebViewClient(new SetWebViewClient());
		CookieSyncManager.createInstance(getActivity());  
		cookieManager = CookieManager.getInstance();    
		cookieManager.setAcceptCookie(true);
		// Session cookies are dropped and synced before the first load; updateWeb repeats this for
		// each later session change.
		cookieManager.removeSessionCookie();
		CookieSyncManager.getInstance().sync();
		Log.i("mallweb", "load currentUrl");
		mallWeb.loadUrl(currentUrl);
		
		setRotate();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_img:
			// Back does nothing on the start page; elsewhere it steps back in WebView history if
			// there is any.
			if (!currentUrl.equals(baseUrl)) {
				if(mallWeb.canGoBack()){
					mallWeb.goBack();
				}
			}
			break;
		case R.id.refresh_layout:
			// Refresh spins the icon once and reloads the last finished page, not baseUrl.
			refreshImg.startAnimation(anim);
			mallWeb.loadUrl(currentUrl);
			break;
		}
	}
	
	/**
	 * One full turn about the icon's centre in 1000 ms, played once, ending back at the start
	 * angle.
	 */
	private void setRotate() {
		anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// 设置动画持续时间
		anim.setDuration(1000);
		// 动画结束后不保持状态
		anim.setFillAfter(false);
		// 设置动画执行次数
		anim.setRepeatCount(0);
	} 
	
	private BaseHandler mHandler = new BaseHandler(getActivity()) {
		
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case ID.USER_LOGOUT:
				Log.i(MallFragment.TAG, "MallWeb logout");
				// Skips the message if the fragment is detached or its view and URL were never
				// built.
				if (null == MallFragment.this.getActivity() || null == mallWeb || null == baseUrl) {
					return;
				}
				// Logout drops the query for good: U?sess_id=S becomes U, baseUrl is overwritten,
				// and the page reloads without session cookies.
				if (baseUrl.contains("?")) {
					updateWeb(baseUrl = baseUrl.substring(0, baseUrl.indexOf("?")));
				}else {
					updateWeb(baseUrl);
				}
				break;
			case ID.GET_SESSID:
				Log.i(MallFragment.TAG, "MallWeb get sessid and refresh");
				if (null == MallFragment.this.getActivity() || null == mallWeb || null == baseUrl) {
					return;
				}
				// A new session T replaces or appends the query: U?sess_id=S becomes U?sess_id=T,
				// and plain U becomes U?sess_id=T; anything else after the "?" is dropped as well.
				if (baseUrl.contains("?")) {
					updateWeb(baseUrl = baseUrl.substring(0, baseUrl.indexOf("?")) + "?sess_id=" + Global.instance().getSessionId());
					Log.i("mallweb", "load currentUrl");
				}else {
					updateWeb(baseUrl = baseUrl + "?sess_id=" + Global.instance().getSessionId());
					Log.i("mallweb", "load currentUrl with new session");
				}
				break;
			case ID.TAB_MALL:
				// Reselecting the tab returns to the start page only when another page is showing;
				// it clears history and resets the header at once rather than waiting for
				// onPageFinished.
				if (!currentUrl.equals(baseUrl)) {
					mallWeb.clearHistory();
					mallWeb.loadUrl(baseUrl);
					titleTxt.setVisibility(View.VISIBLE);
					backImg.setVisibility(View.GONE);
					refreshLayout.setVisibility(View.GONE);
				}
				break;
			case ID.NET_RECONNECTING:
				// After reconnecting, the last page is reloaded only if its load reported an
				// error.
				if (!isOpenSuccess && null != mallWeb) {
					mallWeb.loadUrl(currentUrl);
				}
				break;
			}
		}
	}; 
	
	private void updateWeb(String url) {
		CookieSyncManager.createInstance(getActivity());  
		cookieManager.removeSessionCookie();
		CookieSyncManager.getInstance().sync();
		mallWeb.loadUrl(url);
	}
	
    // WebViewClient 的子类，处理页面的跳转
	class SetWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link loads inside this WebView; returning true stops the default handling of
			// the URL.
			view.loadUrl(url);
			isOpenSuccess = true;
			// 返回值是true的时候控制去WebView打开，为false调用系统浏览器或第三方浏览器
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
			isOpenSuccess = false;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Lifts the image block set in processLogic as soon as any page finishes.
			if (null != settings) {
				settings.setBlockNetworkImage(false);
			}
			currentUrl = url;
			// This is an exact string match, so the start page with a different query counts as
			// another page and shows back and refresh.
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

    // 继承自Object类   
    private class WebAppInterface {     
        
		/**
		 * The annotation makes the method callable from page scripts as
		 * myInterfaceName.toAppLogin().
		 */
		@JavascriptInterface
		public void toAppLogin() {
			Intent it = new Intent(getActivity(), LoginActivity.class);
			startActivity(it);
		}
    }  
    
    class WebKeyListener implements View.OnKeyListener {  
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) { 
            boolean handled = false;  
            // 这里对返回键进行了监听，点击的时候，当前浏览页返回上一页  
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK  
                    && mallWeb.canGoBack()) {
                if (!baseUrl.equals(currentUrl)) {
                	handled = true;  
                    mallWeb.goBack();  
				}
            }  
            return handled;  
        }  
    }
    
    @Override
	public void onPause() {
		super.onPause();
		Log.i("mallweb", "----onPause----");
		mallWeb.clearFocus();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mHandler.removeSelf(mHandler);
	}
}
