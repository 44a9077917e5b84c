/*
 * Hosts the app's main screen: a five-page pager switched by bottom tab indicators, a sliding menu
 * holding the device-group list and the smart-scene rule list, and a floating voice button placed
 * in its own window. HTTP replies arrive through onSuccess and onFailure. They are re-posted with
 * Global.sendMsg under the message ids that mHandler's switch handles, and that switch updates the
 * shared static dataArray, GroupManager, the database and the views. The selected group lives in
 * the "curGroupId" preference and is read back by changeCurrentGroup. onCreate must build the
 * fragments and adapters before any group or title is applied. The handler is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.ixtero.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.core.BaseHandler;
import com.garrevan.lib.core.CloudDialog;
import com.garrevan.lib.core.ICallback;
import com.garrevan.lib.data.DBUtil;
import com.garrevan.lib.domain.Group;
import com.garrevan.lib.domain.HttpParam;
import com.garrevan.lib.domain.User;
import com.garrevan.lib.message.AddGroupMessage;
import com.garrevan.lib.message.DelGroupMessage;
import com.garrevan.lib.message.ModGroupMessage;
import com.garrevan.lib.service.CacheManager;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.GroupManager;
import com.garrevan.lib.service.HttpManager;
import com.garrevan.lib.service.MessageManager;
import com.garrevan.lib.service.UDPBroadCast;
import com.garrevan.lib.service.ViewManager;
import com.garrevan.lib.task.GetUserInfoTask;
import com.garrevan.lib.util.AnimatorUtil;
import com.garrevan.lib.util.Constant;
import com.garrevan.lib.util.DialogUtil;
import com.garrevan.lib.util.Errors;
import com.garrevan.lib.util.FileUtil;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Log;
import com.garrevan.lib.util.NetworkUtil;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.widget.CustomViewPager;
import com.garrevan.lib.widget.FloatView;
import com.garrevan.lib.widget.custom.IconTextView;
import com.garrevan.lib.widget.custom.SlidingMenu;
import com.garrevan.lib.widget.custom.SlidingMenu.OnSlideMenuListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用程序主入口;包括首页、社区、商城、服务、我的等标签页，以及侧滑的群组和智能场景列表
 */
public class MainActivity extends FragmentActivity implements OnClickListener, ICallback<String>, OnRefreshListener {
    /**
     * Log tag for every Log call in this activity.
     */
    private final String TAG = MainActivity.class.getSimpleName();

    /**
     * The TAB_ values index mTabs, mTabIndicator and the pager pages alike, so initDatas and
     * initTabIndicator must add entries in this same order: home, community, mall, service, me.
     */
    public static final int TAB_MAIN = 0;

    public static final int TAB_COMMUNITY = 1;

    public static final int TAB_MALL = 2;

    public static final int TAB_SERVICE = 3;

    public static final int TAB_ME = 4;

    // 首页
    private HomeFragment homeFg;
    // 社区
    private CommunityFragment communityFg;
    // 商城
    private MallFragment mallFg;
    // 服务
    private ServiceFragment serviceFg;
    // 我的
    private MeFragment meFg;

    /**
     * Pages served by mAdapter by position; the order matches the TAB_ constants.
     */
    private List<Fragment> mTabs = new ArrayList<Fragment>();

    /**
     * Bottom indicators, indexed by the TAB_ constants in onClick, backHome and resetOtherTabs.
     */
    private List<IconTextView> mTabIndicator = new ArrayList<IconTextView>();

    private CustomViewPager mViewPager;

    private FragmentPagerAdapter mAdapter;

    // 当前在首页
    public static int tabCurrent = TAB_MAIN;

    private ListView groupListView;

    private ListView sceneListView;

    private SceneListAdapter sceneAdapter;

    private GroupListAdapter groupAdapter;

    private SlidingMenu slideMenu;

    private RelativeLayout noGroupLayout;

    /**
     * Preferences that hold "curGroupId". A value of 0 means the list's first entry, which shows
     * the default title and no specific group.
     */
    private SharedPreferences groupSp;

    private static final String groupSpName = "curGroup";

    private WindowManager windowManager;

    /**
     * Taken from the application object in createVoiceFloatView, which then overwrites its type,
     * format, flags, gravity, position and size.
     */
    private WindowManager.LayoutParams windowManagerParams;

    /**
     * Floating voice button; it is only placed on screen through addFloatView and taken off
     * through removeFloatView.
     */
    private FloatView floatView;

    /**
     * Together with the three views below and pullRefresh, this is switched on and off only by
     * resetSilideMenu.
     */
    private View exceptionLayout;

    private View loadFailLayout;

    private View loadingLayout;

    private View noSmartLayout;

    private ImageView userImg;

    private TextView nameTxt;

    private Resources mRes;

    /**
     * Its pull gesture calls onRefresh; the spinner is stopped by the scene-list success and
     * failure cases of mHandler.
     */
    private SwipeRefreshLayout pullRefresh;

    /** The failure id of each request sent, under its success id, which is the request's callCode. */
    private final Map<Integer, Integer> failMsgIds = new ConcurrentHashMap<Integer, Integer>();

    /**
     * Last smart-scene rule list from the server. It is static, so a new instance of this activity
     * in the same process reuses it instead of fetching again. Null means nothing is loaded yet,
     * while an empty array means the server returned no rules; resetSilideMenu treats the two
     * differently.
     */
    public static JSONArray dataArray = null;

