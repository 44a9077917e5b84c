/*
 * Prompt for a new module update that can appear over the lock screen: window flags, a full wake
 * lock and a disabled keyguard wake the device, and onDestroy restores both. The version types in
 * "moduleInfo" decide whether the "later" button is offered. "Update now" forwards the same
 * message to ModuleUpdateActivity; "later", or back on a cancellable update, stores the current
 * time under "moduleCheck" in the "cloudwindow" preferences. The two cancel constants are shared
 * with ModuleUpdateActivity.
 */
package com.ixtero.view;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.lib.message.ModuleUpdateMessage;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.view.BaseActivity;

/** 
 * 模块升级提示页面
 * 
 */
public class ModuleView extends BaseActivity implements View.OnClickListener {	
    protected TextView title,content1,content2;
	protected TextView cancel,negative,positive;
	protected ListView listview;
	private KeyguardManager km;
	private KeyguardManager.KeyguardLock kl;
	private PowerManager.WakeLock wl;
	private PowerManager pm;
	/**
	 * Cancel modes also read by ModuleUpdateActivity; type stays 0 when no moduleInfo arrives.
	 */
	public static final int ALLOW_CANCLE = 1;
	public static final int NOT_ALLOW_CANCLE = 2;	
	private int type;
	private ModuleUpdateMessage info;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.module_dialog);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Wakes and unlocks here; onDestroy calls wakeAndUnlock(false), so the two calls stay
		// paired.
		wakeAndUnlock(true);
		info = (ModuleUpdateMessage) getIntent().getSerializableExtra("moduleInfo");
		if(info != null) {
			// Version type 2 on either part makes the update forced, the same rule
			// ModuleUpdateActivity uses.
			if(info.getVersionType() == 2 || info.getModuleVersionType() == 2) {
				type = NOT_ALLOW_CANCLE;
			} else {
				type = ALLOW_CANCLE;
			}
		}		
	}
	
	
	@Override
	protected void findViewById() {
		title = (TextView) findViewById(R.id.title);
		content1 = (TextView) findViewById(R.id.content1);
		content2 = (TextView) findViewById(R.id.content2);
		negative = (TextView) findViewById(R.id.cancle);
		positive = (TextView) findViewById(R.id.confirm);
		negative.setText(Util.getString(R.string.update_later));
		positive.setText(Util.getString(R.string.update_now));
		
		// With type 0 neither branch runs and the button keeps its layout visibility.
		if(type == ALLOW_CANCLE) {
			negative.setVisibility(View.VISIBLE);
		} else if(type == NOT_ALLOW_CANCLE) {
			negative.setVisibility(View.GONE);
		}
	}

	
	@Override
	protected void setListener() {
		negative.setOnClickListener(this);
		positive.setOnClickListener(this);
	}

	
	@Override
	protected void processLogic() {
		// Holds the "moduleCheck" time written when the user postpones the update.
		sp = getSharedPreferences("cloudwindow", Context.MODE_PRIVATE);
		editor = sp.edit();
		title.setText(Util.getString(R.string.module_new_upgrade));
		String version = null;
		// Needs the moduleInfo extra, since info is used here without a null check.
		if(!TextUtils.isEmpty(info.getNewCloudVersion())) {
			version = info.getNewCloudVersion();
		} else if(!TextUtils.isEmpty(info.getNewModuleVersion())) {
			version = info.getNewModuleVersion();
		}
		
		StringBuffer sb = new StringBuffer();
		if(!TextUtils.isEmpty(info.getVersionInfo())) {
			sb.append(info.getVersionInfo());
		}
		if(!TextUtils.isEmpty(info.getModuleVersionInfo())) {
			sb.append("\n").append(info.getModuleVersionInfo());
		}
		
		// First line is the module name, second the latest-version label, a colon and the version;
		// a null name or version appears as the text null.
		String text1 = info.getName() + "\n" +Util.getString(R.string.module_latest_version)+":"+version;
		String text2 = Util.getString(R.string.module_update_content)+":\n"+sb.toString();
		content1.setText(text1);
		content2.setText(text2);
	}
	
	
    @Override
	protected void onDestroy() {
		wakeAndUnlock(false);		
		super.onDestroy();
	}

	@Override	
	public void onClick(View v) {	
		switch (v.getId()) {
		case R.id.confirm:
			// Passes the same message on as "moduleInfo" and closes this prompt.
			Intent it=new Intent(ModuleView.this,ModuleUpdateActivity.class);			
			Bundle bundle = new Bundle();
			bundle.putSerializable("moduleInfo", info);
			it.putExtras(bundle);
			startActivity(it);
			finish();
			break;	
		case R.id.cancle:
			// Records when the user postponed the update.
			editor.putLong("moduleCheck", System.currentTimeMillis());
			editor.commit();
			finish();
			break;
		default:
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@SuppressLint("Wakelock")
	private void wakeAndUnlock(boolean b) {
		// true acquires the wake lock and disables the keyguard; false reverses both with the
		// objects kept in wl and kl.
		if (b) {
			// 获取电源管理器对象
			pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			// 获取PowerManager.WakeLock对象，后面的参数|表示同时传入两个值，最后的是LogCat里用的Tag
			wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP |
					PowerManager.FULL_WAKE_LOCK, "bright");
			// 点亮屏幕
			wl.acquire();
			// 得到键盘锁管理器对象
			km = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
			kl = km.newKeyguardLock("unLock");
			// 解锁
			kl.disableKeyguard();
		} else {
			// 重新启用键盘锁
			kl.reenableKeyguard();
			// 释放wakeLock，关灯
			wl.release();
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean flag = false;
		if((keyCode == KeyEvent.KEYCODE_BACK)&&(event.getAction()==KeyEvent.ACTION_DOWN)){
			// On a forced update back is swallowed without finishing or recording a time.
			if(type != NOT_ALLOW_CANCLE) {
				editor.putLong("moduleCheck", System.currentTimeMillis());
				editor.commit();
				finish();
			}
			flag = true;
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
}
