/*
 * Collects a Wi-Fi name and password and hands them to AddDeviceUtil, which runs the device add
 * and reports each outcome as a message to handleMsg. While an add runs, a Runnable posted on
 * mUpdateHandler ticks once a second to move a progress bar measured in milliseconds.
 * isDeviceAdding is the flag that keeps that loop alive. When the add reports MSG_SOCKET_RELOGIN,
 * the screen logs in again and keeps the result. On login success it binds the device, and the
 * bind outcome then closes the screen or resets the form. Failure paths restore the form through
 * resetViewWhenAddError, and tapping the progress bar cancels the add.
 */
package com.ixtero.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixtero.adapter.Adapter;
import com.garrevan.lib.core.CloudDialog;
import com.garrevan.lib.message.AddDeviceMessage;
import com.garrevan.lib.service.MessageManager;
import com.garrevan.lib.util.AddDeviceUtil;
import com.garrevan.lib.util.DialogUtil;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Log;
import com.garrevan.lib.util.TYPE;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.util.font.TypefaceLoader;
import com.garrevan.lib.view.BaseActivity;
import com.garrevan.lib.widget.custom.TextProgressBar;

import java.util.ArrayList;
import java.util.List;

public class APBindDeviceActivity extends BaseActivity implements View.OnClickListener,TextWatcher{

	private static final String TAG = APBindDeviceActivity.class.getSimpleName();
	/**
	 * Progress is counted in milliseconds. The bar's max is 150000 and each tick adds 1000, so the
	 * bar fills after 150 one-second ticks.
	 */
	private static final int ADD_DEVICE_TIMEOUT = 150000;
	private View back;
	private EditText wifiNameEdit;
	private EditText wifiPwdEdit;

    /**
     * Holds the filtered SSIDs shown in the picker. onItemClick indexes into this list, so it must
     * stay in the same order as the array given to the adapter.
     */
    private List<String> SSIDList = null;

	private String bindType;
	private CloudDialog listviewDialog;
	private Button nextStepBtn;

	private String ssid;
	private String password;
	private String scanCode;
	/**
	 * True means the password is masked. The eye button in onClick toggles it.
	 */
	private boolean isHide = false;
	/**
	 * Set only when a relogin starts for MSG_SOCKET_RELOGIN. The login cases in handleMsg act only
	 * while it is true.
	 */
	private boolean startRelogin = false;
	/**
	 * The add result from MSG_SOCKET_RELOGIN. Its did, pin and type are used for binding once
	 * login succeeds.
	 */
	private AddDeviceMessage addMsg = null;
	/**
	 * Gate for updateProgressTask. The task reposts itself only while this is true, so clearing it
	 * ends the loop at the next run.
	 */
	private boolean isDeviceAdding = false;
	private int updateCount = 0;
	private Handler mUpdateHandler = new Handler();
	private TextProgressBar addProgress;
	private View btnFailReason;
	private ImageView hidePwdImg;
	private View hidePwdImgContainer;

	private View txtFailReason;
	private AddDeviceUtil addDeviceUtil;