    /**
     * Picks which panel the scene drawer shows. With data null: a spinner while isLoading is true;
     * otherwise the load-fail panel if the message server is connected, else the no-smart panel.
     * With data non-empty the pull-to-refresh list shows; with an empty array the no-smart panel
     * shows. Example: after a failed fetch with isLoading false and a live connection, data null
     * gives the load-fail panel.
     */
    private void resetSilideMenu(JSONArray data) {
        // Stopped first on every call so that only the loading branch restarts the animation and
        // every other outcome leaves it stopped.
        AnimatorUtil.stopGPlusLoadingAnimator(loadingLayout);
        if (data == null) {
            if (this.isLoading) {
                AnimatorUtil.startGPlusLoadingAnimator(loadingLayout);
                loadingLayout.setVisibility(View.VISIBLE);
                loadFailLayout.setVisibility(View.GONE);
                noSmartLayout.setVisibility(View.GONE);
            } else {
                loadingLayout.setVisibility(View.GONE);
                if (MessageManager.instance().isConnected()) {
                    loadFailLayout.setVisibility(View.VISIBLE);
                    noSmartLayout.setVisibility(View.GONE);
                } else {
                    loadFailLayout.setVisibility(View.GONE);
                    noSmartLayout.setVisibility(View.VISIBLE);
                }
            }
            pullRefresh.setVisibility(View.GONE);
            exceptionLayout.setVisibility(View.VISIBLE);
        } else {
            // Only the outer pair is switched here, so the inner panels keep whatever visibility
            // they last had.
            if (data.length() > 0) {
                exceptionLayout.setVisibility(View.GONE);
                pullRefresh.setVisibility(View.VISIBLE);// 用来做下拉刷新的view
            } else {
                exceptionLayout.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
                loadFailLayout.setVisibility(View.GONE);
                noSmartLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound before initDatas because initTabIndicator looks up the indicators and
        // refreshView writes to nameTxt and userImg.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        groupSp = getSharedPreferences(groupSpName, Context.MODE_PRIVATE);
        mViewPager = (CustomViewPager) findViewById(R.id.id_viewpager);
        sceneListView = (ListView) findViewById(R.id.scene_list);
        groupListView = (ListView) findViewById(R.id.group_list);
        noGroupLayout = (RelativeLayout) findViewById(R.id.no_group_layout);
        loadFailLayout = findViewById(R.id.loading_fail);
        loadingLayout = findViewById(R.id.loading_progress);
        noSmartLayout = findViewById(R.id.drawer_no_smart);
        slideMenu = (SlidingMenu) findViewById(R.id.slide_menu);
        exceptionLayout = findViewById(R.id.exception_layout);
        userImg = (ImageView) findViewById(R.id.user_img);
        nameTxt = (TextView) findViewById(R.id.name_txt);
        pullRefresh = (SwipeRefreshLayout) findViewById(R.id.pull_refresh);
        pullRefresh.setOnRefreshListener(this);
        pullRefresh.setColorSchemeResources(R.color.relation_icon);
        // Must precede setAdapter, which needs mAdapter, and changeCurrentGroup, which needs
        // homeFg.
        initDatas();

        getUserData();

        mViewPager.setAdapter(mAdapter);
        // Registers the handler so posted message ids reach dispatchMessage; onDestroy removes it
        // again.
        mHandler.addSelf(mHandler);
        mRes = getResources();

        // When logged in, a cached list is shown at once. Otherwise a fetch starts only with a
        // live server connection. With neither, dataArray stays null and the next call shows the
        // matching empty panel.
        if (Global.instance().isSaveLogin()) {
            if (dataArray != null) {
                sceneAdapter = new SceneListAdapter(this, dataArray);
                sceneListView.setAdapter(sceneAdapter);
            } else if (MessageManager.instance().isConnected()) {
                loadSmartSceneData();
            }
        }
        // Right after loadSmartSceneData, isLoading is true and dataArray null, so this shows the
        // spinner.
        resetSilideMenu(dataArray);

        judgeGroupLayout();
        // groupAdapter must exist before changeCurrentGroup, which sets its current id. Passing
        // false sets the title text without the refreshing setter.
        groupAdapter = new GroupListAdapter(this, GroupManager.instance().getGroupList());
        changeCurrentGroup(false);
        groupListView.setAdapter(groupAdapter);
        groupListView.setOnItemClickListener(groupItemClickListener);
        groupListView.setOnItemLongClickListener(groupItemLongClickListener);
        loadFailLayout.setOnClickListener(this);
        loadingLayout.setOnClickListener(this);
        // The button is only built here; onResume, the slide listener and the home tab add it
        // later.
        createVoiceFloatView();
        // 设置侧滑页面的监听器
        slideMenu.setOnSlideMenuListener(new OnSlideMenuListener() {
            @Override
            public void OnCurrentPage(int Page) {
                // The "voice_help" preference defaults to true. Only while it is true does the
                // menu page decide the button: page 1 adds it and any other page removes it.
                if (CacheManager.getBoolean("voice_help", true)) {
                    if (Page == 1) {
                        addFloatView();
                    } else {
                        removeFloatView();
                    }
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The button sits in an application-level window, so it would stay on screen after this
        // activity leaves the foreground unless removed here.
        removeFloatView();
    }

    /**
     * Guarded by isShown so the view is only removed while attached; WindowManager.removeView on a
     * view it does not hold throws.
     */
    public void removeFloatView() {
        if (windowManager != null) {
            if (floatView.isShown()) {
                windowManager.removeView(floatView);
            }
        }
    }

    /**
     * The isShown check keeps the view from being added twice, which WindowManager.addView rejects
     * with an exception.
     */
    public void addFloatView() {
        if (windowManager != null) {
            if (floatView != null && !floatView.isShown()) {
                windowManager.addView(floatView, windowManagerParams);
            }
        }
    }

    private void createVoiceFloatView() {
        // The application context's window manager is used, so the button's window is not tied to
        // this activity's window token.
        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        windowManagerParams = ((CloudWindowApp) getApplication()).getWindowParams();

        floatView = new FloatView(getApplicationContext());
        floatView.setOnClickListener(this);
        floatView.setImageResource(R.drawable.float_icon_normal);
        // Drag limits: 48 dp from the top, and 60 dp above the bottom of the window height.
        floatView.setTopY(Util.dp2px(this, 48));
        floatView.setBottomY(Util.getWindowHeight(windowManager) - Util.dp2px(this, 60));
        floatView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not logged in opens login. Logged in with network and a server connection opens
                // speech control. Otherwise a toast names the first check that failed, network
                // before server.
                if (Global.instance().isSaveLogin()) {
                    if (NetworkUtil.isNetworkAvailable(MainActivity.this) && MessageManager.instance().isConnected()) {
                        startActivity(new Intent(MainActivity.this, SpeechControlActivity.class));
                    } else if (!NetworkUtil.isNetworkAvailable(MainActivity.this)) {
                        Util.showToast(R.string.tip_network_unavailable);
                    } else if (!MessageManager.instance().isConnected()) {
                        Util.showToast(R.string.tip_server_unconnect);
                    }
                } else {
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                }
            }
        });
        floatView.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    floatView.setImageResource(R.drawable.float_icon_down);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    floatView.setImageResource(R.drawable.float_icon_normal);
                }
                // Returns false so the touch is not consumed here and the view still receives it
                // for its click handling.
                return false;
            }
        });

