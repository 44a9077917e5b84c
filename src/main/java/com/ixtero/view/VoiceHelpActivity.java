/*
 * Voice settings screen with two on/off switches, stored in the cache as "voice_help" and
 * "voice_speak" and on by default, plus links to the accent and speaker pickers. processLogic
 * draws the switches from the cache, and onClick flips a stored flag and its image together.
 * onResume also runs after returning from either picker. It checks the stored accent and voice
 * against the resource arrays, corrects them and writes them back.
 */
package com.ixtero.view;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrevan.lib.service.CacheManager;
import com.garrevan.lib.view.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class VoiceHelpActivity extends BaseActivity implements View.OnClickListener {
	private View back;
	private ImageView voiceImg;
	private ImageView voiceSpeakingImg;
	private TextView voiceLanguageTv;
	private TextView voiceSpeakerTv;
	
	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_voice_help);
	}

	@Override
	protected void findViewById() {
		back = findViewById(R.id.back_img);
		voiceImg = (ImageView) findViewById(R.id.msg_set_voice_img);
		voiceSpeakingImg = (ImageView) findViewById(R.id.msg_set_voice_speaking_img);
		voiceLanguageTv = (TextView) findViewById(R.id.tx_voice_language);
		voiceSpeakerTv = (TextView) findViewById(R.id.tx_voice_speaker);
	}
	
	@Override
	protected void setListener() {
		back.setOnClickListener(this);
		voiceImg.setOnClickListener(this);
		voiceSpeakingImg.setOnClickListener(this);
		voiceLanguageTv.setOnClickListener(this);
		voiceSpeakerTv.setOnClickListener(this);
	}
	
	@Override
	protected void processLogic() throws Exception {
		if (CacheManager.getBoolean("voice_help", true)) {
			voiceImg.setImageResource(R.drawable.switch_on);
		} else {
			voiceImg.setImageResource(R.drawable.switch_off);
		}
		if (CacheManager.getBoolean("voice_speak", true)) {
			voiceSpeakingImg.setImageResource(R.drawable.switch_on);
		} else {
			voiceSpeakingImg.setImageResource(R.drawable.switch_off);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_img:
			finish();
			break;
		case R.id.msg_set_voice_img:
			// The toggle starts from the stored flag each time, not from a field, and flips the
			// image in the same branch.
			if (CacheManager.getBoolean("voice_help", true)) {
				CacheManager.addCache(new String[]{"voice_help"}, new Boolean[]{false});
				voiceImg.setImageResource(R.drawable.switch_off);
			} else {
				CacheManager.addCache(new String[]{"voice_help"}, new Boolean[]{true});
				voiceImg.setImageResource(R.drawable.switch_on);
			}
			break;
		case R.id.msg_set_voice_speaking_img:
			if (CacheManager.getBoolean("voice_speak", true)) {
				CacheManager.addCache(new String[]{"voice_speak"}, new Boolean[]{false});
				voiceSpeakingImg.setImageResource(R.drawable.switch_off);
			} else {
				CacheManager.addCache(new String[]{"voice_speak"}, new Boolean[]{true});
				voiceSpeakingImg.setImageResource(R.drawable.switch_on);
			}
			break;
		case R.id.tx_voice_language:// 跳转到口音选择界面
			Intent intent = new Intent(this, VoiceAccentActivity.class);
			startActivity(intent);
			break;
		case R.id.tx_voice_speaker:// 跳转到发音人选择界面
			Intent intent2 = new Intent(this, VoiceSelectActivity.class);
			startActivity(intent2);
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//过滤无效的口音和发音人
		String[] voiceArray = getResources().getStringArray(R.array.voice_voice);
		String[] accentArray = getResources().getStringArray(R.array.voice_accent);
		String[] speakerArray = getResources().getStringArray(R.array.voice_speaker);
		String voice = CacheManager.getString("voice_select", "");
		String accent = CacheManager.getString("voice_accent", "");
		int voicePos = 0;
		int accentPos = 0;
		List<Integer> validSpeaker = new ArrayList<Integer>();
		// An accent not found in accentArray leaves accentPos at 0, so the first accent is used.
		for (int i = 0; i < accentArray.length; i++) {
			if(accent.equals(accentArray[i])){
				accentPos = i;
				break;
			}
		}
		accent = accentArray[accentPos];
		// speakerArray is read as a table with one row per accent and one column per voice. With 3
		// voices and accentPos 1, voice i sits at index 3 + i, and a non-empty entry marks that
		// voice as available for the accent. The voice loop has no break, so if a name repeats the
		// last match wins; no match leaves voicePos at 0.
		for (int i = 0; i < voiceArray.length; i++) {
			int index = accentPos * voiceArray.length + i;
			if (index < speakerArray.length && !"".equals(speakerArray[index])) {
				validSpeaker.add(i);
			}
			if(voice.equals(voiceArray[i])){
				voicePos = i;
			}
		}
		voice = voiceArray[voicePos];
		// If the chosen voice has an empty entry for this accent, the first available voice
		// replaces it, and the speaker picker is enabled only when at least two voices are
		// available. When index is past the array's end, the voice is kept and the enabled state
		// stays as it was.
		int index = accentPos * voiceArray.length + voicePos;
		if (index < speakerArray.length) {
			if ("".equals(speakerArray[index]) && validSpeaker.size() > 0) {
				voice = voiceArray[validSpeaker.get(0)];
			}
			if (validSpeaker.size() > 1) {
				voiceSpeakerTv.setEnabled(true);
				voiceSpeakerTv.setTextColor(getResources().getColor(R.color.c5));
			} else {
				voiceSpeakerTv.setEnabled(false);
				voiceSpeakerTv.setTextColor(getResources().getColor(R.color.c9));
			}
		}
		voiceSpeakerTv.setText(voice);
		voiceLanguageTv.setText(accent);
		// The corrected names are written back so later cache reads, such as the accent picker's
		// check mark, agree with these labels.
		CacheManager.addCache(new String[]{"voice_select"}, new String[]{voice});
		CacheManager.addCache(new String[]{"voice_accent"}, new String[]{accent});
	}
}