	@Override
	protected void handleMsg(Message msg) {
		Log.i(TAG, " handleMsg :" + msg.what);
		switch (msg.what) {
		case ID.LOGIN_SUCCESS:
			if (this.startRelogin) {
				this.startRelogin = false;
				this.isDeviceAdding = false;
				this.updateCount = 0;
				// 144000 of the 150000 max puts the bar at 96 percent while the bind runs.
				this.addProgress.setProgress(144000);
				addDeviceUtil.addDeviceOver();
				// Binding needs the bind mode and a non-empty did in the saved result. Otherwise
				// the screen closes without binding.
				if (("bind".equals(bindType)) && (addMsg != null) && (!TextUtils.isEmpty(addMsg.getDid()))) {
					// The outcome returns as MSG_DEVICE_BIND_SUCCESS, TIMEOUT or FAILED, handled
					// below.
					MessageManager.instance().bindDevice(addMsg.getDid(), addMsg.getPin(), addMsg.getType());
				} else {
					closeDialog();
					finish();
				}
			}
			break;
		case ID.LOGIN_FAIL:
		case ID.LOGIN_TIMEOUT:
			// Reacts only to a login this screen started. A failure ends the add session and
			// restores the form.
			if (startRelogin) {
				addDeviceUtil.addDeviceOver();
				resetViewWhenAddError();
			}
			break;
		// Each Wi-Fi or device-check failure ends the session in AddDeviceUtil and puts the form
		// back for a retry.
		case ID.DEVICE_WIFI_NOT_OPEN:
			addDeviceUtil.addDeviceOver();
			resetViewWhenAddError();
			break;
		// The result is saved and a background login starts. startRelogin lets the login cases act
		// on its outcome.
		case ID.MSG_SOCKET_RELOGIN:
			addMsg = (AddDeviceMessage) msg.obj;
			Adapter.login(this, TYPE.LOGIN_FROM_BACK, Global.instance().getUser());
			startRelogin = true;
			break;
		case ID.ROUTE_WIFI_NOT_OPEN:
			addDeviceUtil.addDeviceOver();
			resetViewWhenAddError();
			break;
		case ID.CONNECT_ROUTE_WIFI_FAILED:
			addDeviceUtil.addDeviceOver();
			resetViewWhenAddError();
			break;
		case ID.CONNECT_DEVICE_WIFI_FAILED:
			addDeviceUtil.addDeviceOver();
			resetViewWhenAddError();
			break;
		case ID.RECONNECT_ROUTE_WIFI_FAILED:
			addDeviceUtil.addDeviceOver();
			resetViewWhenAddError();
			break;
		case ID.MSG_CHECK_DEVICE_TYPE_FAIL:
			addDeviceUtil.addDeviceOver();
			resetViewWhenAddError();
			break;
		case ID.MSG_DEVICE_BIND_SUCCESS:
			isDeviceAdding = false;
			mUpdateHandler.removeCallbacks(updateProgressTask);
			// Fills the bar to its max and labels it done before closing the screen.
			addProgress.setProgress(ADD_DEVICE_TIMEOUT);
			addProgress.setText(getString(R.string.add_ok));
			finish();
			break;
		case ID.MSG_DEVICE_BIND_TIMEOUT:
			isDeviceAdding = false;
			// A timeout stops the loop and shows a toast, but leaves the progress view visible.
			mUpdateHandler.removeCallbacks(updateProgressTask);
			closeDialog();
			Util.showToast(R.string.add_timeout);
			break;
		case ID.MSG_DEVICE_BIND_FAILED:
			closeDialog();
			showErrorMsg(msg.obj);
			break;
	    // The device is already bound: the loop stops, the session ends and the screen closes with
	    // a notice.
	    case ID.MSG_CHECK_DEVICE_EXIST:
            isDeviceAdding = false;
            mUpdateHandler.removeCallbacks(updateProgressTask);
            addDeviceUtil.addDeviceOver();
            Util.showToast(R.string.tip_user_device_binded);
            finish();
	    	break;
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_ap_bind_device);
	}

	@Override
	protected void findViewById() {
		back = this.findViewById(R.id.back_img);
		wifiNameEdit = (EditText) findViewById(R.id.bind_wifi_name);	
		wifiPwdEdit = (EditText) findViewById(R.id.bind_wifi_pwd);
		nextStepBtn = (Button) findViewById(R.id.bind_step2_btn);
		addProgress = (TextProgressBar) findViewById(R.id.add_device_progress);
		btnFailReason = findViewById(R.id.btn_fail_reason);
		txtFailReason = findViewById(R.id.txt_fail_reason);
		hidePwdImg = (ImageView)findViewById(R.id.bind_device_hide_pwd);
		hidePwdImgContainer = findViewById(R.id.hide_pwd_container);

	}

	@Override
	protected void setListener() {
	    hidePwdImgContainer.setOnClickListener(this);
		back.setOnClickListener(this);
		nextStepBtn.setOnClickListener(this);
		wifiNameEdit.setOnClickListener(this);
		wifiNameEdit.setCursorVisible(false);
		addProgress.setOnClickListener(this);
		btnFailReason.setOnClickListener(this);
		wifiPwdEdit.addTextChangedListener(this);
		
	}