        // TYPE_PHONE places the window above ordinary app windows; on Android this window type
        // needs the overlay permission.
        windowManagerParams.type = LayoutParams.TYPE_PHONE; // 设置window type
        windowManagerParams.format = PixelFormat.RGBA_8888; // 设置图片格式，效果为背景透明
        // 设置Window flag
        windowManagerParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE;
        // With top-left gravity, x and y are offsets from the screen's top-left corner; y = 48 dp
        // matches the top limit set above.
        windowManagerParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowManagerParams.x = 0;// 设置屏幕左边缘
        windowManagerParams.y = Util.dp2px(this, 48);
        windowManagerParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowManagerParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    // 侧滑视图中群组列表的长按菜单：编辑、删除、重命名群组
    private OnItemLongClickListener groupItemLongClickListener = new OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
            // Set before the network checks and before the position test, so the trailing click is
            // swallowed in every case, including a long press on the first entry.
            groupItemLongClick = true;
            if (!NetworkUtil.isNetworkAvailable(MainActivity.this)) {
                Util.showToast(R.string.tip_network_unavailable);
                return false;
            }
            if (!MessageManager.instance().isConnected()) {
                Util.showToast(R.string.tip_server_unconnect);
                return false;
            }
            // The first entry (group id 0, the default view) has no menu.
            if (position != 0) {
                final CloudDialog listDialog = DialogUtil.createDialog(MainActivity.this, DialogUtil.TYPE_LIST);
                // The dialog title is the group name as displayed in the row's view holder.
                listDialog.setTitle(((GroupListAdapter.ViewHolder) view.getTag()).groupName.getText().toString());
                listDialog.setListviewAdapter(getResources().getStringArray(R.array.group_menu));
                listDialog.getListView().setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int positionDialog, long id) {
                        // Positions follow the order of R.array.group_menu: 0 edit, 1 delete, 2
                        // rename.
                        switch (positionDialog) {
                            case 0:// 编辑群组
                                Intent selectDeviceIntent = new Intent(MainActivity.this, SelectDeviceActivity.class);
                                // Besides opening the device picker in edit mode for this group,
                                // editing also makes the group the current one.
                                int gid = groupAdapter.getItem(position).getGroupId();
                                selectDeviceIntent.putExtra("isAddGroup", false);
                                selectDeviceIntent.putExtra("groupId", gid);
                                startActivity(selectDeviceIntent);
                                // Written before changeCurrentGroup because that method reads the
                                // id back from groupSp.
                                groupSp.edit().putInt("curGroupId", gid).apply();
                                changeCurrentGroup(true);
                                groupAdapter.setCurGroupId(gid);
                                groupAdapter.notifyDataSetChanged();

                                break;

                            case 1:// 删除群组
                                final CloudDialog delDialog = DialogUtil.createDialog(MainActivity.this, DialogUtil.TYPE_NORMAL);
                                delDialog.setTitle(getString(R.string.delete_group));
                                delDialog.setContent(getString(R.string.confirm_delete, groupAdapter.getItem(position).getName()));
                                // Connectivity is checked again on confirm because it can change
                                // while the dialog is open. The local list changes only when
                                // mHandler receives DEL_DEVICE_GROUP_SUCCESS.
                                delDialog.setPositiveButton("", new CloudDialog.DialogCallback() {
                                    @Override
                                    public void perform() {
                                        if (!NetworkUtil.isNetworkAvailable(MainActivity.this)) {
                                            Util.showToast(R.string.tip_network_unavailable);
                                            return;
                                        }
                                        if (!MessageManager.instance().isConnected()) {
                                            Util.showToast(R.string.tip_server_unconnect);
                                            return;
                                        }
                                        // position is the long-pressed row, captured as final, and
                                        // is looked up in the adapter at confirm time.
                                        MessageManager.instance().delGroup(groupAdapter.getItem(position).getGroupId());
                                    }
                                });
                                delDialog.show();
                                break;
                            case 2:// 修改群组名字
                                final CloudDialog.NormalDialog dialog = (CloudDialog.NormalDialog) DialogUtil.createDialog(MainActivity.this,
                                        DialogUtil.TYPE_EDIT);
                                dialog.setTitle(getString(R.string.edit_group_name));
                                dialog.getEdit().setText(groupAdapter.getItem(position).getName());
                                // Names are capped at 8 characters while typing.
                                dialog.getEdit().setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
                                // Keeps the dialog open on the positive button, so a failed check
                                // or an empty name leaves it for correction; it is dismissed
                                // explicitly only after modGroup is sent.
                                dialog.setClickPositiveButtonDismiss(false);
                                dialog.setPositiveButton("", new CloudDialog.DialogCallback() {
                                    @Override
                                    public void perform() {
                                        if (!NetworkUtil.isNetworkAvailable(MainActivity.this)) {
                                            Util.showToast(R.string.tip_network_unavailable);
                                            return;
                                        }
                                        if (!MessageManager.instance().isConnected()) {
                                            Util.showToast(R.string.tip_server_unconnect);
                                            return;
                                        }
                                        String newNaem = dialog.getEdit().getText().toString();
                                        if (TextUtils.isEmpty(newNaem)) {
                                            Util.showToast(R.string.name_no_empty);
                                            return;
                                        }
                                        MessageManager.instance().modGroup(groupAdapter.getItem(position).getGroupId(), newNaem);
                                        dialog.dismiss();
                                    }
                                });

                                dialog.show();
                                break;
                            default:
                                break;
                        }
                        // The menu closes after any choice; the delete and rename dialogs are
                        // shown as separate dialogs.
                        listDialog.dismiss();
                    }
                });
                listDialog.show();
            }
            return false;
        }
    };

    /**
     * True from loadSmartSceneData until a scene-list success or failure case clears it;
     * resetSilideMenu uses it to choose the spinner over the failure panels.
     */
    private boolean isLoading = false;

    private boolean groupItemLongClick = false;

    // 获取用户信息失败后的重试次数
    private int count = 0;

    /**
     * Position 0 clears the group: null group, default title, id 0. Any other row selects that
     * group and persists its id. The list is rebuilt and the menu closed even when homeFg is null.
     */
    private OnItemClickListener groupItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (groupItemLongClick) {
                groupItemLongClick = false;
            } else {
                if (homeFg != null) {
                    if (position == 0) {
                        homeFg.setGroup(null, true);
                        homeFg.setTitle(getString(R.string.title_zhihui));
                        groupSp.edit().putInt("curGroupId", 0).apply();
                        groupAdapter.setCurGroupId(0);
                    } else {
                        homeFg.setGroup(groupAdapter.getItem(position), true);
                        homeFg.setTitle(groupAdapter.getItem(position).getName());
                        groupSp.edit().putInt("curGroupId", groupAdapter.getItem(position).getGroupId()).apply();
                        groupAdapter.setCurGroupId(groupAdapter.getItem(position).getGroupId());
                    }
                }
                // Resetting the list from GroupManager redraws the rows with the new current id.
                groupAdapter.setDataList(GroupManager.instance().getGroupList());
                slideMenu.closeMenu();
            }
        }
    };

    /**
     * Overrides dispatchMessage itself, so every message is handled here by msg.what.
     */
    private BaseHandler mHandler = new BaseHandler(this) {

        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case ID.USER_LOGOUT:
                case ID.USER_KICK_OUT:
                    // Logout or kick-out clears the cached scenes, stops the broadcast timer and
                    // falls back to group id 0. The id is persisted before changeCurrentGroup
                    // reads it, and GroupManager is cleared so the empty-group panel shows.
                    dataArray = null;
                    resetSilideMenu(dataArray);
                    Global.instance().closeTimer();
                    groupSp.edit().putInt("curGroupId", 0).apply();
                    GroupManager.instance().clear();
                    changeCurrentGroup(true);
                    judgeGroupLayout();
                    groupAdapter.setDataList(GroupManager.instance().getGroupList());
                    refreshView();
                    break;
                case ID.GET_USER_INFO_OK:
                    User user = (User) msg.obj;
                    if (user != null) {
                        Global.instance().updateUserInfo(user);
                        refreshView();
                    }
                    break;
                // Retries the user-info request. The first call and two retries give at most three
                // attempts: failures raise count to 1 and 2, which retry, and 3, which stops.
                // count is never reset in this class.
                case ID.GET_USER_INFO_FAIL:
                    String error = (String) msg.obj;
                    if (error != null) {
                        Util.showToast(error);
                    }
                    count++;
                    if (count < 3) {
                        getUserData();
                    }
                    break;
                // Starts the UDP broadcast timer, loads the user into the database, refreshes the
                // header and fetches full user info.
                case ID.LOGIN_SUCCESS:
                    initTimer();
                    DBUtil.getInstance().loadUser(Global.instance().getUser());
                    refreshView();
                    getUserData();
                    break;
                case ID.GET_USER_AVTAR_OK:
                    // msg.obj is the "fileName" value that onSuccess forwards for the avatar
                    // request.
                    userImg.setImageDrawable(FileUtil.loadImg(null, (String) msg.obj));
                    break;
                case ID.GET_DEVICE_LIST_OK:
                    // A new device list reloads the scenes and reapplies the stored group, which
                    // may no longer exist; changeCurrentGroup then falls back to the default.
                    loadSmartSceneData();
                    changeCurrentGroup(true);
                    judgeGroupLayout();
                    groupAdapter.setDataList(GroupManager.instance().getGroupList());
                    break;
                case ID.ADD_SMART_SCENE_SUCCESS:
                case ID.REFRESH_SMART_SCENE_LIST:
                    loadSmartSceneData();
                    break;
                case ID.VIEW_SMART_SCENE_SUCCESS:
                    // Both the flag and the spinner are cleared before the null check, so a reply
                    // without a body still ends the loading state.
                    isLoading = false;
                    pullRefresh.setRefreshing(false);
                    if (msg.obj != null) {
                        JSONObject data = (JSONObject) msg.obj;
                        try {
                            // A missing or non-array "data" throws and is replaced by an empty
                            // array, which makes resetSilideMenu show the no-smart panel.
                            dataArray = data.getJSONArray("data");
                        } catch (JSONException e) {
                            Log.e(TAG, "服务器联动规则列表数据异常" + e.getMessage());
                            dataArray = new JSONArray();
                        }
                        // The adapter is created on the first successful load and afterwards only
                        // given new data.
                        if (sceneAdapter == null) {
                            sceneAdapter = new SceneListAdapter(MainActivity.this, dataArray);
                            sceneListView.setAdapter(sceneAdapter);
                        } else {
                            sceneAdapter.setData(dataArray);
                        }
                        resetSilideMenu(dataArray);
                    }
                    break;
                case ID.VIEW_SMART_SCENE_FAIL:
                case ID.DEL_SMART_SCENE_FAIL:
                case ID.EDIT_SMART_SCENE_FAIL:
                    // On failure the previous dataArray is kept. A cached list stays visible,
                    // while null gives the load-fail or no-smart panel depending on the server
                    // connection.
                    isLoading = false;
                    pullRefresh.setRefreshing(false);
                    String error1 = (String) msg.obj;
                    if (error1 != null) {
                        Util.showToast(error1);
                    }
                    resetSilideMenu(dataArray);
                    break;
                case ID.DEL_SMART_SCENE_SUCCESS:
                    JSONObject delResult = (JSONObject) msg.obj;
                    if (delResult != null) {
                        try {
                            // "pos" is the deleted rule's index in dataArray; the result of
                            // removeJsonArrayItem replaces dataArray before the adapter and panels
                            // are updated.
                            int pos = delResult.getInt("pos");
                            dataArray = Util.removeJsonArrayItem(dataArray, pos);
                            if (sceneAdapter != null) {
                                sceneAdapter.setData(dataArray);
                            }
                            resetSilideMenu(dataArray);
                        } catch (JSONException e) {
                            Log.e(TAG, "删除智能场景后，刷新界面出错");
                            e.printStackTrace();
                        }
                    }
                    break;
                case ID.EDIT_SMART_SCENE_SUCCESS:
                    JSONObject editResult = (JSONObject) msg.obj;
                    if (editResult != null) {
                        try {
                            if (sceneAdapter != null) {
                                int pos = editResult.getInt("pos");
                                JSONObject param = editResult.getJSONObject("param");
                                // The item at "pos" is patched in place. "enable" is always
                                // written, and optInt gives 0 when it is absent. The rule arrays
                                // and name are written only when present and non-empty. Example: a
                                // param of {"enable":1,"name":""} sets enable to 1 and leaves
                                // name, fromData and toData unchanged.
                                int enable = param.optInt("enable");
                                JSONArray from = param.optJSONArray("fromData");
                                JSONArray to = param.optJSONArray("toData");
                                String name = param.optString("name");
                                JSONObject item = dataArray.getJSONObject(pos);
                                item.put("enable", enable);
                                if (from != null) {
                                    item.put("fromData", from);
                                }
                                if (to != null) {
                                    item.put("toData", to);
                                }
                                if (!TextUtils.isEmpty(name)) {
                                    item.put("name", name);
                                }
                                sceneAdapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "修改智能场景后，刷新界面出错");
                            e.printStackTrace();
                        }
                    }
                    break;
                case ID.ADD_DEVICE_GROUP_SUCCESS:

                    AddGroupMessage addGroupMessage = (AddGroupMessage) msg.obj;
                    // Builds the group from the reply's id, name and device ids. If reading the
                    // ids throws, the group is still added without them.
                    Group group = new Group();
                    group.setGroupId(addGroupMessage.getId());
                    group.setName(addGroupMessage.getName());
                    try {
                        HashSet<String> didSet = new HashSet<String>();
                        JSONArray dids = addGroupMessage.getDids();
                        for (int j = 0; j < dids.length(); j++) {
                            didSet.add(dids.getString(j));
                        }
                        group.setDids(didSet);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    GroupManager.instance().addGroup(group);

                    // The group is stored in memory and in the database, keyed by its id as a
                    // string.
                    DBUtil.getInstance().addGroup(String.valueOf(group.getGroupId()), group.getName());
                    judgeGroupLayout();
                    groupAdapter.setDataList(GroupManager.instance().getGroupList());
                    break;
                case ID.ADD_DEVICE_GROUP_FAIL:
                    Util.showToast(context.getString(R.string.add_group_fail, ((AddGroupMessage) msg.obj).getName()));
                    break;
                case ID.MOD_DEVICE_GROUP_SUCCESS:
                    ModGroupMessage modGroupMessage = (ModGroupMessage) msg.obj;
                    // Renames the group in memory and in the database; the home title changes only
                    // when the renamed group is the current one.
                    Group modGroup = GroupManager.instance().getGroupById(modGroupMessage.getId());
                    if (modGroup != null) {
                        modGroup.setName(modGroupMessage.getName());
                        DBUtil.getInstance().updateGroup(String.valueOf(modGroupMessage.getId()), modGroupMessage.getName());
                    }
                    if (modGroup != null && modGroup.getGroupId() == groupAdapter.getCurGroupId()) {
                        homeFg.setTitle(modGroupMessage.getName());
                    }
                    groupAdapter.setDataList(GroupManager.instance().getGroupList());
                    break;
                case ID.MOD_DEVICE_GROUP_FAIL:
                    Util.showToast(R.string.mod_group_fail);
                    break;
                case ID.DEL_DEVICE_GROUP_SUCCESS:
                    DelGroupMessage delGroupMessage = (DelGroupMessage) msg.obj;
                    int delGroupId = delGroupMessage.getId();
                    // Removes the group from memory, its row and its map data. Unknown ids skip
                    // this step but still go through the current-group check below.
                    Group delGroup = GroupManager.instance().getGroupById(delGroupId);
                    if (delGroup != null) {
                        GroupManager.instance().removeGroup(delGroup);
                        DBUtil.getInstance().deleteGroup(String.valueOf(delGroupId));
                        DBUtil.getInstance().deleteMapData(delGroupId);
                    }

                    // Compared with the adapter's id, which changeCurrentGroup and the click
                    // listeners keep equal to groupSp. If the deleted group was current, id 0 is
                    // stored and the default title returns.
                    if (delGroupId == groupAdapter.getCurGroupId()) {
                        groupSp.edit().putInt("curGroupId", 0).apply();
                        changeCurrentGroup(true);
                    }
                    judgeGroupLayout();
                    groupAdapter.setDataList(GroupManager.instance().getGroupList());
                    break;
                case ID.DEL_DEVICE_GROUP_FAIL:
                    Util.showToast(R.string.del_group_fail);
                    break;
                case ID.MSG_DEVICE_UNBIND_SUCCESS:
                case ID.MSG_DEVICE_BIND_SUCCESS:
                    Log.i(TAG, "设备列表有变动，刷新智能场景列表...");
                    // A bind or unbind returns to the home tab and builds a new scene adapter from
                    // the cached array, without fetching again.
                    backHome();
                    if (dataArray != null) {
                        sceneAdapter = new SceneListAdapter(MainActivity.this, dataArray);
                        sceneListView.setAdapter(sceneAdapter);
                    }
                    break;
                default:
                    break;
            }
        };
    };

    private void changeCurrentGroup(boolean isRefresh) {
        // An unknown or 0 id yields a null group: the adapter is set to 0 and the default title
        // shown. The group, null or not, is then passed to homeFg. isRefresh selects setTitle over
        // setTitleStr; onCreate passes false.
        Group group = GroupManager.instance().getGroupById(groupSp.getInt("curGroupId", 0));
        if (group == null) {
            groupAdapter.setCurGroupId(0);
            if (isRefresh) {
                homeFg.setTitle(getString(R.string.title_zhihui));
            } else {
                homeFg.setTitleStr(getString(R.string.title_zhihui));
            }
        } else {
            groupAdapter.setCurGroupId(groupSp.getInt("curGroupId", 0));
            if (isRefresh) {
                homeFg.setTitle(group.getName());
            } else {
                homeFg.setTitleStr(group.getName());
            }

        }
        homeFg.setGroup(group, isRefresh);
    }

    /**
     * Unlike judgeGroupLayout, this clears the groups and shows the empty panel without checking
     * the list size.
     */
    public void noLoginLayout() {
        GroupManager.instance().clear();

        noGroupLayout.setVisibility(View.VISIBLE);
        groupListView.setVisibility(View.GONE);
    }

    private void judgeGroupLayout() {
        if (GroupManager.instance().getGroupList().size() == 0) {
            noGroupLayout.setVisibility(View.VISIBLE);
            groupListView.setVisibility(View.GONE);
        } else {
            noGroupLayout.setVisibility(View.GONE);
            groupListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Group creation needs a login, network and a server connection, checked in that order; the
     * menu closes in every case.
     */
    public void addGroup(View view) {
        if (Global.instance().isSaveLogin()) {
            if (NetworkUtil.isNetworkAvailable(this) && MessageManager.instance().isConnected()) {
                startActivity(new Intent(this, EditGroupNameActivity.class));
            } else if (!NetworkUtil.isNetworkAvailable(this)) {
                Util.showToast(R.string.tip_network_unavailable);
            } else if (!MessageManager.instance().isConnected()) {
                Util.showToast(R.string.tip_server_unconnect);
            }
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
        slideMenu.closeMenu();
    }

    private void backHome() {
        // Clears every tab icon, selects home without page animation and re-enables menu swiping,
        // which the other tabs turn off.
        tabCurrent = TAB_MAIN;
        resetOtherTabs();
        mTabIndicator.get(TAB_MAIN).setIconAlpha(1.0f);
        mTabIndicator.get(TAB_MAIN).setIcon(R.drawable.ic_menu_home_sclected);
        mViewPager.setCurrentItem(TAB_MAIN, false);
        slideMenu.setScrollable(true);
        slideMenu.closeMenu();
    }

    private void loadSmartSceneData() {
        // The callCode is VIEW_SMART_SCENE_SUCCESS, so onSuccess and onFailure find the matching
        // failure id in failMsgIds.
        String userSmartUrl = new StringBuilder(String.valueOf(Constant.HTTP_SERVER)).append("/v1.0/rules").toString();
        HttpParam param = new HttpParam(userSmartUrl, ID.VIEW_SMART_SCENE_SUCCESS, this);
        param.setNeedApikey(true);
        param.setShowNetworkError(true);
        // Set before sending, so that when there is no network and sendHttp posts the failure id
        // at once, that failure case clears it again.
        isLoading = true;
        sendHttp(param, ID.VIEW_SMART_SCENE_SUCCESS, ID.VIEW_SMART_SCENE_FAIL);
    }

    /**
     * 初始化所有的Fragment
     */
    private void initDatas() {
        homeFg = new HomeFragment();

        communityFg = new CommunityFragment();

        mallFg = new MallFragment();

        serviceFg = new ServiceFragment();

        meFg = new MeFragment();

        mTabs.add(homeFg);

        mTabs.add(communityFg);

        mTabs.add(mallFg);

        mTabs.add(serviceFg);

        mTabs.add(meFg);

        // getItem returns the prebuilt instances from mTabs, so each page is always the same
        // fragment object.
        mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return mTabs.size();
            }

            @Override
            public Fragment getItem(int position) {
                return mTabs.get(position);
            }
        };
        initTabIndicator();
        refreshView();
    }

    /**
     * 初始化底部标签
     */
    private void initTabIndicator() {
        IconTextView home = (IconTextView) findViewById(R.id.indicator_home);
        IconTextView community = (IconTextView) findViewById(R.id.indicator_community);
        IconTextView mall = (IconTextView) findViewById(R.id.indicator_mall);
        IconTextView service = (IconTextView) findViewById(R.id.indicator_service);
        IconTextView me = (IconTextView) findViewById(R.id.indicator_me);

        mTabIndicator.add(home);
        mTabIndicator.add(community);
        mTabIndicator.add(mall);
        mTabIndicator.add(service);
        mTabIndicator.add(me);

        home.setOnClickListener(this);
        community.setOnClickListener(this);
        mall.setOnClickListener(this);
        service.setOnClickListener(this);
        me.setOnClickListener(this);

        // Alpha 1.0 with the selected drawable marks home as active at startup, matching
        // tabCurrent.
        home.setIconAlpha(1.0f);
        home.setIcon(R.drawable.ic_menu_home_sclected);
        tabCurrent = TAB_MAIN;
    }

    public void openLeftDrawerLayout() {
        slideMenu.openLeftMenu();
    }

    public void openRightDrawerLayout() {
        slideMenu.openRightMenu();
    }

    public boolean isDrawerOpen() {
        return slideMenu.isDrawerOpen();
    }

    public void closeDrawer() {
        slideMenu.closeMenu();
    }

    @Override
    public void onClick(View v) {
        // The load-fail and loading panels are not tabs, so tapping them leaves the tab icons as they are.
        if (v.getId() != R.id.loading_fail && v.getId() != R.id.loading_progress) {
            resetOtherTabs();
        }
        switch (v.getId()) {
            case R.id.indicator_home:
                tabCurrent = TAB_MAIN;
                backHome();
                if (CacheManager.getBoolean("voice_help", true)) {
                    addFloatView();
                }
                break;
            case R.id.indicator_community:
                // Compared before tabCurrent is updated. Tapping Community while already on it
                // posts ID.TAB_COMMUNITY; arriving from another tab does not. The Mall case works
                // the same way.
                if (tabCurrent == TAB_COMMUNITY) {
                    Global.instance().sendMsg(ID.TAB_COMMUNITY);
                }
                tabCurrent = TAB_COMMUNITY;
                mTabIndicator.get(TAB_COMMUNITY).setIconAlpha(1.0f);
                mTabIndicator.get(TAB_COMMUNITY).setIcon(R.drawable.ic_menu_community_sclected);
                mViewPager.setCurrentItem(TAB_COMMUNITY, false);
                // Menu swiping is disabled on every tab except home, and the float button is
                // removed.
                slideMenu.setScrollable(false);
                removeFloatView();
                break;
            case R.id.indicator_mall:
                if (tabCurrent == TAB_MALL) {
                    Global.instance().sendMsg(ID.TAB_MALL);
                }
                tabCurrent = TAB_MALL;
                mTabIndicator.get(TAB_MALL).setIconAlpha(1.0f);
                mTabIndicator.get(TAB_MALL).setIcon(R.drawable.ic_menu_mall_sclected);
                mViewPager.setCurrentItem(TAB_MALL, false);
                slideMenu.setScrollable(false);
                removeFloatView();
                break;
            case R.id.indicator_service:
                tabCurrent = TAB_SERVICE;
                mTabIndicator.get(TAB_SERVICE).setIconAlpha(1.0f);
                mTabIndicator.get(TAB_SERVICE).setIcon(R.drawable.ic_menu_service_sclected);
                mViewPager.setCurrentItem(TAB_SERVICE, false);
                slideMenu.setScrollable(false);
                removeFloatView();
                break;
            case R.id.indicator_me:
                tabCurrent = TAB_ME;
                mTabIndicator.get(TAB_ME).setIconAlpha(1.0f);
                mTabIndicator.get(TAB_ME).setIcon(R.drawable.ic_menu_me_sclected);
                mViewPager.setCurrentItem(TAB_ME, false);
                slideMenu.setScrollable(false);
                removeFloatView();
                break;
            case R.id.loading_fail:
                // Tapping the load-fail panel retries the fetch when logged in, and the panel then
                // switches to the spinner; otherwise it opens login.
                slideMenu.closeMenu();
                if (Global.instance().isSaveLogin()) {
                    loadSmartSceneData();
                    resetSilideMenu(dataArray);
                } else {
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hides every selected overlay and reloads each tab's normal icon; the bitmaps are decoded
     * again from resources on every call.
     */
    private void resetOtherTabs() {
        for (int i = 0; i < mTabIndicator.size(); i++) {
            mTabIndicator.get(i).setIconAlpha(0.0f);
        }
        mTabIndicator.get(TAB_MAIN).setIcon(BitmapFactory.decodeResource(mRes, R.drawable.ic_menu_home));
        mTabIndicator.get(TAB_COMMUNITY).setIcon(BitmapFactory.decodeResource(mRes, R.drawable.ic_menu_community));
        mTabIndicator.get(TAB_MALL).setIcon(BitmapFactory.decodeResource(mRes, R.drawable.ic_menu_mall));
        mTabIndicator.get(TAB_SERVICE).setIcon(BitmapFactory.decodeResource(mRes, R.drawable.ic_menu_service));
        mTabIndicator.get(TAB_ME).setIcon(BitmapFactory.decodeResource(mRes, R.drawable.ic_menu_me));
    }

    private long exitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {// 监控/拦截/屏蔽返回键
            if (slideMenu.isDrawerOpen()) {
                slideMenu.closeMenu();
            } else {
                // Two back presses within 2000 ms exit. Example: exitTime 0, a press at 10000 ms
                // gives a gap over 2000, so a toast shows and exitTime becomes 10000. A press at
                // 11500 ms gives a gap of 1500, so the app goes to the background and finishes.
                if ((System.currentTimeMillis() - exitTime) > 2000) {
                    Util.showToast(R.string.tip_exit_double_click);
                    exitTime = System.currentTimeMillis();
                } else {
                    MessageManager.instance().runInBackGroud();
                    finish();
                }
            }
            // Back is always consumed, so the default back handling never runs; other keys go to
            // the superclass.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 初始化 UDP定时 广播发送包
     * */
    private void initTimer() {
        // Only one timer is kept in Global; it is created only when none is stored and the user is
        // logged in. It sends the first broadcast at once and then every 10000 ms. After
        // closeTimer on logout, the next onResume or login creates a new one.
        if (Global.instance().getTimer() == null && Global.instance().isSaveLogin()) {
            Timer timer = new Timer();
            timer.schedule(new UDPBroadCast(), 0, 10000);
            Global.instance().setTimer(timer);
            Log.i(TAG, "开始发送广播包.");
        }
    }

    private void refreshView() {
        User user = Global.instance().getUser();
        // The nickname appears only when logged in and non-null; otherwise the name is blanked.
        if (user.getNickname() != null && Global.instance().isSaveLogin()) {
            nameTxt.setText(user.getNickname());
        } else {
            nameTxt.setText("");
        }
        if (Global.instance().isSaveLogin()) {
            if (user.getAvatar() != null) {
                // The cached file name is the text after the last '/': for ".../img/face.png" it
                // is "face.png". A missing file triggers a download with callCode
                // GET_USER_AVTAR_OK and failure id -1.
                String imgName = user.getAvatar().substring(user.getAvatar().lastIndexOf("/") + 1);
                if (!FileUtil.sdcardFileExist(imgName)) {
                    HttpParam param = new HttpParam(user.getAvatar(), ID.GET_USER_AVTAR_OK, this);
                    sendHttp(param, ID.GET_USER_AVTAR_OK, -1);
                } else {
                    userImg.setImageDrawable(FileUtil.loadImg(null, imgName));
                }
            } else {
                userImg.setImageResource(R.drawable.me_ic_login);
            }
        } else {
            userImg.setImageResource(R.drawable.me_ic_login);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume ensures the broadcast timer runs and points Global at this activity.
        initTimer();
        Global.instance().setContext(this);
        // The float button returns only on the home tab, with voice help on and the drawer closed.
        if ((tabCurrent == TAB_MAIN) && CacheManager.getBoolean("voice_help", true) && !slideMenu.isDrawerOpen()) {
            addFloatView();
        }
        if (!CloudWindowApp.isForeground) {
            CloudWindowApp.isForeground = true;
        }
        // Device statuses are queried on resume when the app-level queryDevStatusWhenLaunch flag
        // is set.
        if (CloudWindowApp.queryDevStatusWhenLaunch) {
            DeviceManager.instance().queryAllDevStatus();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The foreground flag is cleared only when the app as a whole is no longer in front.
        if (!Util.isRunningForeground(this)) {
            CloudWindowApp.isForeground = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown stops the loading animation, clears ViewManager, unregisters the handler and
        // sets the session id to an empty string.
        AnimatorUtil.stopGPlusLoadingAnimator(loadingLayout);
        ViewManager.clearAll();
        mHandler.removeSelf(mHandler);
        Global.instance().setSessionId("");
        System.gc();
    }

    /**
     * The param's callCode must be succMsgId: onSuccess and onFailure route each reply by its own
     * callCode, so replies of requests in flight together don't mix. A failMsgId of -1 is passed
     * for the avatar download.
     */
    protected void sendHttp(HttpParam param, int succMsgId, int failMsgId) {
        // Keyed by success id, so a second request with the same success id replaces the earlier
        // entry.
        failMsgIds.put(succMsgId, failMsgId);
        if (!NetworkUtil.isNetworkAvailable(this)) {
            Global.instance().sendMsg(failMsgId);
            if (param.isShowNetworkError()) {
                Util.showToast(R.string.tip_network_unavailable);
            }
        } else {
            HttpManager.load(param);
        }
    }

    @Override
    public void onSuccess(String result, int callCode) {
        // The success id is the callCode itself; the failure id comes from the entry that sendHttp
        // stored.
        int succMsgId = callCode;
        int failMsgId = failMsgIds.get(callCode);
        try {
            JSONObject json = new JSONObject(result);
            if ((json != null) && json.has("success")) {
                // "success" equal to 1 posts the success id: the avatar request forwards only
                // "fileName", any other request the whole object. Any other value posts the
                // failure id with the error text looked up from "errorcode".
                if (json.getInt("success") == 1) {
                    if (succMsgId == ID.GET_USER_AVTAR_OK) {
                        Global.instance().sendMsg(succMsgId, json.get("fileName"));
                    } else {
                        Global.instance().sendMsg(succMsgId, json);
                    }
                } else {
                    Global.instance().sendMsg(failMsgId, Errors.instance().getError(json.getString("errorcode")));
                }
                return;
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        // Reached when the body has no "success" key or fails to parse; the failure id is posted
        // without a payload.
        Global.instance().sendMsg(failMsgId);
    }

    @Override
    public void onFailure(String result, int callCode) {
        Log.e(TAG, "请求Http消息失败.");
        // The failure id is posted first; the toast goes through runOnUiThread so it shows
        // whichever thread delivers this callback.
        Global.instance().sendMsg(failMsgIds.get(callCode));
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Util.showToast(R.string.tip_server_unconnect);
            }
        });
    }

    @Override
    public void onProgress(String result, int callCode) {

    }

    @Override
    public void onRefresh() {
        // Goes through the same message as an explicit refresh, which mHandler answers with
        // loadSmartSceneData.
        Global.instance().sendMsg(ID.REFRESH_SMART_SCENE_LIST);
    }

    private void getUserData() {
        // No request is made unless logged in and connected, so no retry takes place in that case.
        if (Global.instance().isSaveLogin() && MessageManager.instance().isConnected()) {
            new GetUserInfoTask().execute();
        }
    }
}
