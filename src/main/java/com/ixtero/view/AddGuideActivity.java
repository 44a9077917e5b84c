/*
 * Shows a device's setup guide as swipeable pages, fetched from the server for the model named in
 * the launching intent, then hands off to a bind screen. processLogic reads the intent, starts the
 * request through loadDesc and installs the pager adapter. onSuccess and onFailure turn HTTP
 * results into messages posted through Global, and handleMsg receives them to build one page per
 * "data" entry and to fill in images as they download. Callbacks are told apart by position: -1 is
 * the guide request, any other value is the index of an image page. resetUI chooses between the
 * loading, retry and pager layouts from dataArray and isLoading, so it runs after either one
 * changes.
 */
package com.ixtero.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrevan.lib.domain.HttpParam;
import com.garrevan.lib.service.HttpManager;
import com.garrevan.lib.service.MessageManager;
import com.garrevan.lib.util.AnimatorUtil;
import com.garrevan.lib.util.Constant;
import com.garrevan.lib.util.Errors;
import com.garrevan.lib.util.FileUtil;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.NetworkUtil;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.util.WifiUtil;
import com.garrevan.lib.view.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class AddGuideActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

	public static final String KEY_FROM_GUIDE = "from_guide";
	private ViewPager viewPager;
	private ArrayList<View> views;
	private MyPagerAdapter vpAdapter;
	private ImageView image;
	private View buyBtn, back;
	private TextView titleView, deviceTypeTitle;
	/**
	 * Stays null until a guide response parses; resetUI and the page callbacks treat null as "not
	 * loaded".
	 */
	private JSONArray dataArray = null;
	private Button nextStepBtn, nextStipBtn2;
	private int operType; // 1:智能添加设备 2:手动添加设备 3:无线更新
	/**
	 * Image URLs in page order. urls.get(i) in the parse loop relies on entry i being added in the
	 * same iteration.
	 */
	private ArrayList<String> urls;
	private LinearLayout linearLayout;
	private ImageView[] points;
	/** 当前页卡编号 */
	private int currentIndex;
	private String model;
	private View loadFailLayout, loadingLayout, exceptionLayout, updateWifiTip;
	private WifiUtil wifiUtil;
	/**
	 * True from the moment the guide request starts until its result message arrives; resetUI uses
	 * it to choose the spinner over the retry layout.
	 */
	private boolean isLoading = false;
	/**
	 * Maps a page index to an image file name already stored under "AddPic"; instantiateItem and
	 * LOAD_IMG_OK both read it.
	 */
	private Map<Integer, String> imgMap;

	@Override
	protected void handleMsg(Message msg) {
		switch (msg.what) {
		case ID.DEVICE_INTRO_SUCCESS:
			isLoading = false;
			closeDialog();
			JSONObject obj = (JSONObject) msg.obj;
			try {
				// Each entry needs "desc" and "image"; a missing key throws, and the catch then
				// discards every page built so far.
				dataArray = obj.getJSONArray("data");
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject data = dataArray.getJSONObject(i);
					View guideContainer = inflater.inflate(R.layout.add_guide_item,
							null);
					TextView desc = (TextView) guideContainer
							.findViewById(R.id.desc_txt);
					desc.setText(Html.fromHtml(data.getString("desc")));
					
					// Lets a long HTML description scroll inside its text view instead of being
					// cut off.
					desc.setMovementMethod(new ScrollingMovementMethod());
					String imgName = data.getString("image");
					urls.add(imgName);
					// Keeps only the last path segment as the cache file name, so
					// ".../guide/step1.png" becomes "step1.png".
					imgName = imgName.substring(imgName.lastIndexOf("/") + 1);
					// A cached image is recorded so instantiateItem can show it at once; otherwise
					// it is downloaded with the page index as position, which LOAD_IMG_OK later
					// uses to find the page.
					if (FileUtil.sdcardFileExist(
							"AddPic", imgName)) {
						imgMap.put(i, imgName);
					} else {
						HttpManager.load(new HttpParam(urls.get(i), i, this,
								"AddPic"));
					}
					
						nextStepBtn = (Button) guideContainer
								.findViewById(R.id.next_step_btn);
						// Only the last page shows its own next button.
						if (i < dataArray.length() - 1) {
							nextStepBtn.setVisibility(View.GONE);
						} else {
							nextStepBtn.setVisibility(View.VISIBLE);
						}
						// The last page's button opens binding, and earlier buttons advance the
						// pager by one page.
						final int index = i;
						nextStepBtn.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (index >= dataArray.length() - 1)
									toBind();
								else
									viewPager.setCurrentItem(index + 1);
							}
						});
					
					views.add(guideContainer);
				}
				vpAdapter.notifyDataSetChanged();
				// Dots are built only when there are two or more pages.
				if (views.size() > 1)
					initPoint();
			} catch (JSONException e) {
				Log.e(TAG, "服务器返回信息格式不正确，解析设备引导信息失败");
				e.printStackTrace();
				// Clearing the lists keeps the adapter's page count and the urls and imgMap
				// indices consistent after a partial parse.
				dataArray = null;
				views.clear();
				urls.clear();
				imgMap.clear();
				vpAdapter.notifyDataSetChanged();
			}
			// This runs even after a parse error. dataArray is then null, so the retry layout
			// shows.
			resetUI();
			break;
		case ID.DEVICE_INTRO_FAIL:
			isLoading = false;
			closeDialog();
			showErrorMsg(msg.obj);
			resetUI();
			break;
		case ID.LOAD_IMG_OK:
			JSONObject jn = (JSONObject) msg.obj;
			try {
				int position = jn.getInt("position");
				// This skips image results whose page no longer exists, for example after a parse
				// failure cleared views.
				if (position >= views.size())
					break;
				Log.i(TAG, "图片" + position + "加载完成.");
				imgMap.put(position, 
						jn.getString("fileName"));
				// The page view is updated directly, since the pager may already have shown it
				// with its wait bar.
				View view = views.get(position);
				image = (ImageView) view
						.findViewById(R.id.desc_pic);
				image.setVisibility(View.VISIBLE);
				view.findViewById(R.id.wait_bar).setVisibility(View.GONE);
				image.setImageDrawable(FileUtil.loadImg(
						"AddPic", imgMap
								.get(position)));
			} catch (JSONException e) {
				Log.e(TAG, "服务器返回信息格式不正确，解析设备引导信息失败");
				e.printStackTrace();
			}
			break;
		case ID.MSG_DEVICE_BIND_SUCCESS:
			finish();
			break;
		case ID.MSG_CHECK_DEVICE_EXIST:
			finish();
			break;
			
		default:
			break;
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_add_guide);
		// Used by toBind to check that Wi-Fi is on.
		wifiUtil = new WifiUtil(this);
	}

	@Override
	protected void findViewById() {
		TAG = AddGuideActivity.class.getSimpleName();
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		buyBtn = findViewById(R.id.buy_btn);
		back = findViewById(R.id.back_img);
		titleView = (TextView) findViewById(R.id.title);
		deviceTypeTitle = (TextView) findViewById(R.id.title_device_type);
		nextStipBtn2 = (Button) findViewById(R.id.next_step_btn2);
		linearLayout = (LinearLayout) findViewById(R.id.ll);
		loadFailLayout = findViewById(R.id.loading_fail);
		loadingLayout = findViewById(R.id.loading_progress);
		exceptionLayout = findViewById(R.id.exception_layout);
		updateWifiTip = findViewById(R.id.tip_update_wifi);
	}

	@Override
	protected void setListener() {
		buyBtn.setOnClickListener(this);
		back.setOnClickListener(this);
		loadFailLayout.setOnClickListener(this);
		nextStipBtn2.setOnClickListener(this);
	}

	@Override
	protected void processLogic() throws Exception {
		// The collections are created before the request starts, because the result handlers fill
		// them.
		views = new ArrayList<View>();
		urls = new ArrayList<String>();
		imgMap = new HashMap<Integer, String>();
		model = getIntent().getStringExtra(CategoryListActivity.EXTRA_KEY_MODEL);
		// Smart add is the default when the extra is missing; in that case the title from the
		// layout is kept.
		operType = getIntent().getIntExtra("oper_type", CategoryListActivity.DEVICE_ADD_SMART);
		String deviceType = getIntent().getStringExtra(CategoryListActivity.EXTRA_KEY_MODEL_NAME);
		deviceTypeTitle.setText(deviceType);
		if (operType == CategoryListActivity.DEVICE_ADD_HAND) {
			titleView.setText(R.string.me_hand_add);
		} else if (operType == CategoryListActivity.DEVICE_WIFI_UPDATE){
			titleView.setText(R.string.menu_update_wifi);
		}
		loadDesc();
		vpAdapter = new MyPagerAdapter(views);
		viewPager.setAdapter(vpAdapter);
		viewPager.setOnPageChangeListener(this);
		// With a request started this shows the spinner; when offline, isLoading is still false,
		// so the retry layout shows.
		resetUI();
	}

	private void loadDesc() {
		// When offline, this posts the same failure message a server error would, so handleMsg
		// takes a single failure path.
		if (!NetworkUtil.isNetworkAvailable(this)) {
			Global.instance().sendMsg(ID.DEVICE_INTRO_FAIL);
			Util.showToast(R.string.tip_network_unavailable);
		} else {
			// The URL is base + "/" + model, and manual add appends "/2": model "X1" gives
			// ".../X1/2". Position -1 marks this as the guide request.
			String url = Constant.BASE_DEVICE_INTRO_URL + "/" + model;
			if (operType == CategoryListActivity.DEVICE_ADD_HAND) {
				url += "/" + "2";
			}
			HttpManager.load(new HttpParam(url, -1, this));
			isLoading = true;
		}
	}

	/**
	 * 初始化点
	 */
	private void initPoint() {
		// One dot per guide entry. The tag holds its index, and onClick uses the presence of a tag
		// to tell dots from other views.
		points = new ImageView[dataArray.length()];
		for (int i = 0; i < dataArray.length(); i++) {
			points[i] = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Every dot after the first gets a 10px left gap.
			if (i != 0)
				params.setMargins(10, 0, 0, 0);
			params.gravity = Gravity.CENTER_VERTICAL;
			points[i].setLayoutParams(params);
			points[i].setImageResource(R.drawable.page_indicator);
			points[i].setOnClickListener(this);
			// 设置位置tag，方便取出与当前位置对应
			points[i].setTag(i);
			linearLayout.addView(points[i]);
		}
		currentIndex = 0;
		points[currentIndex].setImageResource(R.drawable.page_indicator_focused);
	}

	@Override
	public void onPageScrollStateChanged(int index) {
		
	}

	@Override
	public void onPageScrolled(int index, float positionOffset, int positionOffsetPixels) {
		// Counts scroll callbacks while the pager reports the last page. On the fourth, it opens
		// binding once, and jumpNext blocks repeats until onResume clears it.
		if (dataArray != null && !jumpNext)
		{
			if (index == dataArray.length() - 1)
			{
				count++;
			}
			if (count >=4)
			{
				jumpNext = true;
				toBind();
				count = 0;
			}
		}
	}

	@Override
	public void onPageSelected(int index) {
		setCurDot(index);
	}
	int count = 0;
	boolean jumpNext = false;
	
	@Override
	public void onClick(View v) {
		// Only dots carry an Integer tag, so any tagged view is treated as a dot.
		Object tag = v.getTag();
		if (tag != null) {
			int position = (Integer) v.getTag();
			setCurView(position);
			setCurDot(position);
		} else {
			switch (v.getId()) {
			case R.id.back_img:
				finish();
				break;
			case R.id.buy_btn:
				Util.showToast(R.string.no_develop);
				break;
			case R.id.next_step_btn2:
				toBind();
				break;
			// The retry starts a new request, after which resetUI shows the spinner.
			case R.id.loading_fail:
				loadDesc();
				resetUI();
			default:
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-arms the swipe-past-last-page jump when the user returns from the bind screen.
		jumpNext = false;
	}
	/**
	 * 
	 * 当前view
	 * 
	 * @param position
	 */
	private void setCurView(int position) {
		if (position < 0 || position >= dataArray.length()) {
			return;
		}
		viewPager.setCurrentItem(position);
	}

	/**
	 * 
	 * 当前点
	 * 
	 * @param positon
	 */
	private void setCurDot(int positon) {
		// Out-of-range or unchanged indexes are ignored; otherwise the focused drawable moves from
		// the old dot to the new one, e.g. 0 to 2 focuses dot 2 and clears dot 0.
		if (positon < 0 || positon > dataArray.length() - 1
				|| currentIndex == positon) {
			return;
		}
		points[positon].setImageResource(R.drawable.page_indicator_focused);
		points[currentIndex].setImageResource(R.drawable.page_indicator);
		currentIndex = positon;
	}

	private class MyPagerAdapter extends PagerAdapter {
		/**
		 * This is the activity's own views list, so pages added in handleMsg followed by
		 * notifyDataSetChanged change the page count.
		 */
		private List<View> mList;

		public MyPagerAdapter(List<View> list) {
			mList = list;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view leaves the container but stays in the list, so it is reused when the page
			// comes back.
			container.removeView(mList.get(position));
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			View view = mList.get(position);
			image = (ImageView) view.findViewById(R.id.desc_pic);
			View waitBar = view.findViewById(R.id.wait_bar);
			// A cached image shows at once; otherwise the wait bar stays until LOAD_IMG_OK arrives
			// for this position.
			if (imgMap.containsKey(position)) {
				waitBar.setVisibility(View.GONE);
				image.setVisibility(View.VISIBLE);
				image.setImageDrawable(FileUtil.loadImg(
						"AddPic", imgMap.get(position)));
				
			} else {
				waitBar.setVisibility(View.VISIBLE);
				image.setVisibility(View.GONE);
			}
			// Removing first avoids adding a view that is still a child of the container.
			container.removeView(mList.get(position));
			container.addView(mList.get(position));

			return mList.get(position);
		}
	}

	private void toBind() {
		// Wi-Fi must be on. Manual add also needs a server connection; without one, the user gets
		// a toast while connecting or the login screen, and no bind screen opens.
		if (!wifiUtil.isWifiEnable()) {
			Util.showToast(this, R.string.tip_wifi_not_open);
		} else {
			Intent i;
			if (operType == CategoryListActivity.DEVICE_ADD_HAND) {
				if (!MessageManager.instance().isConnected()) {
					if (Global.instance().isConnecting()) {
						Util.showToast(this, R.string.tip_connectting_server);
					} else {
						i = new Intent(this, LoginActivity.class);
						startActivity(i);
					}
					return;
				}
				i = new Intent(this, APBindDeviceActivity.class);
				i.putExtra("bindDevice", "bind");
			} else {
				// Non-manual modes go to the smart bind step with the mode and model; Wi-Fi update
				// marks it "rebind".
				i = new Intent(this, SmartBindStepTwo.class);
				i.putExtra("oper_type", operType);
				if (operType == CategoryListActivity.DEVICE_WIFI_UPDATE) {
					i.putExtra("bindDevice", "rebind");
				} else {
					i.putExtra("bindDevice", "bind");
				}
				i.putExtra(CategoryListActivity.EXTRA_KEY_MODEL, model);
				
			}
			// Passes on a scanned device code, or "noScan" when this screen was not reached from
			// scanning.
			String scanCode = getIntent().getStringExtra("deviceCode");
			if (scanCode == null)
				i.putExtra("deviceCode", "noScan");
			else
				i.putExtra("deviceCode", scanCode);
			startActivity(i);
			overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
		}
	}
	
	
	/**
	 * 重置UI
	 */
	private void resetUI() {
		// The animator is stopped on every call and restarted only in the loading state, so it
		// never runs once data or the failure view shows.
		AnimatorUtil.stopGPlusLoadingAnimator(loadingLayout);
		if (dataArray == null) // 加载中或加载失败
		{
			if (isLoading) {
				AnimatorUtil.startGPlusLoadingAnimator(loadingLayout);
				loadingLayout.setVisibility(View.VISIBLE);
				loadFailLayout.setVisibility(View.GONE);
			} else {
				loadingLayout.setVisibility(View.GONE);
				loadFailLayout.setVisibility(View.VISIBLE);
				// This fallback button lets the user go on to binding without a guide.
				nextStipBtn2.setVisibility(View.VISIBLE);
			}
			exceptionLayout.setVisibility(View.VISIBLE);
			viewPager.setVisibility(View.GONE);
		} else // 数据加载完成
		{
			exceptionLayout.setVisibility(View.GONE);
			viewPager.setVisibility(View.VISIBLE);
			linearLayout.setVisibility(View.VISIBLE);
			nextStipBtn2.setVisibility(View.GONE);
			if (operType == CategoryListActivity.DEVICE_WIFI_UPDATE) {
				updateWifiTip.setVisibility(View.VISIBLE);
			} 
		}
	}

	@Override
	public void onSuccess(String result, int position) {
		try {
			// A response with success 1 is forwarded as is; image responses also get a "position"
			// key. Other values map "errorcode" through Errors. A missing "success" key or bad
			// JSON falls through to the generic server message below.
			JSONObject json = new JSONObject(result);
			if (json != null && json.has("success")) {
				if (json.getInt("success") == 1) {
					if (position == -1) {
						Global.instance().sendMsg(ID.DEVICE_INTRO_SUCCESS, json);
					} else {
						json.put("position", position);
						Global.instance().sendMsg(ID.LOAD_IMG_OK, json);
					}
					return;
				} else {
					if (position == -1) {
						Global.instance().sendMsg(ID.DEVICE_INTRO_FAIL, Errors.instance()
								.getError(json.getString("errorcode")));
					} else {
						Global.instance().sendMsg(ID.LOAD_IMG_FAIL, Errors.instance()
								.getError(json.getString("errorcode")));
					}
					return;
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		if (position == -1) {
			Global.instance().sendMsg(ID.DEVICE_INTRO_FAIL, Util.getString(R.string.tip_server_unconnect));
		} else {
			Global.instance().sendMsg(ID.LOAD_IMG_FAIL,Util.getString(R.string.tip_server_unconnect));
		}
	}

	@Override
	public void onFailure(String result, int position) {
		if (position == -1) {
			Log.e(TAG, "请求添加引导信息无响应.");
			Global.instance().sendMsg(ID.DEVICE_INTRO_FAIL, Util.getString(R.string.tip_server_unconnect));
		} else {
			Log.e(TAG, "请求图片" + position + "无响应.");
			Global.instance().sendMsg(ID.LOAD_IMG_FAIL, Util.getString(R.string.tip_server_unconnect));
		}
	}

	@Override
	public void onProgress(String result, int position) {

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the loading animation in case the screen closes while a request is pending.
		AnimatorUtil.stopGPlusLoadingAnimator(loadingLayout);
	}
}