	@Override
	protected void processLogic() throws Exception {
		addDeviceUtil = new AddDeviceUtil(this);
        // Scans early so the picker has results when the name field is tapped.
        addDeviceUtil.getWifiUtil().startScan();
		Intent intent = getIntent();
		bindType = intent.getStringExtra("bindDevice");
		Log.i(TAG, "BindType:" + bindType);
		// Only the bind mode carries a scanned device code. With rebind or no mode, scanCode stays
		// null.
		if (bindType != null) {
			if (bindType.equals("bind")) {
				scanCode = intent.getStringExtra("deviceCode");
				Log.i(TAG, "Scan code:" + scanCode);
			} else if (bindType.equals("rebind")) {
			}
		}
		startWifi();
		addProgress.setMax(ADD_DEVICE_TIMEOUT);
	}

	private void startWifi(){
        // This local ssid shadows the field, which is filled only when Next is pressed.
        String ssid =  addDeviceUtil.getWifiUtil().getCurrentSSID();
        Log.i(TAG, "RouteWifiSSID" + ssid + "routeWifiSSID");
        if (ssid != null) {
            wifiNameEdit.setText(ssid);

            // Not focusable, so a tap reaches the click listener and opens the picker instead of
            // starting text entry. With no current SSID the user types one.
            wifiNameEdit.setFocusable(false);
        } else {
            wifiNameEdit.setFocusable(true);
        }
        
	}

