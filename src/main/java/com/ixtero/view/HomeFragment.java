/*
 * Shows the home screen's device list: one card per device from DeviceManager, optionally filtered
 * to the devices of a selected Group, or an empty-state layout when there are no devices.
 * refreshPreview builds cards, or reuses the ones cached in views by device id, and fills each
 * with the device's parsed preview view, or with a loading animation or failure view while that
 * device type's resources are not ready. Events from the messaging layer arrive through mHandler,
 * which is registered in onCreate and removed in onDestroy. They drive refreshes, online-status
 * updates, login-state banners, version-check results and the delete flow. Long-pressing a card
 * opens a menu to share, rename, delete or rebind Wi-Fi. Delete first asks the server for the
 * device's users, so that a host sharing the device with others is offered a transfer instead.
 */
package com.ixtero.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtero.adapter.App;
import com.garrevan.lib.core.BaseHandler;
import com.garrevan.lib.core.CloudDialog;
import com.garrevan.lib.core.CloudDialog.DialogCallback;
import com.garrevan.lib.core.CloudDialog.NormalDialog;
import com.garrevan.lib.data.DBUtil;
import com.garrevan.lib.domain.Device;
import com.garrevan.lib.domain.DeviceType;
import com.garrevan.lib.domain.Group;
import com.garrevan.lib.domain.MTalkResultVersion;
import com.garrevan.lib.message.GetDeviceUsersMessage;
import com.garrevan.lib.message.QueryDeviceMessage;
import com.garrevan.lib.message.SaveGroupMessage;
import com.garrevan.lib.message.UnbindMessage;
import com.garrevan.lib.message.UnbindMessage.UnbindType;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.DeviceTypeManager;
import com.garrevan.lib.service.GroupManager;
import com.garrevan.lib.service.MessageManager;
import com.garrevan.lib.service.UpdateVersionService;
import com.garrevan.lib.util.DeviceLoadUtil;
import com.garrevan.lib.util.DialogUtil;
import com.garrevan.lib.util.Errors;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Log;
import com.garrevan.lib.util.NetworkUtil;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.util.XmlParserUtil;
import com.garrevan.lib.widget.BaseView;
import com.garrevan.lib.widget.custom.RoundProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements OnClickListener, OnRefreshListener {

	private static final String TAG = HomeFragment.class.getSimpleName();
	private View view;
	private SwipeRefreshLayout pullRefresh;
	private LinearLayout listLayout;
	private Activity mActivity;
	/**
	 * Guards checkModule so the module query is sent at most once between resets. It is set by the
	 * delayed check in processLogic or by the first GET_DEVICE_LIST_OK, and cleared on USER_LOGOUT
	 * and USER_KICK_OUT.
	 */
	private boolean hasQueryUpdate = false;
	/**
	 * Card holders keyed by device id. refreshPreview reuses an entry instead of inflating a new
	 * card, so a non-flush refresh only adds cards for devices it has not seen yet. clearView,
	 * logout and kick-out empty this map together with listLayout's children, which keeps the two
	 * in step.
	 */
	private Map<String, ViewHolder> views = new HashMap<String, ViewHolder>();

	/**
	 * Positions in the long-press menu. They must match the order of nameArray in showLongDialog,
	 * which lists share, edit, delete, then Wi-Fi update.
	 */
	private static final int MENU_SHARE = 0x00;
	private static final int MENU_EDIT = 0x01;
	private static final int MENU_DEL = 0x02;
	private static final int MENU_UPDATE = 0x03;
	private CloudDialog listDialog;
	private CloudDialog normalDialog;
	private Device selectDevice;
	public static final String EXTRA_KEY_NEW_VERSION = "new_version";
	private UpdateVersionService updateVersion;
	/**
	 * Set in onCreate and cleared once a non-null CHECK_VERSION result has been handled, so the
	 * update dialog or error toast appears at most once per fragment creation. A null result shows
	 * a timeout toast and leaves it set.
	 */
	private boolean showVerChgFlag = false;
	// 侧拉的图标
	private View smartSceneImg;
	// 侧拉的场景图标
	private View sceneButton;
	// 标题连接中出现的提示
	private TextView tipTitle;
	private TextView title;
	private String titleStr;
	// 无消息和有消息的标志
	private ImageView officialMsgImg;
	// 添加按钮
	private View topAddBtn;
	// 空状态添加按钮
	private ImageView addDeviceBtn;

	private View netTipText;
	/**
	 * Static so other classes can read it without an instance. CHECK_VERSION sets it true when the
	 * server's version code is higher than the installed one, and false otherwise.
	 */
	public static boolean newVersionFlag = false;
	private View virtualLayout, virtualBtn;
	private View addLayout;

	/**
	 * Index of the drawable shown by the loading animations, cycling from 1 to 7. It is one field
	 * shared by every card's animation, so each loop end advances it for all of them.
	 */
	private int flag = 1;

	/**
	 * Loading animations keyed by each card's loading layout. A key mapped to null means an
	 * animation was requested but is still waiting for layout. startLoadingAnimator uses the key's
	 * presence to start at most one loop per layout, and refreshPreview removes the key once
	 * loading finishes.
	 */
	private Map<RelativeLayout, AnimatorSet> animatorList = new HashMap<RelativeLayout, AnimatorSet>();

	/**
	 * Views of one device card. They are looked up once when refreshPreview inflates the card and
	 * then updated in place on every later refresh.
	 */
	class ViewHolder {
		public FrameLayout layout;// 缓存layout
		public RelativeLayout previewLayout;// 预览图布局
		public RelativeLayout deviceLoading;
		public ImageView device;
		public RelativeLayout deviceLoadLayout;// xml加载布局
		public TextView titleTxt;
		public ImageView titleImg;
		public RelativeLayout titleImgLayout;
		public RoundProgressBar roundProgressBar;
		public View loadFailView;
		public View offlineView;// device节点的离线状态
	}

	/**
	 * Set when the user picks Delete, so that GET_DEVICE_USERS_SUCCESS opens delete dialogs only
	 * in reply to that request. It is cleared as soon as such a reply is handled.
	 */
	private boolean clickDelete = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// mActivity is captured before any view work. mHandler.addSelf is paired with removeSelf
		// in onDestroy, so handleMsg receives events for the fragment's whole lifetime.
		mActivity = getActivity();
		showVerChgFlag = true;
		mHandler.addSelf(mHandler);
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated tree is kept in view. When the fragment's view is recreated, the same tree
		// is detached from its old parent and returned, so cards, listeners and animations survive
		// and the setup below runs only once.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		} else {
			view = inflater.inflate(R.layout.fragment_home, null);
			findViewById(view);
			setListener();
			// 初始展示当前添加设备界面
			if (DeviceManager.instance().getDeviceList().size() == 0) {
				virtualLayout.setVisibility(View.VISIBLE);
				addLayout.setVisibility(View.VISIBLE);
				topAddBtn.setVisibility(View.GONE);
				pullRefresh.setVisibility(View.GONE);
			} else {
				virtualLayout.setVisibility(View.GONE);
				addLayout.setVisibility(View.GONE);
				topAddBtn.setVisibility(View.VISIBLE);
				pullRefresh.setVisibility(View.VISIBLE);
			}
			// views is still empty at this point, so this pass inflates a card for every device;
			// processLogic then schedules the delayed checks.
			refreshPreview(false);
			processLogic();
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		Global.instance().setCurrentPage(mActivity);
		// The unread-message icon is re-read from the database on every resume.
		updateMsgCount();
	}

	protected void findViewById(View v) {
		pullRefresh = (SwipeRefreshLayout) v.findViewById(R.id.device_refresh);
		listLayout = (LinearLayout) v.findViewById(R.id.list_layout);
		smartSceneImg = v.findViewById(R.id.smart_scene_img);
		sceneButton = v.findViewById(R.id.scene_button);
		tipTitle = (TextView) v.findViewById(R.id.txt_tip_title);
		title = (TextView) v.findViewById(R.id.title);
		// titleStr may have been stored through setTitleStr before the view existed; it is applied
		// here once the TextView is found.
		title.setText(titleStr);
		officialMsgImg = (ImageView) v.findViewById(R.id.official_msg_img);
		topAddBtn = v.findViewById(R.id.btn_add);
		addDeviceBtn = (ImageView) v.findViewById(R.id.add_device_btn);
		netTipText = v.findViewById(R.id.net_error_txt);
		virtualLayout = v.findViewById(R.id.visual_layout);
		virtualBtn = v.findViewById(R.id.btn_virtual_use_now);
		addLayout = v.findViewById(R.id.add_layout);
		// These banners reflect the network and login state at inflation time. Later changes
		// arrive as NO_NETWORK, NETWORK_RECOVER, NET_RECONNECTING and related handler messages.
		if (!NetworkUtil.isNetworkAvailable(Global.instance().getContext())) {
			netTipText.setVisibility(View.VISIBLE);
		}
		if (Global.instance().isConnecting()) {
			tipTitle.setVisibility(View.VISIBLE);
			tipTitle.setText(Util.getString(R.string.tip_title_logining));
		}
	}

	/**
	 * Changes the label only once the view exists. Before that, setTitleStr stores the text for
	 * findViewById to apply.
	 */
	protected void setTitle(String titleStr) {
		if (title != null) {
			title.setText(titleStr);
		}
	}

	protected void setTitleStr(String title) {
		this.titleStr = title;
	}

	/**
	 * The fragment itself handles clicks for all seven views below through onClick's switch on
	 * view id, and pull-to-refresh calls onRefresh.
	 */
	protected void setListener() {
		topAddBtn.setOnClickListener(this);
		addDeviceBtn.setOnClickListener(this);
		officialMsgImg.setOnClickListener(this);
		smartSceneImg.setOnClickListener(this);
		sceneButton.setOnClickListener(this);
		virtualBtn.setOnClickListener(this);
		virtualLayout.setOnClickListener(this);
		pullRefresh.setOnRefreshListener(this);
		pullRefresh.setColorSchemeResources(R.color.relation_icon);
	}

	protected void processLogic() {
		updateVersion = new UpdateVersionService(mActivity, App.UPDATE_VERSION);
		// Pull-to-refresh stays disabled while the message connection is down; LOGIN_SUCCESS
		// re-enables it.
		if (!MessageManager.instance().isConnected()) {
			pullRefresh.setEnabled(false);
		}
		// The Handler is bound to the calling thread's looper, so after 5000 ms the runnable runs
		// on that thread. It checks for an app update if the network is up, and sends the module
		// query if the connection is up and no query has been sent since the last reset.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (NetworkUtil.isNetworkAvailable(mActivity)) {
					updateVersion.checkUpdate();
				}
				if (MessageManager.instance().isConnected() && !hasQueryUpdate) {
					hasQueryUpdate = true;
					checkModule();
				}
			}
		}, 5000);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each AnimatorSet restarts itself in onAnimationEnd unless it was cancelled, so every
		// running loop is cancelled here; otherwise it would keep running after the fragment is
		// gone.
		Iterator<Entry<RelativeLayout, AnimatorSet>> entrySet = animatorList.entrySet().iterator();
		while (entrySet.hasNext()) {
			AnimatorSet animator = entrySet.next().getValue();
			if (animator != null && animator.isRunning()) {
				animator.cancel();
			}
		}
		DeviceManager.instance().releaseMemory();
		mHandler.removeSelf(mHandler);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.smart_scene_img:
			// Both drawer buttons toggle: if either drawer is open it is closed, otherwise the
			// left or right drawer is opened. The casts require the host activity to be
			// MainActivity and throw ClassCastException otherwise.
			if (((MainActivity) mActivity).isDrawerOpen()) {
				((MainActivity) mActivity).closeDrawer();
			} else {
				((MainActivity) mActivity).openLeftDrawerLayout();
			}
			break;
		case R.id.scene_button:
			if (((MainActivity) mActivity).isDrawerOpen()) {
				((MainActivity) mActivity).closeDrawer();
			} else {
				((MainActivity) mActivity).openRightDrawerLayout();
			}
			break;
		case R.id.official_msg_img:
			// Message list access needs a saved login; otherwise the user is sent to
			// LoginActivity. msgType "1" matches the TYPE filter that updateMsgCount counts.
			if (Global.instance().isSaveLogin()) {
				Intent intent = new Intent(mActivity, MsgListActivity.class);
				intent.putExtra("msgType", "1");
				startActivity(intent);
			} else {
				startActivity(new Intent(mActivity, LoginActivity.class));
			}
			break;
		case R.id.btn_add:
		case R.id.add_device_btn:
			if (Global.instance().isSaveLogin()) {
				// Adding a device needs both network and server connection. If either is missing,
				// the toast reports the network first, then the server.
				if (NetworkUtil.isNetworkAvailable(mActivity) && MessageManager.instance().isConnected()) {
					startActivity(new Intent(mActivity, CategoryListActivity.class));
				} else {
					if (!NetworkUtil.isNetworkAvailable(mActivity)) {
						Util.showToast(R.string.tip_network_unavailable);
					} else {
						if (!MessageManager.instance().isConnected()) {
							Util.showToast(R.string.tip_server_unconnect);
						}
					}
				}
			} else {
				startActivity(new Intent(mActivity, LoginActivity.class));
			}
			break;
		case R.id.visual_layout:
		case R.id.btn_virtual_use_now:
			startActivity(new Intent(mActivity, VirtualActivity.class));
			break;
		default:
			break;
		}
	}

	private void updateMsgCount() {
		if (Global.instance().isSaveLogin()) {
			// Counts unread messages of TYPE 1. Any count above zero shows the unread icon, and a
			// logged-out user always sees the read icon.
			int count = DBUtil.getInstance().getUnReadMsgCount(" and TYPE = ?", new String[] { "1" });
			if (count > 0) {
				officialMsgImg.setImageResource(R.drawable.msg_unread);
			} else {
				officialMsgImg.setImageResource(R.drawable.msg_read);
			}
		} else {
			officialMsgImg.setImageResource(R.drawable.msg_read);
		}
	}

	// 移除views
	private void clearView() {
		// Empties each cached card's preview container and root, then listLayout, then the map.
		// Emptying the preview container detaches the device's preview view, so a new card can add
		// it again later.
		for (String key : views.keySet()) {
			ViewHolder viewHolder = views.get(key);
			viewHolder.previewLayout.removeAllViews();
			viewHolder.layout.removeAllViews();
		}
		if (listLayout != null) {
			listLayout.removeAllViews();
		}
		views.clear();

	}

	// 分组
	private Group group;
	private HashSet<String> groupDeviceDids;// 组中的设备列表

	/**
	 * A null group shows all devices. A refresh here uses flush because a non-flush pass never
	 * removes cards, so cards of devices outside the new group would otherwise stay.
	 */
	public void setGroup(Group group, boolean isRefreshView) {
		this.group = group;
		if (isRefreshView) {
			refreshPreview(true);
		}
	}

	// flush 是否重新加载所有view，false的话只加载多出的view,这样就不会有bg的反复加载情况了
	private void refreshPreview(boolean flush) {
		// With flush false, cards are appended to listLayout only when first created, so a newly
		// seen device goes to the end whatever its position in the list.
		Log.i(TAG, "refreshPreview...");
		if (flush) {
			clearView();
		}
		List<Device> list = DeviceManager.instance().getDeviceList();
		// 根据分组刷新设备列表
		if (group != null) {// 分组
			// groupDeviceDids is the group's set and may be null. In that case the loop below
			// skips every device, so the group shows no cards.
			groupDeviceDids = group.getDids();
		} else {// 全部设备
			if (groupDeviceDids != null) {
				groupDeviceDids = null;
			}
		}
		// Returns before any view work when the views have not been found yet, for example when
		// setGroup is called before onCreateView; the group filter is still recorded for the first
		// build.
		if (null == virtualLayout || null == topAddBtn) {
			return;
		}
		Log.i(TAG, "refreshPreview...list.size=" + list.size());
		if (list.size() <= 0) {
			addLayout.setVisibility(View.VISIBLE);
			virtualLayout.setVisibility(View.VISIBLE);
			topAddBtn.setVisibility(View.GONE);
			pullRefresh.setVisibility(View.GONE);
		} else {
			virtualLayout.setVisibility(View.GONE);
			addLayout.setVisibility(View.GONE);
			topAddBtn.setVisibility(View.VISIBLE);
			pullRefresh.setVisibility(View.VISIBLE);
			// A 7 dp top margin is converted to pixels once and applied to every card on each
			// pass.
			int marginTop = Util.dp2px(getActivity(), 7);
			// Holds the list's own lock while iterating, as setLoadingPercent and reloadPreview
			// also do.
			synchronized (list) {
				for (int i = 0; i < list.size(); i++) {
					final Device device = list.get(i);
					// 过滤多余的设备
					if (group != null && groupDeviceDids == null) {
						continue;
					}
					if (groupDeviceDids != null && !groupDeviceDids.contains(device.getId())) {
						continue;
					}
					ViewHolder holder = views.get(device.getId());
					if (holder == null) {
						// A new card is built only for an id not yet in views. The model icon is
						// tinted white, and ic_device_default is used when the device has no model
						// bitmap.
						holder = new ViewHolder();
						holder.layout = (FrameLayout) View.inflate(mActivity, R.layout.device_list_item, null);
						holder.previewLayout = (RelativeLayout) holder.layout.findViewById(R.id.preview_layout);
						holder.deviceLoading = (RelativeLayout) holder.layout.findViewById(R.id.device_loading);
						holder.deviceLoadLayout = (RelativeLayout) holder.layout.findViewById(R.id.device_load_layout);
						holder.titleTxt = (TextView) holder.layout.findViewById(R.id.title_txt);
						holder.titleImg = (ImageView) holder.layout.findViewById(R.id.title_img);
						holder.titleImgLayout = (RelativeLayout) holder.layout.findViewById(R.id.title_img_layout);
						holder.device = (ImageView) holder.layout.findViewById(R.id.device);
						holder.roundProgressBar = (RoundProgressBar) holder.layout.findViewById(R.id.roundProgressBar);
						holder.loadFailView = holder.layout.findViewById(R.id.fail_layout);
						holder.offlineView = holder.layout.findViewById(R.id.device_status);
						Bitmap icon = device.getModelBitmap();
						Drawable iconDrawable;
						if (icon != null) {
							icon = Util.changeImgColor(icon, Color.WHITE);
							iconDrawable = new BitmapDrawable(mActivity.getResources(), icon);
						} else {
							iconDrawable = getResources().getDrawable(R.drawable.ic_device_default);
						}
						Util.setBackgroundCompatible(holder.titleImg, iconDrawable);

						// While the device type is not loaded, a tap shows a toast, and if no load
						// is in progress it starts one and refreshes so the card switches to the
						// loading animation. Once the type is loaded, the tap opens DeviceActivity
						// for this device id.
						holder.previewLayout.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								if (!DeviceTypeManager.instance().isLoadFinished(device)) {// 是否正在加载视图
									Util.showLongToast(mActivity, R.string.tip_device_loading);
									if (!DeviceTypeManager.instance().isLoading(device)) {// 手动加载
										DeviceTypeManager.instance().setLoading(device.getType(), true);
										new DeviceLoadUtil(DeviceTypeManager.instance().get(device.getType())).load();
										refreshPreview(false);
									}
								} else {
									Intent intent = new Intent(mActivity, DeviceActivity.class);
									intent.putExtra("deviceId", device.getId());
									Log.i(TAG, "Current device " + device.getId());
									startActivity(intent);
								}
							}
						});

						holder.previewLayout.setOnLongClickListener(new OnLongClickListener() {

							@Override
							public boolean onLongClick(View v) {
								showLongDialog(device);
								return true;
							}
						});

						// The card is added to the layout and to the cache together. A device that
						// disappears from the list keeps its card until a flush refresh or
						// MSG_DEVICE_UNBIND_SUCCESS removes it.
						listLayout.addView(holder.layout);
						views.put(device.getId(), holder);
					}
					LayoutParams params = (LayoutParams) holder.layout.getLayoutParams();

					// The preview container is emptied on each pass before the preview view is
					// added again, so the same view is never added twice.
					holder.previewLayout.removeAllViews();// 移除预览视图

					params.topMargin = marginTop;
					holder.titleTxt.setText(device.getName());
					// 局域网在线底色
					if (device.isLanOnline()) {
						holder.titleImgLayout.setBackgroundResource(R.drawable.lan_circle);
					} else {
						holder.titleImgLayout.setBackgroundResource(R.drawable.normal_circle);
					}
					// The offline marker appears only when the device is neither cloud-online nor
					// LAN-online.
					if (!device.isOnline() && !device.isLanOnline()) {
						holder.offlineView.setVisibility(View.VISIBLE);
					} else {
						holder.offlineView.setVisibility(View.GONE);
					}
					// 是否加载完成
					if (DeviceTypeManager.instance().isLoadFinished(device)) {
						holder.deviceLoadLayout.setVisibility(View.GONE);
						holder.previewLayout.setEnabled(true);
						if (animatorList.containsKey(holder.deviceLoading)) {
							AnimatorSet loading = animatorList.remove(holder.deviceLoading);
							if (loading != null) {
								loading.cancel();
							}
						}
						// The preview is parsed lazily, once. If parsing yields no container, the
						// noPreview flag stops further attempts on each refresh until
						// reloadPreview resets it.
						if (device.getPreviewContainer() == null) {
							if (!device.isNoPreview()) {
								Log.i(TAG, "加载预览视图." + device.getId());
								XmlParserUtil.loadPreview(device);
								if (device.getPreviewContainer() == null) {
									device.setNoPreview(true);
								}
							}
						}
						holder.loadFailView.setVisibility(View.GONE);
						holder.deviceLoadLayout.setVisibility(View.GONE);
						if (device.getPreviewContainer() != null) {
							BaseView baseView = device.getPreviewContainer().getRootView();
							// A view can have only one parent, and addView throws
							// IllegalStateException otherwise, so the preview is first detached
							// from any earlier card.
							ViewGroup parent = (ViewGroup) baseView.getView().getParent();
							if (parent != null) {
								parent.removeView(baseView.getView());
							}
							holder.previewLayout.addView(baseView.getView());
							// 此处是为了刷新预览图里面的数据绑定
							if (!baseView.hasLayout()) {
								// The preview is shown and the device's cached status is replayed
								// through QueryDeviceMessage.handle. If the device is flagged for
								// a re-query, a fresh status query is also sent to the server
								// once.
								baseView.show();
								new QueryDeviceMessage(device.getId()).handle(device.getStatus());
								if (device.isNeedReQuery()) {
									Log.i(TAG, "由于关闭前定时器可能变化，需要重新查询");
									device.setNeedReQuery(false);
									MessageManager.instance().queryDeviceStatus(device.getId());
								}
							}
							int height = baseView.getH();
							// The card takes the preview's height unless getH returns -100000, in
							// which case the inflated layout height is kept.
							if (height != -100000) {
								params.height = height;// 设备预览视图高度适配一下
							}
						} else {
							holder.previewLayout.setBackgroundResource(R.drawable.device_item_bg);
						}
					} else {
						// While loading, the card is disabled and the animation runs.
						// DEVICE_LOADING_PERCENT messages then advance its progress ring.
						if (DeviceTypeManager.instance().isLoading(device)) {// 正在加载
							holder.deviceLoadLayout.setVisibility(View.VISIBLE);
							holder.previewLayout.setEnabled(false);
							startLoadingAnimator(holder.deviceLoading, holder.device);
							holder.loadFailView.setVisibility(View.GONE);
						} else {// 加载失败
							// After a failed load, tapping the failure view marks the type as
							// loading and starts the loader again, and a long press still opens
							// the device menu. The card itself is not redrawn here; a later
							// refresh shows the loading state.
							holder.deviceLoadLayout.setVisibility(View.GONE);
							holder.loadFailView.setVisibility(View.VISIBLE);
							holder.loadFailView.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									DeviceTypeManager.instance().get(device.getType()).setLoading(true);
									new DeviceLoadUtil(DeviceTypeManager.instance().get(device.getType())).load();
								}
							});
							holder.loadFailView.setOnLongClickListener(new OnLongClickListener() {
								@Override
								public boolean onLongClick(View v) {
									showLongDialog(device);
									return true;
								}
							});
						}
					}
				}
			}
			Log.i(TAG, "listLayout.child=" + listLayout.getChildCount() + " views.size=" + views.size());
		}
	}

	@SuppressLint("NewApi")
	private void startLoadingAnimator(final RelativeLayout deviceLoading, final ImageView device) {
		// A key mapped to null is stored first, so repeated calls before the first layout pass do
		// nothing. The animation itself is built only once layout has run, because the view widths
		// are 0 before that.
		if (animatorList.containsKey(deviceLoading)) {
			return;
		}
		animatorList.put(deviceLoading, null);
		// 启动加载动画,只启动1次
		deviceLoading.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			boolean isStartAnimator = false;

			@Override
			public void onGlobalLayout() {
				if (!isStartAnimator) {
					isStartAnimator = true;
					deviceLoading.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					// Skips starting if the reservation was removed, because loading finished
					// before layout, or if a loop is already stored for this layout.
					if (!animatorList.containsKey(deviceLoading) || animatorList.get(deviceLoading) != null) {
						return;
					}
					// The icon slides from the right edge to the centre in 250 ms, waits 500 ms,
					// then slides off the left edge in 250 ms. For example, with a 300 px wide
					// layout and a 60 px icon, x goes from 300 to 120, then from 120 to -60.
					final ObjectAnimator animator1 = ObjectAnimator.ofFloat(device, "x", deviceLoading.getWidth(),
							deviceLoading.getWidth() / 2 - device.getWidth() / 2);
					animator1.setDuration(250);
					final ObjectAnimator animator2 = ObjectAnimator.ofFloat(device, "x", deviceLoading.getWidth() / 2
							- device.getWidth() / 2, 0 - device.getWidth());
					animator2.setDuration(250);
					animator2.setStartDelay(500);
					final AnimatorSet animSet = new AnimatorSet();
					animSet.setInterpolator(new LinearInterpolator());
					animSet.playSequentially(animator1, animator2);
					animSet.addListener(new AnimatorListenerAdapter() {
						boolean cancelled = false;

						@Override
						public void onAnimationCancel(Animator animation) {
							cancelled = true;
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							if (cancelled) {
								return;
							}
							// Each completed run shows the next icon before restarting. For
							// example, flag 7 becomes 8, which resets to 1, so the drawables
							// device1 to device7 repeat in a cycle. An id of 0 means no such
							// drawable, and the current image is kept.
							flag++;
							if (flag == 8) {
								flag = 1;
							}
							int id = mActivity.getResources().getIdentifier("device" + flag, "drawable",
									mActivity.getPackageName());
							if (id != 0) {
								device.setImageResource(id);
							}
							animSet.start();
						}
					});
					animSet.start();
					// The entry reserved above now holds the running loop. It is removed and
					// cancelled when a refresh finds the device type loaded.
					animatorList.put(deviceLoading, animSet);
				}
			}
		});
	}

	/**
	 * Rename dialog limited to 8 characters. An empty name only shows a toast. Otherwise a Device
	 * carrying just the id and new name is sent, and the outcome returns as DEVICE_EDIT_SUCCESS or
	 * DEVICE_EDIT_FAILED.
	 */
	private void edit(final Device device) {
		normalDialog = DialogUtil.createDialog(mActivity, DialogUtil.TYPE_EDIT);
		normalDialog.setTitle(getString(R.string.menu_edit));
		normalDialog.setContent(device.getName());
		((NormalDialog) normalDialog).setEditMaxLength(8);
		normalDialog.show();
		normalDialog.setPositiveButton(null, new DialogCallback() {

			@Override
			public void perform() {
				NormalDialog dialog = (NormalDialog) normalDialog;
				String name = dialog.getEdit().getText().toString();
				if (TextUtils.isEmpty(name)) {
					Util.showToast(R.string.device_name_not_null);
				} else {
					Device d = new Device();
					d.setId(device.getId());
					d.setName(name);
					MessageManager.instance().modDevice(d);
				}
			}
		});
	}

	/**
	 * A plain confirmation followed by an unbind request. The card is removed when
	 * MSG_DEVICE_UNBIND_SUCCESS arrives.
	 */
	private void delete(final Device device) {
		normalDialog = DialogUtil.createDialog(mActivity, DialogUtil.TYPE_NORMAL);
		normalDialog.setTitle(R.string.menu_del);
		normalDialog.setContent(getString(R.string.tip_del, device.getName()));
		normalDialog.show();
		normalDialog.setPositiveButton(null, new DialogCallback() {

			@Override
			public void perform() {
				MessageManager.instance().unbindDevice(device);
			}
		});
	}

	// 转移删除
	private void transferDelete(final Device device, final JSONArray userArray) {
		// Shown when the current user is host and other users share the device. The chosen new
		// host is confirmed, then an UnbindMessage of type HOST_UNBIND carrying that user's name
		// is sent.
		normalDialog = DialogUtil.createDialog(mActivity, DialogUtil.TYPE_NORMAL);
		normalDialog.setTitle(R.string.menu_del);
		normalDialog.setContent(getString(R.string.host_delete_warn));
		normalDialog.show();
		normalDialog.setPositiveButton(R.string.go_tranfer, new DialogCallback() {

			@Override
			public void perform() {
				int size = userArray.length();
				// The arrays are sized for exactly one host entry among the users. For example,
				// three users with one host fill two slots, in list order, with the non-host
				// nicknames and usernames.
				final String[] nickNames = new String[size - 1];
				final String[] userNames = new String[size - 1];
				int j = 0;
				for (int i = 0; i < size; i++) {
					try {
						JSONObject user = userArray.getJSONObject(i);
						if (user.getInt("isHost") == 0) {
							// An empty or missing nickName is listed as "unknown".
							nickNames[j] = TextUtils.isEmpty(user.optString("nickName")) ? "unknown" : user
									.optString("nickName");
							userNames[j] = user.getString("username");
							j++;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}// for
				final CloudDialog dialog = DialogUtil.createDialog(mActivity, DialogUtil.TYPE_LIST);
				dialog.setTitle(R.string.title_transfer_host_to);
				dialog.setListviewAdapter(nickNames);
				dialog.show();
				dialog.getListView().setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg, View view, final int position, long id) {
						dialog.dismiss();
						final CloudDialog dialog = DialogUtil.createDialog(mActivity, DialogUtil.TYPE_NORMAL);
						dialog.setContent(getString(R.string.tip_tranfer_warn, nickNames[position]));
						dialog.hideTitle();
						dialog.show();
						dialog.setPositiveButton(null, new DialogCallback() {
							@Override
							public void perform() {
								UnbindMessage unbindMsg = new UnbindMessage(device.getId(),
										UnbindType.HOST_UNBIND, userNames[position]);
								MessageManager.instance().sendMsg(unbindMsg);
							}
						});
					}
				});
			}
		});
	}

	/**
	 * 更新WIFI
	 */
	public void updateWifi(Device d) {
		// Opens the add guide in rebind mode with the device's id and model, so the device can be
		// moved to another Wi-Fi network.
		Intent bindIntent = new Intent(mActivity, AddGuideActivity.class);
		bindIntent.putExtra("bindDevice", "rebind");
		bindIntent.putExtra("deviceId", d.getId());
		bindIntent.putExtra("device_model", d.getType());
		bindIntent.putExtra("oper_type", CategoryListActivity.DEVICE_WIFI_UPDATE);
		startActivity(bindIntent);
	}

	private void share(String did) {
		Intent it = new Intent(mActivity, ShareDeviceActivity.class);
		it.putExtra("deviceId", did);
		startActivity(it);
	}

	private void showLongDialog(final Device device) {
		String[] nameArray = new String[] { getString(R.string.menu_share), getString(R.string.menu_edit),
				getString(R.string.menu_del), getString(R.string.menu_update_wifi) };

		listDialog = DialogUtil.createDialog(mActivity, DialogUtil.TYPE_LIST);
		// In test mode the device id is appended to the dialog title.
		String deviceId = "";
		if (Global.instance().isTestMode()) {
			deviceId = " - " + device.getId();
		}
		listDialog.setTitle(device.getName() + deviceId);
		listDialog.show();
		listDialog.setListviewAdapter(nameArray);
		listDialog.getListView().setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				switch (position) {
				case MENU_SHARE:
					// Share, edit and delete need the server connection, and Wi-Fi update needs a
					// Wi-Fi connection; the dialog is dismissed after any choice.
					if (MessageManager.instance().isConnected()) {
						share(device.getId());
					} else {
						Util.showToast(R.string.tip_network_unavailable);
					}
					break;
				case MENU_EDIT:
					if (MessageManager.instance().isConnected()) {
						edit(device);
					} else {
						Util.showToast(R.string.tip_network_unavailable);
					}
					break;
				case MENU_DEL:
					if (MessageManager.instance().isConnected()) {
						// Delete opens no dialog here. It records the device and the flag and asks
						// for the device's users, and GET_DEVICE_USERS_SUCCESS then chooses
						// between a plain delete and a host transfer.
						selectDevice = device;
						clickDelete = true;
						GetDeviceUsersMessage msg = new GetDeviceUsersMessage(device.getId());
						MessageManager.instance().sendMsg(msg);
					} else {
						Util.showToast(R.string.tip_network_unavailable);
					}
					break;
				case MENU_UPDATE:
					if (NetworkUtil.isWifiConnected(mActivity)) {
						updateWifi(device);
					} else {
						Util.showToast(R.string.tip_connect_wifi);
					}
					break;
				default:
					break;
				}
				listDialog.dismiss();
			}
		});
	}

	private void checkModule() {
		Log.i(TAG, "查询固件升级消息");
		MessageManager.instance().queryAllModule();
	}

	// 当用户维度的消息发生改变时，如设备状态，场景状态等，需要刷新状态。
	private BaseHandler mHandler = new BaseHandler(mActivity) {
		@Override
		public void dispatchMessage(Message msg) {
			handleMsg(msg);
		}
	};

	private void handleMsg(Message msg) {
		// All messages are ignored until findViewById has run, so the view fields used below are
		// set once tipTitle is.
		if (null == tipTitle)
			return;
		switch (msg.what) {
		case ID.USER_LOGOUT:
			// On logout, the cards are rebuilt from the current device list, pull-to-refresh is
			// disabled, and the module query is allowed again after the next login.
			hasQueryUpdate = false;
			if (tipTitle != null) {
				listLayout.removeAllViews();
				views.clear();
				tipTitle.setVisibility(View.GONE);
				netTipText.setVisibility(View.GONE);
				refreshPreview(true);
				pullRefresh.setEnabled(false);
			}
			break;
		case ID.LOGIN_SUCCESS:
			if (tipTitle != null) {
				netTipText.setVisibility(View.GONE);
				tipTitle.setVisibility(View.GONE);
				pullRefresh.setEnabled(true);
			}
			break;
		case ID.GET_DEVICE_LIST_OK:
			// Stops the refresh spinner. The first list received since the last reset triggers the
			// module query if the delayed check in processLogic has not sent it already.
			if (pullRefresh != null) {
				pullRefresh.setRefreshing(false);
				if (!hasQueryUpdate) {
					hasQueryUpdate = true;
					checkModule();
				}
			}
			break;
		case ID.NET_RECONNECTING:
			if (tipTitle != null) {
				tipTitle.setVisibility(View.VISIBLE);
				netTipText.setVisibility(View.GONE);
				tipTitle.setText(Util.getString(R.string.tip_title_logining));
			}
			break;
		case ID.NO_NETWORK:
			pullRefresh.setRefreshing(false);
			netTipText.setVisibility(View.VISIBLE);
			tipTitle.setVisibility(View.GONE);
			refreshPreview(false);
			break;
		case ID.DEVICE_ONLINE:
		case ID.DEVICE_OFFLINE: {
			setDeviceStatus((String) msg.obj);
			break;
		}
		case ID.DEVICE_LOGO_REFRESH: {
			refreshPreview(false);
			break;
		}
		case ID.DEVICE_EDIT_SUCCESS: {
			refreshPreview(false);
			Util.showToast(mActivity, R.string.tip_device_edit_success);
			break;
		}
		case ID.DEVICE_EDIT_FAILED: {
			String errorInfo = (String) msg.obj;
			if (errorInfo != null) {
				Util.showToast(errorInfo);
			}
			break;
		}
		case ID.NETWORK_RECOVER:
			netTipText.setVisibility(View.GONE);
			break;
		case ID.NET_RECONNECTING_CANCLE:
			if (tipTitle != null) {
				tipTitle.setVisibility(View.GONE);
			}
			break;
		case ID.NETWORK_ERROR:
			if (pullRefresh != null) {
				pullRefresh.setRefreshing(false);
			}
			refreshPreview(false);
			break;
		case ID.MSG_DEVICE_UNBIND_SUCCESS: {
			// The card is removed first, then a flush refresh rebuilds the rest from the updated
			// list.
			String deviceId = (String) msg.obj;
			ViewHolder holder = views.get(deviceId);
			if (holder != null) {
				listLayout.removeView(holder.layout);
			}
			refreshPreview(true);
			break;
		}
		case ID.GET_DEVICE_LIST_TIMEOUT:
		case ID.GET_DEVICE_LIST_FAIL:
			if (pullRefresh != null) {
				pullRefresh.setRefreshing(false);
			}
			break;
		case ID.USER_KICK_OUT:
			Util.showLongToast(Util.getString(R.string.tip_user_kickedOut));
			listLayout.removeAllViews();
			views.clear();
			refreshPreview(true);
			hasQueryUpdate = false;
			Intent loginactiviy = new Intent(mActivity, LoginActivity.class);
			startActivity(loginactiviy);
			break;
		case ID.GET_DEVICE_USERS_SUCCESS:// 判断是否是群主，群主显示转移窗口
			// For example, with one user who is the current user and host, a plain delete is
			// shown; with three users and the current user as host, the transfer flow is shown;
			// when the current user is not host, a plain delete is shown.
			if (msg.obj != null && selectDevice != null && clickDelete) {// 通过点删除按钮弹窗而已
				clickDelete = false;
				JSONArray userArray = (JSONArray) msg.obj;
				boolean isHost = checkIsHost(userArray);
				// 当前用户是群主
				if (isHost) {
					// 最后一个用户，群主删除，解绑-》共享用户列表清空
					if (userArray.length() == 1) {
						delete(selectDevice);
					} else
					// 不止群主一个用户
					if (userArray.length() > 1) {
						transferDelete(selectDevice, userArray);
					}
				} else {
					delete(selectDevice);
				}
			}
			break;
		case ID.CHECK_VERSION: {// 是否有新版本回执
			// Compares version codes only when the check succeeded. For example, server code 12
			// against installed code 10 sets newVersionFlag and shows the update dialog. On
			// failure, the mapped error text is shown, or a generic message when there is none.
			if (updateVersion == null || !showVerChgFlag) {
				break;
			}
			MTalkResultVersion mResultVersion = (MTalkResultVersion) msg.obj;
			if (mResultVersion == null) {
				Util.showToast(R.string.net_timeout);
				break;
			}
			int versionCode = updateVersion.getVersionCode(mActivity);
			if (mResultVersion != null && mResultVersion.getSuccess() != 0) {
				// 判断有新版本后启动更新
				int serverVersionCode = mResultVersion.getCode();
				Log.i(TAG, "serverVersionCode" + serverVersionCode + " versionCode" + versionCode);
				if (serverVersionCode > versionCode) {
					newVersionFlag = true;
					updateVersion.showUpdateVersionDialog();
				} else {
					newVersionFlag = false;
				}
			} else {
				if (mResultVersion != null && mResultVersion.getErrorcode() != null) {
					String error = Errors.instance().getError(mResultVersion.getErrorcode());
					if (!TextUtils.isEmpty(error)) {
						Util.showToast(error);
					} else {
						Util.showToast(R.string.get_version_failed);
					}
				} else {
					Util.showToast(R.string.get_version_failed);
				}
			}
			showVerChgFlag = false;
			break;
		}
		case ID.DEVICE_LOADING_PERCENT: {// 下载进度
			String model = (String) msg.obj;
			// Progress for a device type that is still loading; the type's model name is in
			// msg.obj.
			setLoadingPercent(model);
			break;
		}
		case ID.DEVICE_LOAD_FINISHED: {// 重新加载设备预览视图
			// The device type with this model name has finished loading, so the previews of its
			// devices are rebuilt.
			String model = (String) msg.obj;
			reloadPreview(model);
			break;
		}

		// 刷新群组信息
		case ID.SAVE_DEVICE_GROUP_SUCCESS:
			// Switches the current group to the saved one, replaces its device ids with the saved
			// list, stores them in the database, and refreshes with flush so the new filter
			// applies.
			SaveGroupMessage saveGroupMessage = (SaveGroupMessage) msg.obj;
			group = GroupManager.instance().getGroupById(saveGroupMessage.getId());
			try {
				JSONArray dids = saveGroupMessage.getDids();
				HashSet<String> didSet = new HashSet<String>();
				for (int i = 0; i < dids.length(); i++) {
					didSet.add(dids.getString(i));
				}
				group.setDids(didSet);
				DBUtil.getInstance().insertMapSetData(saveGroupMessage.getId(), didSet);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			refreshPreview(true);
			break;
		case ID.MSG_NEW_OFFICIAL:
			updateMsgCount();
			break;
		case ID.MSG_DEVICE_BIND_SUCCESS:
			Log.i(TAG, "设备绑定成功，发送设备列表查询命令");
			MessageManager.instance().queryDeviceList();
			break;
		case ID.MSG_NOTIFY:// 设备解绑通知
			// A device unbound by its host is removed by asking for the device list again.
			JSONObject notify = (JSONObject) msg.obj;
			String type = notify.optString("type");
			if ("unbind".equals(type)) {
				Log.i(TAG, "device has been deleted by host, request device list again");
				MessageManager.instance().queryDeviceList();
			}
			break;
		}
	}

	/**
	 * Updates only the LAN ring and offline marker of a device's existing card, using the same
	 * rules as refreshPreview. Devices without a card, or missing from DeviceManager, are ignored.
	 */
	private void setDeviceStatus(String deviceId) {
		ViewHolder holder = views.get(deviceId);
		if (holder != null) {
			Device device = DeviceManager.instance().getDevice(deviceId);
			if (device != null) {
				if (device.isLanOnline()) {
					holder.titleImgLayout.setBackgroundResource(R.drawable.lan_circle);
				} else {
					holder.titleImgLayout.setBackgroundResource(R.drawable.normal_circle);
				}
				if (device.isOnline() || device.isLanOnline()) {
					holder.offlineView.setVisibility(View.GONE);
				} else {
					holder.offlineView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	// 设置动画的加载进度
	private void setLoadingPercent(String type) {
		// For each device of this type that has a card, ensures its loading loop is running and
		// sets the ring from the type's current percent.
		DeviceType deviceType = DeviceTypeManager.instance().get(type);
		ArrayList<Device> list = DeviceManager.instance().getDeviceList();
		synchronized (list) {
			for (Device device : list) {
				if (device.getType().equals(type)) {
					ViewHolder holder = views.get(device.getId());
					if (holder != null) {
						startLoadingAnimator(holder.deviceLoading, holder.device);
						holder.roundProgressBar.setProgress(deviceType.getPercent());
					}
				}
			}
		}
	}

	// 重新加载设备预览视图
	private void reloadPreview(String model) {
		// Clears the cached preview container, roots and noPreview flag of every device of this
		// model, so refreshPreview parses them again. Running loops are cancelled here, and
		// refreshPreview removes their animatorList entries in its loaded branch.
		ArrayList<Device> list = DeviceManager.instance().getDeviceList();
		synchronized (list) {
			for (Device device : list) {
				if (device.getType().equals(model)) {
					device.setPreviewContainer(null);
					device.setNoPreview(false);
					device.setPreviewRoot(null);
					device.setMainRoot(null);
					ViewHolder holder = views.get(device.getId());
					if (holder != null) {
						AnimatorSet animator = animatorList.get(holder.deviceLoading);
						if (animator != null && animator.isRunning()) {
							animator.cancel();
						}
					}
				}
			}
		}
		refreshPreview(false);
	}

	/**
	 * The current user is matched by telephone or by case-insensitive username. The result is true
	 * only when a matching entry has isHost 1, and entries that fail to parse are skipped.
	 */
	private boolean checkIsHost(JSONArray userArray) {
		if (userArray != null) {
			for (int i = 0; i < userArray.length(); i++) {
				try {
					JSONObject user = userArray.getJSONObject(i);
					String userName = Global.instance().getUser().getUsername();
					if (userName.equals(user.optString("telephone"))
							|| userName.equalsIgnoreCase(user.getString("username"))) {
						if (user.getInt("isHost") == 1) {
							return true;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	@Override
	public void onRefresh() {
		// A list request needs a saved login and a server connection. Otherwise the spinner stops
		// at once; for a sent request, the GET_DEVICE_LIST reply messages stop it.
		if (Global.instance().isSaveLogin() && MessageManager.instance().isConnected()) {
			MessageManager.instance().queryDeviceList();
		} else {
			pullRefresh.setRefreshing(false);
		}
	}
}
