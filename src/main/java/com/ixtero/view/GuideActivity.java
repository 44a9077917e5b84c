/*
 * Plays a looping intro: a sound from R.raw.guide loops while the front image zooms and fades to
 * reveal the back image, and one caption fades in and out. Each time the image animation ends,
 * onAnimationEnd rotates the three image pairs and captions and starts the next round, so the
 * cycle continues until the user leaves. The enter button opens MainActivity; Back stops the
 * message service and kills the app's process. Sound starts in onStart, pauses in onStop and is
 * released in onDestroy.
 */
package com.ixtero.view;

import android.app.ActivityManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Message;
import android.os.Process;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.view.BaseActivity;

/**
 * 引导界面
 */
public class GuideActivity extends BaseActivity implements View.OnClickListener, Animation.AnimationListener{
	private Button enterBtn;
	private ImageView guideFront;
	private ImageView guideBack;
	private TextView guideTxt, guideTxt1, guideTxt2, guideTxt3;
	private MediaPlayer mp;
	/**
	 * Counts finished rounds; index % 3 picks the next slide: 0 moves to image 2, 1 to image 3, 2
	 * back to image 1.
	 */
	private int index = 0;
	
	@Override
	protected void handleMsg(Message msg) {
		switch(msg.what){
		case 	ID.LOGIN_SUCCESS:
		case 	ID.LOGIN_FAIL:
		case 	ID.LOGIN_TIMEOUT:
			closeDialog();
			finish();
			break;
		}
	}
	
	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_guide);
	}

	@Override
	protected void findViewById() {
		enterBtn = (Button)findViewById(R.id.btn_enter);
		guideFront = (ImageView)findViewById(R.id.img_guide_front);
		guideBack = (ImageView)findViewById(R.id.img_guide_back);
		guideTxt1 = (TextView)findViewById(R.id.txt_guide1);
		guideTxt2 = (TextView)findViewById(R.id.txt_guide2);
		guideTxt3 = (TextView)findViewById(R.id.txt_guide3);
		guideTxt = guideTxt1;
	}

	@Override
	protected void setListener() {
		enterBtn.setOnClickListener(this);
	}

	@Override
	protected void processLogic() throws Exception {
		mp = MediaPlayer.create(this, R.raw.guide);
		// Looping keeps the sound going across animation rounds.
		mp.setLooping(true);
		startAnimation();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// mp is null before processLogic creates it and after onDestroy releases it.
		if(mp != null){
			mp.start();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(mp != null){
			mp.pause();
		}
	}
	
	// 从小到大，从不透明到透明
	private void startAnimation() {
		// Grows from 1.0 to 1.4 times around the view's center over 3000 ms.
		ScaleAnimation scale = new ScaleAnimation(1, 1.4f, 1, 1.4f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		scale.setDuration(3000);
		scale.setFillAfter(true);
		
		AlphaAnimation alpha = new AlphaAnimation(1, 0);
		alpha.setDuration(2000);
		// The fade runs from 2000 to 4000 ms, so the set ends at 4000 ms, when onAnimationEnd
		// fires; fill-after keeps the front image hidden until the next round swaps its picture.
		alpha.setStartOffset(2000);
		alpha.setFillAfter(true);

		AnimationSet anima = new AnimationSet(true);
		anima.setInterpolator(new LinearInterpolator());
		anima.addAnimation(scale);
		anima.addAnimation(alpha);
		// Only the image set has a listener, so the caption animation never drives the rotation.
		anima.setAnimationListener(this);
		guideFront.startAnimation(anima);
		// 文字
		AnimationSet set = new AnimationSet(true);
		// The caption fades in over the first 1000 ms and out from 2000 to 3000 ms, finishing
		// before the image set ends.
		AlphaAnimation alpha1 = new AlphaAnimation(0f, 1f);
		alpha1.setDuration(1000);
		
		AlphaAnimation alpha2 = new AlphaAnimation(1, 0f);
		alpha2.setDuration(1000);
		alpha2.setStartOffset(2000);
		
		set.addAnimation(alpha1);
		set.addAnimation(alpha2);
		set.setFillAfter(true);
		guideTxt.startAnimation(set);
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		if(index % 3 == 0){
			// The back image always holds the picture after the front one, so it is already
			// showing when the front fades.
			guideFront.setBackgroundResource(R.drawable.ic_guide_2);
			guideBack.setBackgroundResource(R.drawable.ic_guide_3);
			guideTxt1.setVisibility(View.GONE);
			guideTxt3.setVisibility(View.GONE);
			guideTxt2.setVisibility(View.VISIBLE);
			guideTxt = guideTxt2;
			startAnimation();
			index ++;
		}else if(index % 3 == 1){
			guideFront.setBackgroundResource(R.drawable.ic_guide_3);
			guideBack.setBackgroundResource(R.drawable.ic_guide_1);
			guideTxt1.setVisibility(View.GONE);
			guideTxt3.setVisibility(View.VISIBLE);
			guideTxt2.setVisibility(View.GONE);
			guideTxt = guideTxt3;
			startAnimation();
			index ++;
		}else if(index %3 == 2){
			guideFront.setBackgroundResource(R.drawable.ic_guide_1);
			guideBack.setBackgroundResource(R.drawable.ic_guide_2);
			guideTxt1.setVisibility(View.VISIBLE);
			guideTxt3.setVisibility(View.GONE);
			guideTxt2.setVisibility(View.GONE);
			guideTxt = guideTxt1;
			startAnimation();
			index ++;
		}
	}

	@Override
	public void onClick(View v) {
		toMain();
	}
	
	private void toMain(){
		Intent mainIntent = new Intent(this,MainActivity.class);
		startActivity(mainIntent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		// Pauses the sound at once; stop and release come later in onDestroy.
		mp.pause();
		finish();
	}
	
	
	@Override
	public void onBackPressed() {
		// Stops the message service, if present, before the process is killed.
		if(CloudWindowApp.msgService != null){
			CloudWindowApp.msgService.stopService();
		}
		stopApplication();
		finish();
	}

	public void stopApplication() { 
		//获得包名 
		String packName = getPackageName();
		
		ActivityManager activityMgr= (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		// After background processes of this package are killed, killProcess ends the current
		// process too.
		activityMgr.killBackgroundProcesses(packName);
		
		Process.killProcess(Process.myPid());
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mp != null){
			// Setting mp to null makes the null checks in onStart and onStop skip it.
			mp.stop();
			mp.release();
			mp = null;
		}
	}
}
