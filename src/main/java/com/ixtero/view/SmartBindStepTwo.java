/*
 * Second screen of a device pairing flow: it fills the Wi-Fi name from the phone's current
 * connection, takes a password, and the button starts an AddDeviceUtil smart-config run while a
 * one-second Handler tick advances a progress bar. Results arrive as messages in handleMsg: a
 * found device is bound through MessageManager, either as a gateway or as a plain device, while
 * failures, timeouts and network errors restore the editable form through resetViewWhenAddError.
 * The isDeviceAdding flag is shared state: it keeps the tick running, makes back navigation show a
 * dialog instead of leaving, and decides whether a network error resets the view. The connectivity
 * receiver registered in processLogic is unregistered in onDestroy.
 */
package com.ixtero.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrevan.lib.core.CloudDialog;
import com.garrevan.lib.message.AddDeviceMessage;
import com.garrevan.lib.service.MessageManager;
import com.garrevan.lib.util.AddDeviceUtil;
import com.garrevan.lib.util.DialogUtil;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Log;
import com.garrevan.lib.util.NetworkUtil;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.util.WifiUtil;
import com.garrevan.lib.util.font.TypefaceLoader;
import com.garrevan.lib.view.BaseActivity;
import com.garrevan.lib.widget.custom.TextProgressBar;

public class SmartBindStepTwo extends BaseActivity implements View.OnClickListener, TextWatcher {
    private static final String TAG = SmartBindStepTwo.class.getSimpleName();

    /**
     * Only used here as the progress bar maximum; since each tick adds 1000, a full bar
     * corresponds to 60 one-second ticks.
     */
    private static final int ADD_DEVICE_TIMEOUT = 60 * 1000;

    private WifiUtil wifiUtil = null;

    private EditText wifiNameEdit;
    private EditText wifiPwdEdit;

    // 失败原因
    private View btnFailReason;
    private TextView txtFailReason;
    private TextView txtFailReason2;
    // 返回
    private View back;
    private TextProgressBar addProgress;// 添加进度条

    private Button nextStepBtn;// 添加完成按钮、下一步按钮

    private ImageView hidePwdImg;// 隐藏密码按钮
    private View hidePwdImgContainer;

    private String scanCode = null;// 扫描到的二维码

    /**
     * True means the password field is masked; processLogic applies the initial false, so the
     * password starts visible.
     */
    private boolean isHide = false;

    private String bindType;// 绑定设备类型
    /**
     * Set when the button starts a run and cleared on success, on every error path and when the
     * progress bar is tapped; while true, the tick reschedules itself and back navigation only
     * shows a dialog.
     */
    private boolean isDeviceAdding = false;
    private CloudDialog dialog;// 提示Dialog

    /**
     * Seconds elapsed in the current run; progress is updateCount * 1000, so after 30 ticks the
     * bar shows 30000 of 60000.
     */
    private int updateCount = 0;

    private String model;

    private AddDeviceUtil addDeviceUtil = null;

