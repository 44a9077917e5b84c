/*
 * Runs a voice-control conversation screen as a chat list. A welcome line is spoken first, and
 * when it finishes the recognizer starts listening. The final recognition text is shown as a user
 * bubble and parsed on a background thread. handleMsg then filters the parsed operations and
 * starts a sending thread, or shows a device choice when several commands come back. Per-operation
 * results are collected until every operation is answered, then spoken back. The parallel
 * groups/childs lists feed the adapter, and the speakingList/isSpeaking/isFirst trio orders speech
 * synthesis against listening.
 */
package com.ixtero.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtero.view.thread.SendSpeechCommandRunnable;
import com.ixtero.view.thread.SpeechParseRunnable;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.LexiconListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.garrevan.lib.domain.Device;
import com.garrevan.lib.domain.HttpParam;
import com.garrevan.lib.domain.SpeechCommand;
import com.garrevan.lib.domain.SpeechCommand.Operation;
import com.garrevan.lib.domain.SpeechControlGroup;
import com.garrevan.lib.domain.SpeechParseResult;
import com.garrevan.lib.domain.User;
import com.garrevan.lib.service.CacheManager;
import com.garrevan.lib.service.HttpManager;
import com.garrevan.lib.util.FileUtil;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.JsonParser;
import com.garrevan.lib.util.Log;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.view.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：语音控制界面
 */

@SuppressLint({"ShowToast" })
public class SpeechControlActivity extends BaseActivity {
	private static final String TAG = SpeechControlActivity.class
			.getSimpleName();
	private ExpandableListView speechControlContentList;
	private ImageButton speechControlBtn;
	private ImageView startSpeechImg;
	private AnimationDrawable startSpeechDrawable;
	private ProgressBar parseProgressbar;
	private Toast mToast;
	private Drawable userPhoto;
	// Static, so it outlives this screen; set from the single parsed command or from the tapped
	// child in the device-choice list.
	public static Device latestOpDevice;
	private SpeechControlAdapter adapter;
	// Texts waiting for the synthesizer while isSpeaking is true; onCompleted removes and speaks
	// them one at a time in arrival order.
	private List<String> speakingList = new ArrayList<String>();
	// True until the welcome line is done; onCompleted and startSpeechSpeaking each check it so
	// that listening starts exactly once after the welcome.
	private boolean isFirst = true;
	private boolean isSpeaking = false;

	// Cleared before each command is sent; handleExecuteResult fills the success and fail lists,
	// and the command counts as finished once their combined size equals its operation count.
	private List<Operation> invalidOperationList = new ArrayList<Operation>();// 无效的操作
	private List<Operation> successOperationList = new ArrayList<Operation>();// 成功的操作
	private List<Operation> failOperationList = new ArrayList<Operation>();// 失败的操作
	// groups and childs are parallel: every group appended here is paired with a child list at the
	// same index, because getChildrenCount and getChild index childs by group position.
	private ArrayList<SpeechControlGroup> groups = new ArrayList<SpeechControlGroup>();
	private ArrayList<List<SpeechCommand>> childs = new ArrayList<List<SpeechCommand>>();
	private SendSpeechCommandRunnable runnable;

	// Holds the accent parameter at index 0 and the speaker name at index 1;
	// getVoiceSavedParameter fills it before the recognizer and synthesizer are created, and both
	// init listeners read it.
	private List<String> voiceParaList = new ArrayList<String>();