	private void showWifiList(){
        // The filter works on a clone, so removeAll below changes this copy and not the helper's
        // list.
        SSIDList = (List<String>) addDeviceUtil.getWifiUtil()
                .getmWifiSSIDList().clone();
		if (SSIDList == null || SSIDList.size() == 0) {
			Util.showToast(context, R.string.tip_unfound_wifi);
            return;
		}
		
		// leave out the devices' own access points
		ArrayList<String> tmpList = new ArrayList<String>();
		for (String ssid:SSIDList){
			// Matches names that start with CloudAP_ and have exactly 13 characters: 8 for the
			// prefix plus 5. A name like CloudAP_1234 has 12 characters and stays.
			if (ssid.startsWith("CloudAP_")&&ssid.length()==13){
				tmpList.add(ssid);
			}
		}
		SSIDList.removeAll(tmpList);
		String[] optMenu = new String[SSIDList.size()];
		SSIDList.toArray(optMenu);
			
		closeDialog();
		listviewDialog = DialogUtil.createDialog(this,DialogUtil.TYPE_LIST);
		listviewDialog.setTitle(R.string.title_device_bind_select_wifi);
		listviewDialog.show();
		listviewDialog.setListviewAdapter(optMenu);
		listviewDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position matches SSIDList because optMenu was built from it after filtering.
				wifiNameEdit.setText(SSIDList.get(position));
				listviewDialog.dismiss();
			}
			
		});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_img:
				finish();
				break;
			case R.id.bind_wifi_name:
				showWifiList();
				break;
			case R.id.hide_pwd_container:
            	if(isHide){
            		isHide = false;
            		hidePwd(isHide);
            	}else{
            		isHide = true;
            		hidePwd(isHide);
            	}
				break;
            case R.id.bind_step2_btn:
                 // Rescans so the helper's list is fresh for this attempt.
                 addDeviceUtil.getWifiUtil().startScan();
                 ssid = wifiNameEdit.getText().toString();
                 password = wifiPwdEdit.getText().toString();
                 
                 // Only the SSID is checked here. onTextChanged keeps this button disabled while
                 // the password is empty.
                 if(TextUtils.isEmpty(ssid)){
                     wifiNameEdit.requestFocus();
                     
                     Util.showToast(context, R.string.tip_wifi_SSID_null);
                     break;
                 }
                 InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                 wifiPwdEdit.setCursorVisible(false);
                 imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                 // When start returns false, the form stays editable and the user is asked to
                 // check the device Wi-Fi.
                 if (addDeviceUtil.start(bindType, scanCode, ssid, password)) {
                     addProgress.setVisibility(View.VISIBLE);
                     nextStepBtn.setVisibility(View.GONE);
                     isDeviceAdding = true;
                     updateCount = 0;
                     addProgress.setProgress(0);
                     // Removing any pending tick before posting keeps a single loop. Two loops
                     // would each add 1000 per second and double the bar's speed.
                     mUpdateHandler.removeCallbacks(updateProgressTask);
                     mUpdateHandler.postDelayed(updateProgressTask, 1000);
                     wifiPwdEdit.setFocusable(false);
                     wifiPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                 } else {
                     wifiPwdEdit.setCursorVisible(true);
                     wifiPwdEdit.requestFocus();
                     Util.showToast(R.string.tip_check_device_wifi);
                 }
                 break;
            // Tapping the bar cancels the add. The form comes back, AddDeviceUtil is cancelled,
            // and clearing isDeviceAdding ends the loop at its next run.
            case R.id.add_device_progress:
                nextStepBtn.setVisibility(View.VISIBLE);
                addProgress.setVisibility(View.GONE);
                wifiPwdEdit.setFocusable(true);
                wifiPwdEdit.setFocusableInTouchMode(true);
                wifiPwdEdit.setCursorVisible(true);
                wifiPwdEdit.requestFocus();
                isDeviceAdding = false;
                if (addDeviceUtil != null) {
                    addDeviceUtil.cancle();
                }
                updateCount = 0;
                // After a cancel the password shows as plain text. When the loader has a default
                // typeface, it is applied again after the input-type change.
                wifiPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                if (TypefaceLoader.getDefaultTypeface() != null) {
                    wifiPwdEdit.setTypeface(TypefaceLoader.getDefaultTypeface());
                }
                break;
            case R.id.btn_fail_reason:
                Intent i = new Intent(this,AddFailReasonActivity.class);
                i.putExtra("bindDevice", bindType);
                i.putExtra("deviceCode", scanCode);
                // DEVICE_ADD_HAND makes AddFailReasonActivity hide its hand-add button and tip.
                i.putExtra("oper_type", CategoryListActivity.DEVICE_ADD_HAND);
                startActivity(i);
                break;
		}
	}

	/**
	 * Each run while adding increments updateCount, reposts itself and sets the bar to
	 * updateCount*1000. After 30 runs the bar is at 30000, which is 20 percent of the max. The
	 * loop ends only when isDeviceAdding is cleared.
	 */
	private Runnable updateProgressTask = new Runnable() {
        public void run() {
            try {
                if (isDeviceAdding) {
                    APBindDeviceActivity.this.updateCount += 1;
                    mUpdateHandler.postDelayed(this, 1000);
                    APBindDeviceActivity.this.addProgress.setProgress(updateCount*1000);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Shared by every failure path. It ends the loop through isDeviceAdding, relabels Next as a
     * retry, shows the fail-reason button and text, hides the bar and shows the password as plain
     * text.
     */
    private void resetViewWhenAddError() {
        isDeviceAdding = false;
        updateCount = 0;
        wifiPwdEdit.setFocusable(true);
        wifiPwdEdit.setFocusableInTouchMode(true);
        wifiPwdEdit.setCursorVisible(true);
        nextStepBtn.setVisibility(View.VISIBLE);
        nextStepBtn.setText(R.string.again);
        btnFailReason.setVisibility(View.VISIBLE);
		txtFailReason.setVisibility(View.VISIBLE);
        addProgress.setVisibility(View.GONE);
        Util.showToast(R.string.tip_add_device_fail);
        wifiPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        if (TypefaceLoader.getDefaultTypeface() != null) {
            wifiPwdEdit.setTypeface(TypefaceLoader.getDefaultTypeface());
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the loop so no pending run touches the views after destroy.
        isDeviceAdding = false;
        mUpdateHandler.removeCallbacks(updateProgressTask);
        super.onDestroy();
    }

    /**
     * True masks the password and shows the pwd_off icon. False shows it and shows pwd_on. The
     * cursor is moved to the end after the input-type change.
     */
    private void hidePwd(boolean flag) {
        if (flag == true) {
            wifiPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            hidePwdImg.setImageResource(R.drawable.pwd_off);
        } else {
            wifiPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            hidePwdImg.setImageResource(R.drawable.pwd_on);
        }
        wifiPwdEdit.setSelection(wifiPwdEdit.getText().length());
    }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		// Reads the field rather than s. Next is enabled only while the password has text.
		if(!TextUtils.isEmpty(wifiPwdEdit.getText())){
			nextStepBtn.setEnabled(true);
		}else{
			nextStepBtn.setEnabled(false);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}
	
}