    /**
     * Fires on every connectivity change and, when Wi-Fi is connected and an SSID is known,
     * overwrites the name field, so the SSID follows the phone's current network even after the
     * user edits it.
     */
    private BroadcastReceiver wifiChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(CONNECTIVITY_SERVICE);
            android.net.NetworkInfo.State wifiState = cm.getNetworkInfo(
                    ConnectivityManager.TYPE_WIFI).getState();
            if (wifiState != null) {
                if (android.net.NetworkInfo.State.CONNECTED == wifiState) {
                    String s = wifiUtil.getCurrentSSID();
                    if (s != null) {
                        wifiNameEdit.setText(s);
                    }
                }
            }
        }
    };

    /**
     * Read from the "oper_type" extra and defaulting to DEVICE_ADD_SMART; DEVICE_WIFI_UPDATE
     * changes the title, the button text and the failure feedback.
     */
    private int operType;

    @Override
    protected void handleMsg(Message msg) {
        switch (msg.what) {
            case ID.MSG_DEVICE_BIND_SUCCESS:// 绑定设配成功

                // Clearing the flag first stops the progress tick from rescheduling itself,
                // because the runnable only posts again while the flag is true.
                isDeviceAdding = false;
                closeDialog();
                // Setting progress to the maximum shows a full bar before the screen closes.
                addProgress.setProgress(ADD_DEVICE_TIMEOUT);
                addProgress.setText(getString(R.string.add_ok));
                Util.showToast(getResources().getString(R.string.tip_bind_device_success));
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                finish();
                break;

            case ID.MSG_DEVICE_BIND_FAILED:
            case ID.MSG_DEVICE_BIND_TIMEOUT:
                resetViewWhenAddError();
                break;

            case ID.MSG_CHECK_ADD_OK:// 用户没有绑定设备，进入绑定步骤
                // The device has answered, so the per-second tick is stopped and the bar is pinned
                // at 54000, which is 90% of the 60000 maximum, while the bind request runs;
                // isDeviceAdding stays true until the bind succeeds or fails.
                mUpdateHandler.removeCallbacks(updateProgressTask);
                updateCount = 0;
                addProgress.setProgress(54000);
                // A rebind needs no server bind call, so the screen just closes.
                if ("rebind".equals(bindType)) {
                    finish();
                } else {
                    AddDeviceMessage addDeviceMessage = (AddDeviceMessage) msg.obj;
                    if (addDeviceMessage.getDid() != null && addDeviceMessage.getType() != null) {
                        // scanCode is only read from the intent when bindType is "bind"; a null
                        // result from getRealCode is handled below as a type mismatch.
                        String realCode = AddDeviceUtil.getRealCode(scanCode,
                                addDeviceMessage.getType());

                        if (realCode != null) {
                            // Gateways and ordinary devices go to different MessageManager calls
                            // with the same did, pin and code arguments.
                            if (addDeviceMessage.isGateway()) {
                                MessageManager.instance().bindGateway(addDeviceMessage.getDid(),
                                        addDeviceMessage.getPin(), realCode);
                            } else {
                                MessageManager.instance().bindDevice(addDeviceMessage.getDid(),
                                        addDeviceMessage.getPin(), realCode);
                            }
                        } else {
                            // 设备类型不匹配
                            resetViewWhenAddError();
                            Util.showToast(getResources().getString(
                                    R.string.tip_device_type_not_matching));
                        }
                    } else {
                        // A reply lacking either the did or the type cannot be bound and counts as
                        // a failed add.
                        resetViewWhenAddError();
                    }
                }
                break;

            case ID.MSG_CHECK_DEVICE_EXIST:// 绑定设备成功

                // For "bind" the toast reports that the device is already bound to the user; in
                // every other case it reports a successful Wi-Fi update.
                if ("bind".equals(bindType)) {
                    Util.showToast(getResources().getString(R.string.tip_user_device_binded));
                } else {
                    Util.showToast(getResources().getString(R.string.tip_update_wifi_success));
                }
                finish();
                break;
            case ID.MSG_CHECK_ADD_TIMEOUT:
            case ID.MSG_ADD_EXCEPTION:
                resetViewWhenAddError();
                break;
            // The running config is always cancelled, but the form is reset only if a run was in
            // progress, so an idle screen gets no failure toast.
            case ID.NETWORK_ERROR:
                // 取消正在进行的添加
                if (addDeviceUtil != null) {
                    addDeviceUtil.cancle();
                }
                if (isDeviceAdding) {
                    resetViewWhenAddError();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 添加设备过程出错
     */
    private void resetViewWhenAddError() {
        // The progress callbacks are not removed here; clearing the flag makes the next tick skip
        // rescheduling, so the loop ends within one second.
        isDeviceAdding = false;
        updateCount = 0;
        nextStepBtn.setVisibility(View.VISIBLE);
        nextStepBtn.setText(R.string.again);
        wifiPwdEdit.setFocusable(true);
        wifiPwdEdit.setFocusableInTouchMode(true);
        wifiPwdEdit.setCursorVisible(true);
        // Unmasks the password field again, undoing the masked type set when the run started.
        wifiPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        if (TypefaceLoader.getDefaultTypeface() != null) {
            wifiPwdEdit.setTypeface(TypefaceLoader.getDefaultTypeface());
        }
        // A Wi-Fi update failure shows only the second reason text, while an add failure also
        // shows the button that opens AddFailReasonActivity.
        if (operType == CategoryListActivity.DEVICE_WIFI_UPDATE) {
            txtFailReason2.setVisibility(View.VISIBLE);
            Util.showToast(getResources().getString(R.string.tip_update_wifi_fail));
        } else {
            btnFailReason.setVisibility(View.VISIBLE);
            txtFailReason.setVisibility(View.VISIBLE);
            Util.showToast(getResources().getString(R.string.tip_add_device_fail));
        }
        addProgress.setVisibility(View.GONE);
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.device_bind_step_2);// 添加设备的第二步
    }

    @Override
    protected void findViewById() {
        back = findViewById(R.id.back_img);
        wifiNameEdit = (EditText) findViewById(R.id.bind_wifi_name);// Wifi账号
        wifiPwdEdit = (EditText) findViewById(R.id.bind_wifi_password);// Wifi密码
        addProgress = (TextProgressBar) findViewById(R.id.add_device_progress);// 添加进程条
        btnFailReason = findViewById(R.id.btn_fail_reason);// 失败原因btn
        txtFailReason = (TextView) findViewById(R.id.txt_fail_reason);// 失败原因txt
        txtFailReason2 = (TextView) findViewById(R.id.txt_fail_reason2);// 失败原因txt
        nextStepBtn = (Button) findViewById(R.id.bind_step2_btn);// 绑定设备
        hidePwdImg = (ImageView) findViewById(R.id.bind_device_hide_pwd);
        hidePwdImgContainer = findViewById(R.id.hide_pwd_container);
        // The title view is declared as a field just below and is needed by processLogic to
        // retitle the screen for a Wi-Fi update.
        titleView = (TextView) findViewById(R.id.title);
    }

    private TextView titleView;

    @Override
    protected void setListener() {
        hidePwdImgContainer.setOnClickListener(this);
        back.setOnClickListener(this);
        nextStepBtn.setOnClickListener(this);
        addProgress.setOnClickListener(this);
        btnFailReason.setOnClickListener(this);
        // The activity itself watches the password so onTextChanged can enable or disable the
        // start button.
        wifiPwdEdit.addTextChangedListener(this);
    }

    @Override
    protected void processLogic() throws Exception {
        Intent it = getIntent();
        operType = it.getIntExtra("oper_type", CategoryListActivity.DEVICE_ADD_SMART);
        model = it.getStringExtra("device_model");
        if (operType == CategoryListActivity.DEVICE_WIFI_UPDATE) {
            titleView.setText(R.string.menu_update_wifi);
            nextStepBtn.setText(R.string.start_update);
        }
        bindType = it.getStringExtra("bindDevice");
        Log.i(TAG, "BindType:" + bindType);
        if (bindType != null && bindType.equals("bind")) {

            scanCode = it.getStringExtra("deviceCode");
            Log.i(TAG, "Scan code:" + scanCode);
        } else if (bindType != null && bindType.equals("rebind")) {
        }

        // Fills the SSID before the receiver is registered; the receiver then keeps it current on
        // later connectivity changes.
        startWifi();
        hidePwd(isHide);
        // The maximum must be set before any tick calls setProgress, so progress values line up
        // with the 60000 scale.
        addProgress.setMax(ADD_DEVICE_TIMEOUT);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(wifiChangeReceiver, filter);
    }

    /**
     * 启动WIFI
     */
    private void startWifi() {
        wifiUtil = new WifiUtil(context);
        wifiUtil.openWifi();
        wifiUtil.startScan();
        String routeWifiSSID = wifiUtil.getCurrentSSID();// 获取SSID
        Log.i(TAG, "RouteWifiSSID" + routeWifiSSID + "routeWifiSSID");
        // With a known SSID the name field is made non-focusable and stripped of its background so
        // it looks read-only; only when no SSID is found can the user type one.
        if (routeWifiSSID != null) {
            wifiNameEdit.setText(routeWifiSSID); // 设置SSID
            wifiNameEdit.setFocusable(false);// 禁止获取焦点
            Util.setBackgroundCompatible(wifiNameEdit, null);// 重置背景图片
        } else {
            wifiNameEdit.setFocusable(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_img:
                if (isDeviceAdding) {
                    showTipDialog(getResources().getString(R.string.tip_device_adding));
                } else {
                    finish();
                }
                break;
            case R.id.hide_pwd_container:// Wifi密码显示隐藏
                if (isHide) {
                    isHide = false;
                    hidePwd(isHide);
                } else {
                    isHide = true;
                    hidePwd(isHide);
                }
                break;
            case R.id.bind_step2_btn:// 点击确定按钮
                // Smart-config needs the phone on Wi-Fi, so the run is refused before any view
                // state changes.
                boolean isWifi = NetworkUtil.isWifiConnected(this);// 判断网络状态是否成功
                if (!isWifi) {
                    Util.showToast(R.string.tip_wifi_not_open);
                    return;
                }

                String routerSSID = wifiNameEdit.getText().toString();
                String ssidPassword = wifiPwdEdit.getText().toString();

                if (TextUtils.isEmpty(routerSSID)) {
                    wifiNameEdit.requestFocus();
                    Util.showToast(getResources().getString(R.string.tip_wifi_SSID_null));
                    return;
                }

                // The password field is locked and masked for the duration of the run; isHide is
                // not updated, so the eye icon may not match the field until it is tapped again.
                wifiPwdEdit.setFocusable(false);
                wifiPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                wifiPwdEdit.setCursorVisible(false);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                addProgress.setVisibility(View.VISIBLE);
                nextStepBtn.setVisibility(View.GONE);
                isDeviceAdding = true;
                updateCount = 0;
                addProgress.setProgress(0);
                // Removing first keeps a second tap from running two tick loops at once; the first
                // tick lands one second after the run starts.
                mUpdateHandler.removeCallbacks(updateProgressTask);
                mUpdateHandler.postDelayed(updateProgressTask, 1000);
                // A new AddDeviceUtil is created per run, and the field keeps it so later cancel
                // calls reach the run in progress.
                addDeviceUtil = new AddDeviceUtil(this, routerSSID, ssidPassword);
                addDeviceUtil.smartStart();
                break;
            // Tapping the progress bar aborts the run: it restores the form as
            // resetViewWhenAddError does but shows no failure reason or toast, and sets no retry
            // text.
            case R.id.add_device_progress:
                nextStepBtn.setVisibility(View.VISIBLE);
                addProgress.setVisibility(View.GONE);
                wifiPwdEdit.setFocusable(true);
                wifiPwdEdit.setFocusableInTouchMode(true);
                wifiPwdEdit.setCursorVisible(true);
                wifiPwdEdit.requestFocus();
                isDeviceAdding = false;

                // addDeviceUtil is null until the first run starts, so cancel is guarded here, in
                // handleMsg and in onDestroy.
                if (addDeviceUtil != null) {
                    addDeviceUtil.cancle();
                }
                updateCount = 0;
                wifiPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                if (TypefaceLoader.getDefaultTypeface() != null) {
                    wifiPwdEdit.setTypeface(TypefaceLoader.getDefaultTypeface());
                }
                break;
            case R.id.btn_fail_reason:
                Intent fail = new Intent(this, AddFailReasonActivity.class);
                fail.putExtra("bindDevice", bindType);
                fail.putExtra("deviceCode", scanCode);
                fail.putExtra("device_model", model);
                startActivity(fail);
                break;
            default:
                break;
        }
    }

    /**
     * 隐藏密码
     */
    private void hidePwd(boolean isHide) {
        // Changing the input type resets the typeface and cursor, so the selection is moved back
        // to the end of the text afterwards.
        if (isHide) {
            wifiPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            hidePwdImg.setImageResource(R.drawable.pwd_off);
        } else {
            wifiPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            hidePwdImg.setImageResource(R.drawable.pwd_on);
        }
        wifiPwdEdit.setSelection(wifiPwdEdit.getText().length());
    }

    @Override
    public void onBackPressed() {
        if (isDeviceAdding) {
            showTipDialog(getResources().getString(R.string.tip_device_adding));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the tick and any running config before teardown so neither keeps updating views
        // after the activity is destroyed.
        mUpdateHandler.removeCallbacks(updateProgressTask);
        if (addDeviceUtil != null) {
            addDeviceUtil.cancle();
        }
        super.onDestroy();
        // Pairs with registerReceiver in processLogic.
        unregisterReceiver(wifiChangeReceiver);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The start button is enabled only while the password field is non-empty.
        if (!TextUtils.isEmpty(Util.getText(wifiPwdEdit))) {
            nextStepBtn.setEnabled(true);
        } else {
            nextStepBtn.setEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * 更新状态
     */
    private Handler mUpdateHandler = new Handler();

    private Runnable updateProgressTask = new Runnable() {
        public void run() {
            try {
                // Once the flag is false the runnable neither advances the bar nor posts itself
                // again, which is how every reset path ends the loop.
                if (isDeviceAdding) {
                    updateCount++;
                    mUpdateHandler.postDelayed(this, 1000);
                    addProgress.setProgress(updateCount * 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 显示Dialog
     */
    private void showTipDialog(String message) {
        // Dismissing the earlier dialog keeps repeated back presses during a run from stacking
        // dialogs.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = DialogUtil.createDialog(this, DialogUtil.TYPE_NORMAL);
        dialog.hideTitle();
        dialog.hideBottom();
        // With title and buttons hidden, a touch outside the dialog is the way to close it.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContent(message);
        dialog.show();
    }
}