	/** *************语音识别初始化****************** */
	private SpeechRecognizer mIat;
	// A LinkedHashMap keeps insertion order, so partial results concatenate in arrival order;
	// keying by sn makes a repeated sn replace its earlier text instead of duplicating it.
	private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();
	private InitListener mIatInitListener = new InitListener() {
		@Override
		public void onInit(int code) {
			Log.d(TAG, "SpeechRecognizer init() code = " + code);
			// A non-zero init code only shows a toast; no recognizer parameters are set in that
			// case.
			if (code != 0) {
				showTip("初始化失败，错误码：" + code);
			} else {
				// 设置参数
				mIat.setParameter("domain", "iat");
				mIat.setParameter("language", "zh_cn");
				mIat.setParameter("vad_bos", "4000");
				// 超过2秒说话停顿静音则结束
				mIat.setParameter("vad_eos", "2000");
				mIat.setParameter("accent", voiceParaList.get(0));
				// 上传热词到讯飞
				if (!CacheManager.getBoolean("voice_lexicon_upload", false)) {
					String contents = FileUtil.readFile(
							SpeechControlActivity.this, "voice_lexicon",
							"utf-8");
					if (contents != null) {
						mIat.setParameter("engine_type", "cloud");
						mIat.setParameter("text_encoding", "utf-8");
						int ret = mIat.updateLexicon("userword", contents,
								lexiconListener);
						Log.d(TAG, "SpeechRecognizer init() updateLexicon ret= "
								+ ret);
					}
				}

			}
		}
	};

	private LexiconListener lexiconListener = new LexiconListener() {
		@Override
		public void onLexiconUpdated(String lexiconId, SpeechError error) {
			if (error != null) {
				Log.d(TAG, "onLexiconUpdated error="
						+ error.getErrorDescription());
			} else {
				// Marks the upload done so later inits skip reading and sending the lexicon file.
				CacheManager.addCache(new String[] { "voice_lexicon_upload" },
						new Boolean[] { true });
				Log.d(TAG, "onLexiconUpdated success");
			}
		}
	};

	private RecognizerListener mRecoListener = new RecognizerListener() {

		public void onVolumeChanged(int volume) {
		}

		public void onBeginOfSpeech() {
		}

		public void onEndOfSpeech() {
		}

		// getResult runs for every partial result so mIatResults accumulates; only the last one
		// updates the UI, and by then result is the full concatenated utterance.
		public void onResult(RecognizerResult results, boolean isLast) {
			String result = getResult(results);
			if (isLast) {
				stopSpeechAnimation();
				// The user bubble gets an empty child list to keep groups and childs aligned; the
				// operation lists are cleared before the parse thread starts, and handleMsg has
				// the parse success and failure cases that consume its outcome.
				startParseSpeechProgress();

				SpeechControlGroup userSpeechGroup = new SpeechControlGroup();
				userSpeechGroup.setUserSpeech(true);
				userSpeechGroup.setGroupContent(result);
				groups.add(userSpeechGroup);

				childs.add(new ArrayList<SpeechCommand>());

				adapter.notifyDataSetChanged();
				invalidOperationList.clear();
				successOperationList.clear();
				failOperationList.clear();
				new Thread(new SpeechParseRunnable(handler, result)).start();
			}
		}

		// After an error the microphone button is shown again so the user can restart listening by
		// hand.
		public void onError(SpeechError error) {
			showTip(error.getPlainDescription(true));
			stopSpeechAnimation();
			speechControlBtn.setVisibility(View.VISIBLE);
		}

		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}
	};

	/** *************语音合成初始化****************** */
	private SpeechSynthesizer mTts;
	private InitListener mTtsInitListener = new InitListener() {
		@Override
		public void onInit(int code) {
			Log.d(TAG, "InitListener init() code = " + code);
			if (code != 0) {
				showTip("初始化失败,错误码：" + code);
			} else {
				// 设置参数
				mTts.setParameter("voice_name", voiceParaList.get(1));
				mTts.setParameter("speed", "50");
				mTts.setParameter("volume", "80");
				mTts.setParameter("engine_type", "cloud");
				// 此处为欢迎语
				displayAndSpeaking(getString(R.string.speech_control_tip));
			}
		}
	};

	private SynthesizerListener mSynListener = new SynthesizerListener() {

		public void onSpeakBegin() {

		}

		public void onSpeakPaused() {

		}

		public void onSpeakResumed() {

		}

		public void onBufferProgress(int percent, int beginPos, int endPos,
				String info) {

		}

		public void onSpeakProgress(int percent, int beginPos, int endPos) {

		}

		// Runs whether or not error is set. After the welcome it starts listening; otherwise it
		// plays the next queued text. Example: queue [A, B] while X plays: X ends and A plays and
		// is removed, A ends and B plays, B ends and isSpeaking becomes false.
		public void onCompleted(SpeechError error) {
			if (isFirst) {// 语音合成第一条欢迎语，完毕后进行语音识别
				isFirst = false;
				isSpeaking = false;
				startSpeech();
			} else if (!speakingList.isEmpty()) {
				mTts.startSpeaking(speakingList.get(0), mSynListener);
				speakingList.remove(0);
			} else {
				isSpeaking = false;
			}
		}

		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

		}
	};

	@Override
	protected void handleMsg(Message msg) {
		switch (msg.what) {
		case ID.SPEECH_CONTROL_PARSE_SUCCESS:// 解析语音命令成功
			stopParseSpeechProgress();
			SpeechParseResult result = (SpeechParseResult) msg.obj;
			List<SpeechCommand> speechCommands = result.getCommands();
			// No commands re-posts PARSE_FAIL with no obj, so the fail case below supplies the
			// default failure text.
			if (speechCommands.size() == 0) {// 若不含有语音指令，则进入错误提示语
				handler.obtainMessage(ID.SPEECH_CONTROL_PARSE_FAIL)
						.sendToTarget();
			} else if (speechCommands.size() == 1) {// 单设备语音命令处理
				latestOpDevice = speechCommands.get(0).getDevice();// 更新最新操作的设备
				filterCommand(speechCommands.get(0));
				if (!speechCommands.get(0).getOperations().isEmpty()) {
					runnable = new SendSpeechCommandRunnable(handler,
							speechCommands.get(0));
					new Thread(runnable).start();
				} else {
					handler.obtainMessage(ID.SPEECH_CONTROL_PARSE_FAIL)
							.sendToTarget();
				}
			} else {// 多设备语音命令处理，语音提示选择设备
				List<String> deviceNameList = new ArrayList<String>();
				for (SpeechCommand command : speechCommands) {
					if (command.getDevice() != null) {
						deviceNameList.add(command.getDevice().getName());
					}
				}
				String multiDeviceTip = getString(R.string.multi_device_tip);

				SpeechControlGroup deviceChoiceGroup = new SpeechControlGroup();
				deviceChoiceGroup.setUserSpeech(false);
				deviceChoiceGroup.setGroupContent(multiDeviceTip);
				groups.add(deviceChoiceGroup);
				childs.add(speechCommands);
				adapter.notifyDataSetChanged();
				scrollMyListViewToBottom();

				startSpeechSpeaking(multiDeviceTip);
			}
			break;
		case ID.SPEECH_CONTROL_PARSE_FAIL:// 解析语音命令失败
			// obj is either a message text or null; null falls back to the generic parse-failure
			// string.
			String msgFail = (String) msg.obj;
			if (msgFail == null) {
				msgFail = getString(R.string.speech_parse_fail);
			}
			stopParseSpeechProgress();

			SpeechControlGroup failMsgGroup = new SpeechControlGroup();
			failMsgGroup.setUserSpeech(false);
			failMsgGroup.setGroupContent(msgFail);
			groups.add(failMsgGroup);

			childs.add(new ArrayList<SpeechCommand>());
			adapter.notifyDataSetChanged();
			scrollMyListViewToBottom();
			startSpeechSpeaking(msgFail);
			break;
		// All three send outcomes share one handler; handleExecuteResult treats success apart and
		// counts fail and timeout alike.
		case ID.SEND_SPEECH_COMMAND_SUCCESS:
		case ID.SEND_SPEECH_COMMAND_FAIL:
		case ID.SEND_SPEECH_COMMAND_TIMEOUT:
			handleExecuteResult(msg);
			break;
		default:
			break;
		}
	}

	/**
	 * 将listview滚动到底部
	 */
	private void scrollMyListViewToBottom() {
		// Posted to the list's queue so it runs after the current message handling, once the
		// adapter change has been applied.
		speechControlContentList.post(new Runnable() {

			@Override
			public void run() {
				// Select the last row so it will scroll into view...
				int groupCount = adapter.getGroupCount();
				// Every group is kept expanded, so the row count is groups plus all children.
				// Example: three groups with 0, 2 and 0 children give 3 + 2 = 5, which is passed
				// to setSelection.
				int realBottomPosition = groupCount;
				for (int i = 0; i < groupCount; i++) {
					realBottomPosition += adapter.getChildrenCount(i);
				}

				speechControlContentList.setSelection(realBottomPosition);
			}
		});
	}

	@Override
	protected void loadViewLayout() {
		// The window feature has to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.speech_control_layout);
	}

	@Override
	protected void findViewById() {
		speechControlContentList = (ExpandableListView) findViewById(R.id.speech_control_content);
		speechControlBtn = (ImageButton) findViewById(R.id.speech_control_btn);
		startSpeechImg = (ImageView) findViewById(R.id.start_speech_anim_img);
		// The cast requires the image's drawable in the layout to be an AnimationDrawable.
		startSpeechDrawable = (AnimationDrawable) startSpeechImg.getDrawable();
		parseProgressbar = (ProgressBar) findViewById(R.id.parse_progressbar);
	}

	@Override
	protected void setListener() {
		speechControlContentList
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						// A tap stops current speech and drops queued texts so the new result is
						// not queued behind stale prompts; the lists are cleared before sending so
						// the completion count only reflects this command.
						mTts.stopSpeaking();
						speakingList.clear();
						isSpeaking = false;

						latestOpDevice = adapter.getChild(groupPosition,
								childPosition).getDevice();
						SpeechCommand command = adapter.getChild(groupPosition,
								childPosition);
						filterCommand(command);// 过滤同种类型的操作

						if (!command.getOperations().isEmpty()) {
							invalidOperationList.clear();
							successOperationList.clear();
							failOperationList.clear();
							runnable = new SendSpeechCommandRunnable(handler,
									command);
							new Thread(runnable).start();
						} else {
							displayAndSpeaking(getString(R.string.speech_parse_fail));
						}
						// Returning false leaves the click unconsumed.
						return false;
					}
				});
	}

	@Override
	protected void processLogic() throws Exception {
		// 获取讯飞语音的参数
		getVoiceSavedParameter();

		// 语音识别配置
		mIat = SpeechRecognizer.createRecognizer(this, mIatInitListener);
		// Created here because showTip, used by the init listeners, writes into this toast.
		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		// 语音合成配置
		mTts = SpeechSynthesizer.createSynthesizer(this, mTtsInitListener);

		getUserPhoto();

		adapter = new SpeechControlAdapter();
		speechControlContentList.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		// Hidden at start; it becomes visible after a parse result or a recognition error.
		speechControlBtn.setVisibility(View.GONE);
	}

	// The cached file name is the avatar URL's text after its last '/', e.g. "a/b/c.png" gives
	// "c.png" (no slash gives the whole string). When not cached, a download is started and
	// userPhoto stays null, so user bubbles show the default icon.
	private void getUserPhoto() {
		User user = Global.instance().getUser();
		if (user.getAvatar() != null) {
			String mHeadPhotoUrl = user.getAvatar();
			String imgName = mHeadPhotoUrl.substring(mHeadPhotoUrl
					.lastIndexOf("/") + 1);
			if (!FileUtil.sdcardFileExist(imgName)) {
				HttpManager.load(new HttpParam(user.getAvatar(), 0, this));
			} else {
				Bitmap bitmap = FileUtil.loadImgBitmap(null, imgName);
				bitmap = FileUtil.toRoundBitmap(bitmap);
				userPhoto = FileUtil.BitmapToDrawable(bitmap);
			}
		}
	}

	// With speech turned off in the cache, or null content, nothing is spoken; in that case the
	// first message still starts listening, keeping the welcome-then-listen order.
	private void startSpeechSpeaking(String content) {
		if (content != null && CacheManager.getBoolean("voice_speak", true)) {
			if (isSpeaking) {
				speakingList.add(content);
			} else {
				isSpeaking = true;
				mTts.startSpeaking(content, mSynListener);
			}
		} else if (isFirst) {// 若不进行语音合成，则也要使第一条欢迎语播放完后进行语音识别
			isFirst = false;
			startSpeech();
		}
	}

	public void startSpeechControl(View view) {
		startSpeech();
	}

	// Playback is stopped and its queue dropped before listening starts, and old partial results
	// are cleared so a new utterance is not joined to the previous one.
	private void startSpeech() {
		// 取消播放
		mTts.stopSpeaking();
		speakingList.clear();
		isSpeaking = false;
		if (mIatResults != null) {
			mIatResults.clear();
		}
		startSpeechAnimation();// 开始语音录音动画
		// 开始语音识别
		mIat.startListening(mRecoListener);
	}

	/**
	 * 开始录音动画
	 */
	private void startSpeechAnimation() {
		startSpeechDrawable.start();
		speechControlBtn.setVisibility(View.GONE);
		parseProgressbar.setVisibility(View.GONE);
		startSpeechImg.setVisibility(View.VISIBLE);
	}

	/**
	 * 停止录音动画
	 */
	private void stopSpeechAnimation() {
		startSpeechDrawable.stop();
		startSpeechImg.setVisibility(View.GONE);
	}

	/**
	 * 开始语音命令解析进度条
	 */
	private void startParseSpeechProgress() {
		speechControlBtn.setVisibility(View.GONE);
		startSpeechImg.setVisibility(View.GONE);
		parseProgressbar.setVisibility(View.VISIBLE);
	}

	/**
	 * 停止语音命令解析进度条
	 */
	private void stopParseSpeechProgress() {
		speechControlBtn.setVisibility(View.VISIBLE);
		startSpeechImg.setVisibility(View.GONE);
		parseProgressbar.setVisibility(View.GONE);
	}

	/**
	 * 拼接讯飞语音识别结果
	 */
	private String getResult(RecognizerResult results) {
		// Both the text and the sn come from the same result JSON; if parsing fails sn stays null
		// and that text is stored under a null key.
		String text = JsonParser.parseIatResult(results.getResultString());
		String sn = null;
		try {
			JSONObject resultJson = new JSONObject(results.getResultString());
			sn = resultJson.optString("sn");
		} catch (JSONException e) {

			e.printStackTrace();
		}
		Log.d("SpeechControlActivity getResult", "sn=" + sn + "  text=" + text);
		mIatResults.put(sn, text);
		Log.d("SpeechControlActivity getResult", "mIatResults="
				+ mIatResults.toString());
		// Joins all stored parts in map order, e.g. sn "1" to "打开" and sn "2" to "灯" give "打开灯".
		StringBuffer resultBuffer = new StringBuffer();
		for (String key : mIatResults.keySet()) {
			resultBuffer.append(mIatResults.get(key));
			Log.d("SpeechControlActivity getResult", "resultBuffer="
					+ resultBuffer.toString());
		}
		return resultBuffer.toString();
	}

	/**
	 * 函数说明:获取讯飞语音的参数配置
	 */
	private void getVoiceSavedParameter() {
		// 声音名称
		String[] voice_voice = getResources().getStringArray(
				R.array.voice_voice);
		// 口音名称
		String[] voice_accent = getResources()
				.getStringArray(R.array.voice_accent);
		// 发音人
		String[] voice_speaker = getResources().getStringArray(
				R.array.voice_speaker);
		// 口音参数
		String[] voice_accent_para = getResources().getStringArray(
				R.array.voice_accent_para);

		// 读取缓存的设置
		String accent = CacheManager.getString("voice_accent", "");// 口音
		// Both cached values default to an empty string, which falls back to accent index 0 and no
		// matched voice.
		String voice = CacheManager.getString("voice_select", "");

		// 设置默认口音
		int selectedAccentIndex = 0;
		// 查找口音
		for (int i = 0; i < voice_accent.length; i++) {
			if (accent.equals(voice_accent[i])) {
				selectedAccentIndex = i;
				break;
			}
		}
		// voice_speaker is a flattened table with one row per accent and one column per voice; an
		// empty entry means that voice is unavailable for that accent.
		String accentPara = voice_accent_para[selectedAccentIndex];
		List<Integer> enableVoiceList = new ArrayList<Integer>();// 在当前口音下所有的声音
		int selectedVoiceIndex = -1;
		// Index is voices × accentIndex + voiceIndex. Example: with 3 voices, accent 1 and voice 2
		// give 3 × 1 + 2 = 5.
		for (int i = 0; i < voice_voice.length; i++) {
			if ((voice_voice.length * selectedAccentIndex + i) < voice_speaker.length
					&& !"".equals(voice_speaker[voice_voice.length
							* selectedAccentIndex + i])) {
				enableVoiceList.add(i);// 在当前口音下对应的声音列表
			}
			if (voice.equals(voice_voice[i])) {
				selectedVoiceIndex = i;// 设置声音
			}
		}

		// If the cached voice is unknown, the first voice available under the accent is chosen; if
		// there is none, the index stays -1.
		if (selectedVoiceIndex == -1 && enableVoiceList.size() > 0) {// 若声音不存在
			selectedVoiceIndex = enableVoiceList.get(0);// 默认选中口音对应声音列表的首项
		}
		int selectedSpeaker = voice_voice.length * selectedAccentIndex
				+ selectedVoiceIndex;
		// An index of 0 or less, or one past the table, uses the first accent parameter and the
		// speaker "xiaoyan". Example: accent 0 with no voice gives 0 × 3 − 1 = −1, so the fallback
		// applies.
		if (selectedSpeaker <= 0 || selectedSpeaker >= voice_speaker.length) {// 若未获取到声音，使用默认的xiaoyan
			accentPara = voice_accent_para[0];
			voiceParaList.clear();
			voiceParaList.add(accentPara);
			voiceParaList.add("xiaoyan");
		} else {
			voiceParaList.clear();
			voiceParaList.add(accentPara);
			voiceParaList.add(voice_speaker[selectedSpeaker]);
		}
	}

	private void showTip(final String str) {
		mToast.setText(str);
		mToast.show();
	}

	public void back(View v) {
		this.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// The recognizer is cancelled before it is destroyed so a listening session does not
		// outlive the screen.
		if (null != mIat) {
			mIat.cancel();
			mIat.destroy();
		}
		if (mTts != null) {
			mTts.destroy();
		}
		super.onDestroy();
	}

	// Reads groups and childs directly, so callers must append to both before
	// notifyDataSetChanged; a new row view is inflated on every call rather than reusing
	// convertView.
	class SpeechControlAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return childs.get(groupPosition).size();
		}

		@Override
		public SpeechControlGroup getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		@Override
		public SpeechCommand getChild(int groupPosition, int childPosition) {
			return childs.get(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// Expanding on every group render keeps children visible, which
			// scrollMyListViewToBottom's row count depends on.
			speechControlContentList.expandGroup(groupPosition);// 让其始终张开

			SpeechControlGroup group = getGroup(groupPosition);
			View view = null;
			TextView content = null;
			// System replies use the plain layout; user speech uses a layout with an avatar,
			// falling back to the default icon while userPhoto is null.
			if (!group.isUserSpeech()) {// 语音返回信息处理
				view = View
						.inflate(SpeechControlActivity.this,
								R.layout.speech_control_phone, null);
				content = (TextView) view
						.findViewById(R.id.speech_control_content);
			} else {// 用户语音内容
				view = View.inflate(SpeechControlActivity.this,
						R.layout.speech_control_user, null);
				content = (TextView) view
						.findViewById(R.id.speech_control_content);
				ImageView icon = (ImageView) view
						.findViewById(R.id.speech_control_icon);
				if (userPhoto != null) {
					icon.setImageDrawable(userPhoto);
				} else {
					icon.setImageResource(R.drawable.speech_control_user);
				}
			}
			content.setText(group.getGroupContent());
			return view;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View view = View.inflate(SpeechControlActivity.this,
					R.layout.speech_control_childs, null);
			TextView content = (TextView) view
					.findViewById(R.id.speech_control_child_content);
			ImageView childIcon = (ImageView) view
					.findViewById(R.id.speech_control_child_icon);
			SpeechCommand command = getChild(groupPosition, childPosition);

			// A device model image is recolored white; a missing device or image gives the default
			// device icon, and a missing device also shows an empty name.
			Bitmap bitmap = command.getDevice() != null ? command.getDevice().getModelBitmap() : null;
			Drawable drawable = null;
			if (bitmap != null) {
				bitmap = Util.changeImgColor(bitmap, Color.WHITE);
				drawable = new BitmapDrawable(getResources(), bitmap);
			} else {
				drawable = getResources().getDrawable(
						R.drawable.ic_device_default);
			}
			Util.setBackgroundCompatible(childIcon, drawable);

			content.setText(command.getDevice() != null ? command.getDevice().getName() : "");
			return view;
		}

	}

	/**
	 * 过滤语音控制发送的命令
	 * 功 能：只执行第一条某一个dvid的指令
	 * @param command
	 */
	private void filterCommand(SpeechCommand command) {
		// Keeps only the first operation for each dvid and drops those with dvid Integer.MIN_VALUE
		// or a null value. A later duplicate whose matched keyword contains the kept one's
		// replaces that keyword, e.g. (5, "开"), (5, "打开"), (7, …) leave (5 with "打开") and (7, …).
		// A null command or device leaves the list untouched.
		if (command == null || command.getDevice() == null) {
			return;
		}
		
		List<Operation> operations = command.getOperations();
		List<Operation> filterOperations = new ArrayList<Operation>();
		for (int i = 0; i < operations.size(); i++) {
			boolean isAdd = true;
			if (operations.get(i).getDvid() != Integer.MIN_VALUE && operations.get(i).getValue() != null) {
				for (Operation operation : filterOperations) {
					if (operations.get(i).getDvid() == operation.getDvid()) {
						if (operations.get(i).getValueMatchedKeyword().contains(operation.getValueMatchedKeyword())) {
							// 用包含已有关键字的更完整关键字替换value匹配的关键字
							operation.setValueMatchedKeyword(operations.get(i).getValueMatchedKeyword());
						}
						isAdd = false;
						break;
					}
				}
			} else {
				isAdd = false;
			}
			
			if (isAdd) {
				filterOperations.add(operations.get(i));
			}
		}
		
		// Refilled in place because the sender thread and handleExecuteResult both read this same
		// list from the command.
		operations.clear();
		operations.addAll(filterOperations);
	}
	
	/**
	 * 处理发送语音命令后返回的结果
	 * @param msg
	 */
	private void handleExecuteResult(Message msg) {
		// msg.obj is the index of the answered operation in the running command; an index outside
		// the list is not recorded, but the completion check still runs.
		if (msg != null && runnable != null) {
			Integer commandOrder = (Integer)msg.obj;
			SpeechCommand command = runnable.getCommand();
			Log.d(TAG, "handleExecuteResult commandOrder=" + commandOrder + " msg.what="
					+ msg.what);
			if (commandOrder != null && command != null) {
				if (commandOrder >= 0 && commandOrder < command.getOperations().size()) {
					Operation operation = command.getOperations().get(commandOrder);
					if (msg.what == ID.SEND_SPEECH_COMMAND_SUCCESS) {
						successOperationList.add(operation);
					} else {
						failOperationList.add(operation);
					}
				}
				
				// Example: three operations answered as success, fail, success give 2 + 1 = 3,
				// which matches the count, so the summary is spoken.
				if (successOperationList.size() + failOperationList.size() == command.getOperations().size()) {
					// 设备语音命令执行完毕
					String speakStr = createSpeakingStr();
					displayAndSpeaking(speakStr);
				}
			}
		}
	}
	
	/**
	 * 创建播报内容
	 * @return 播报语音字符串
	 */
	private String createSpeakingStr() {
		// Each phrase is the value and dvid keywords (value first when dvtype is 2) plus the opt
		// string; the last phrase of each category also gets its success, fail or invalid suffix.
		// Operations with neither keyword give no phrase.
		String speakStr;
		List<String> returnStrList = new ArrayList<String>();
		for (int i = 0; i < successOperationList.size(); i++) {
			Operation operation = successOperationList.get(i);
			speakStr = "";
			if (operation.getDvtype() == 2) {
				// dvtype为2时：dvid关键字在后
				if (operation.getValueMatchedKeyword() != null) {
					speakStr += operation.getValueMatchedKeyword();
				}
				if (operation.getDvidMatchedKeyword() != null) {
					speakStr += operation.getDvidMatchedKeyword();
				}
			} else {
				if (operation.getDvidMatchedKeyword() != null) {
					speakStr += operation.getDvidMatchedKeyword();
				}
				if (operation.getValueMatchedKeyword() != null) {
					speakStr += operation.getValueMatchedKeyword();
				}
			}
			if (!"".equals(speakStr)) {
				speakStr += getString(R.string.opt);
				if (i == successOperationList.size() - 1) {
					speakStr += getString(R.string.speech_command_success);
				}
				
				returnStrList.add(speakStr);
			}
		}
		
		for (int i = 0; i < failOperationList.size(); i++) {
			Operation operation = failOperationList.get(i);
			speakStr = "";
			if (operation.getDvtype() == 2) {
				// dvtype为2时：dvid关键字在后
				if (operation.getValueMatchedKeyword() != null) {
					speakStr += operation.getValueMatchedKeyword();
				}
				if (operation.getDvidMatchedKeyword() != null) {
					speakStr += operation.getDvidMatchedKeyword();
				}
			} else {
				if (operation.getDvidMatchedKeyword() != null) {
					speakStr += operation.getDvidMatchedKeyword();
				}
				if (operation.getValueMatchedKeyword() != null) {
					speakStr += operation.getValueMatchedKeyword();
				}
			}
			if (!"".equals(speakStr)) {
				speakStr += getString(R.string.opt);
				if (i == failOperationList.size() - 1) {
					speakStr += getString(R.string.speech_command_fail);
				}
				
				returnStrList.add(speakStr);
			}
		}
		
		for (int i = 0; i < invalidOperationList.size(); i++) {
			Operation operation = invalidOperationList.get(i);
			speakStr = "";
			if (operation.getDvtype() == 2) {
				// dvtype为2时：dvid关键字在后
				if (operation.getValueMatchedKeyword() != null) {
					speakStr += operation.getValueMatchedKeyword();
				}
				if (operation.getDvidMatchedKeyword() != null) {
					speakStr += operation.getDvidMatchedKeyword();
				}
			} else {
				if (operation.getDvidMatchedKeyword() != null) {
					speakStr += operation.getDvidMatchedKeyword();
				}
				if (operation.getValueMatchedKeyword() != null) {
					speakStr += operation.getValueMatchedKeyword();
				}
			}
			if (!"".equals(speakStr)) {
				speakStr += getString(R.string.opt);
				if (i == invalidOperationList.size() - 1) {
					speakStr += getString(R.string.speech_command_invalid);
				}
				
				returnStrList.add(speakStr);
			}
		}
		
		// Phrases are joined with commas in the order success, fail, invalid; with no phrases null
		// is returned, and displayAndSpeaking then shows and speaks nothing.
		if (!returnStrList.isEmpty()) {
			speakStr = "";
			for (int i = 0; i < returnStrList.size(); i++) {
				speakStr += returnStrList.get(i);
				if (i < returnStrList.size() - 1) {
					speakStr += ",";
				}
			}
			Log.d(TAG, "输出内容：" + speakStr);
			return speakStr;
		}
		
		return null;
	}
	
	/**
	 * 显示语音返回信息并且语音播放此条消息
	 * @param content
	 */
	private void displayAndSpeaking(String content) {
		// Each reply bubble gets an empty child list to keep groups and childs aligned, then it is
		// scrolled into view and passed to the speech queue.
		if (content != null) {
			SpeechControlGroup speechSuccMsgGroup = new SpeechControlGroup();
			speechSuccMsgGroup.setUserSpeech(false);
			speechSuccMsgGroup.setGroupContent(content);
			groups.add(speechSuccMsgGroup);
			childs.add(new ArrayList<SpeechCommand>());

			adapter.notifyDataSetChanged();
			scrollMyListViewToBottom();
			startSpeechSpeaking(content);
		}
	}
}
