/*
 * Drives voice control end to end under Robolectric. home() logs a user in and waits for the files
 * the voice tests need, tapFloatButton() opens the voice screen, and say() feeds a sentence to the
 * recognizer hook and waits for the expected spoken reply. Results are checked against the
 * server's stored device values, read by device id and a dvid string. parseRules skips the screen:
 * it runs SpeechParseRunnable directly and reads the one Message it posts to a main-looper
 * handler.
 */
package com.ixtero.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.lib.domain.Device;
import com.garrevan.lib.domain.SpeechCommand;
import com.garrevan.lib.domain.SpeechParseResult;
import com.garrevan.lib.service.AppManager;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.ViewManager;
import com.garrevan.lib.util.Constant;
import com.garrevan.lib.widget.FloatView;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.ixtero.view.thread.SpeechParseRunnable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.host.Host;
import standin.host.HostApp;

import static com.ixtero.view.DeviceCardsTest.MICROWAVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class SpeechControlTest {
	/**
	 * Device id the spoken commands should resolve to; Host.server().value looks up its state by
	 * this id and a dvid string.
	 */
	static final String AIRCON = "026A01000000000001";

	/**
	 * Runs before each test to reset the recognizer and synthesizer hooks and the static
	 * last-operated device, because statics outlive a test in Robolectric's JVM.
	 */
	@Before
	public void quietHost() {
		SpeechRecognizer.hostReset();
		SpeechSynthesizer.hostReset();
		SpeechControlActivity.latestOpDevice = null;
	}

	/** Home after login (with the splash screen's part), once the catalogue and every device's package are unpacked. */
	private static ActivityController<MainActivity> home() {
		// Host.login returns true only once the message connection is up and the device list has
		// arrived, and the loop below iterates that list.
		assertTrue(Host.login("13800000001", "123456"));
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		ViewManager.init(home.get());
		assertTrue(AppManager.init("1"));
		// The catalogue file appears in the background after AppManager.init, so Host.waitFor
		// keeps running the main looper while polling for it.
		assertTrue(Host.waitFor(() -> new File(Constant.SOFT_PATH, "products/1.json").exists(), 30000));
		for (Device d : DeviceManager.instance().getDeviceList()) {
			File keywords = new File(Constant.SOFT_PATH, d.getFolderName() + "/ASRKeyword.json");
			// The device's name is the failure message, so a missing ASRKeyword.json points at the
			// device whose package did not unpack.
			assertTrue(d.getName(), Host.waitFor(keywords::exists, 30000));
		}
		return home;
	}

	private static Intent next(Activity from, Class<?> to) {
		// Removes the next started intent from the shadow's queue, so each call consumes one
		// launch; the class check fails at once if a different screen was started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(to.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Taps the floating voice button (it takes touches, not clicks) and opens the screen it starts. */
	private static SpeechControlActivity tapFloatButton(MainActivity home) {
		// floatView is a private field, so reflection reaches it; isShown confirms it is attached
		// and visible before it is touched.
		FloatView button = ReflectionHelpers.getField(home, "floatView");
		assertTrue(button.isShown());
		// Down and up share one timestamp and one position, so the button sees a tap with no
		// movement or duration.
		long t = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
		return Robolectric.buildActivity(SpeechControlActivity.class, next(home, SpeechControlActivity.class)).setup().get();
	}

	/** The user says text (the screen listens, or its speak button is tapped), then the reply is spoken. */
	private static void say(SpeechControlActivity page, String text, String reply) {
		// The sentence is queued before any click, so it is ready whether the screen is already
		// listening or starts listening on the click.
		SpeechRecognizer.hostSpeak(text);
		View button = page.findViewById(R.id.speech_control_btn);
		// The button is clicked only when visible; when it is hidden, the screen is taken to be
		// listening already and picks up the queued text.
		if (button.getVisibility() == View.VISIBLE) {
			button.performClick();
		}
		// Waits up to 10 s on the main looper; the reply text is also the failure message.
		assertTrue(reply, Host.waitFor(() -> SpeechSynthesizer.hostSpoken().contains(reply), 10000));
	}

	/** Spoken sentences control the device named; an unknown one is not understood; a shared name asks which one. */
	@Test
	public void voiceControlFromTheFloatButton() {
		SpeechControlActivity page = tapFloatButton(home().get());
		// Opening the screen speaks R.string.speech_control_tip before any command is given.
		assertTrue(Host.waitFor(() -> SpeechSynthesizer.hostSpoken().contains(page.getString(R.string.speech_control_tip)), 10000));

		// Setting the temperature to twenty-four degrees must leave "24" under dvid 2 on the
		// server.
		say(page, "把客厅空调的温度调到二十四度", "温度操作成功");
		assertEquals("24", Host.server().value(AIRCON, "2"));
		// Switching the air conditioner off must leave "0" under dvid 1.
		say(page, "关闭客厅空调", "关闭操作成功");
		assertEquals("0", Host.server().value(AIRCON, "1"));
		// A weather question names no device, so the parse-fail text is spoken.
		say(page, "今天天气怎么样", page.getString(R.string.speech_parse_fail));

		// Renaming the microwave to the air conditioner's name makes two devices match the next
		// sentence, which sets the mode to cooling.
		DeviceManager.instance().getDevice(MICROWAVE).setName("客厅空调");
		say(page, "把客厅空调调到制冷", page.getString(R.string.multi_device_tip));
		ExpandableListView list = page.findViewById(R.id.speech_control_content);
		ExpandableListAdapter rows = list.getExpandableListAdapter();
		// The choice is expected as the last group of the conversation list, holding one row per
		// matching device: here two.
		int choice = rows.getGroupCount() - 1;
		assertEquals(2, rows.getChildrenCount(choice));
		int aircon = -1;
		for (int i = 0; i < 2; i++) {
			View row = rows.getChildView(choice, i, false, null, list);
			assertEquals("客厅空调", ((TextView) row.findViewById(R.id.speech_control_child_content)).getText().toString());
			// Both rows show the same name, so the air conditioner's row is found by the device id
			// of its SpeechCommand; the other row is the microwave.
			aircon = AIRCON.equals(((SpeechCommand) rows.getChild(choice, i)).getDevice().getId()) ? i : aircon;
		}
		// A child has a flat list position only while its group is expanded, so the group is
		// expanded before the click.
		list.expandGroup(choice);
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(choice, aircon)), aircon);
		// Picking the row applies the pending cooling command, so dvid 4 becomes "1".
		assertTrue(Host.waitFor(() -> "1".equals(Host.server().value(AIRCON, "4")), 10000));
	}

	/** The settings from Me are stored and used: no float button, the chosen accent and speaker, no spoken replies. */
	@Test
	public void voiceSettingsAreStoredAndUsed() {
		ActivityController<MainActivity> shell = home();
		MainActivity home = shell.get();
		home.findViewById(R.id.indicator_me).performClick();
		// Lets the pager switch to the Me page before its layout is clicked.
		Host.run(100);
		home.findViewById(R.id.me_voice_help_layout).performClick();
		ActivityController<VoiceHelpActivity> help = Robolectric.buildActivity(VoiceHelpActivity.class,
				next(home, VoiceHelpActivity.class)).setup();
		VoiceHelpActivity settings = help.get();
		// These two taps turn off what the rest of the test checks as off: the float button and
		// spoken replies.
		settings.findViewById(R.id.msg_set_voice_img).performClick();
		settings.findViewById(R.id.msg_set_voice_speaking_img).performClick();

		settings.findViewById(R.id.tx_voice_speaker).performClick();
		VoiceSelectActivity voice = Robolectric.buildActivity(VoiceSelectActivity.class, next(settings, VoiceSelectActivity.class))
				.setup().get();
		voice.findViewById(R.id.male_select_layout).performClick();
		// Choosing a voice stores it and finishes the picker at once.
		assertTrue(voice.isFinishing());
		settings.findViewById(R.id.tx_voice_language).performClick();
		VoiceAccentActivity accent = Robolectric.buildActivity(VoiceAccentActivity.class, next(settings, VoiceAccentActivity.class))
				.setup().get();
		ListView accents = accent.findViewById(R.id.device_list);
		// Row 3 of the accent list is expected to be the Henan dialect, which the label check
		// below confirms.
		accents.performItemClick(null, 3, 3);
		assertTrue(accent.isFinishing());
		// Pausing and resuming makes the help screen refresh its labels from the stored settings.
		help.pause().resume();
		assertEquals("河南话", ((TextView) settings.findViewById(R.id.tx_voice_language)).getText().toString());
		assertEquals("男声", ((TextView) settings.findViewById(R.id.tx_voice_speaker)).getText().toString());
		assertFalse(settings.findViewById(R.id.tx_voice_speaker).isEnabled());

		// Main re-reads the settings on resume, which hides the float button.
		shell.pause().resume();
		FloatView button = ReflectionHelpers.getField(home, "floatView");
		assertFalse(button.isShown());

		// The screen is built with no intent, since the float button that normally launches it is
		// hidden.
		SpeechControlActivity page = Robolectric.buildActivity(SpeechControlActivity.class).setup().get();
		SpeechRecognizer.hostSpeak("关闭客厅空调");
		// The recognizer's and synthesizer's parameter maps are private; reading them by
		// reflection confirms that the stored accent and voice reached them.
		Map<String, String> heard = ReflectionHelpers.getField(ReflectionHelpers.getField(page, "mIat"), "params");
		Map<String, String> speaker = ReflectionHelpers.getField(ReflectionHelpers.getField(page, "mTts"), "params");
		assertEquals("henanese", heard.get("accent"));
		assertEquals("xiaokun", speaker.get("voice_name"));
		// The command still runs; only the spoken reply is turned off.
		assertTrue(Host.waitFor(() -> "0".equals(Host.server().value(AIRCON, "1")), 10000));
		// The extra 200 ms gives a late reply time to be recorded before the check that nothing
		// was spoken.
		Host.run(200);
		assertTrue(SpeechSynthesizer.hostSpoken().isEmpty());
	}

	/** The parse rules voice control rests on: a misheard name or keyword matched by pinyin, Chinese and signed numbers, a kind with no device. */
	@Test
	public void parseRules() {
		// Called only for its side effects: login, the device list and the unpacked keyword files,
		// so the parser sees the user's devices.
		home();
		// 孔 replaces 空 but has the same syllable, kong, so the misheard name still resolves; dvid
		// 1 gets "0".
		assertOperation("关闭客厅孔调", 1, "0");
		// 质冷 is matched to 制冷 (cooling) through the same pinyin, zhi leng; dvid 4 gets "1".
		assertOperation("把客厅空调调到质冷", 4, "1");
		// Chinese numerals joined by 点 give a decimal: 二十五点五 gives "25.5".
		assertOperation("把客厅空调温度调到二十五点五度", 2, "25.5");
		// 负 makes the number negative: 负5 gives "-5".
		assertOperation("把客厅空调温度调到负5度", 2, "-5");
		// one number said twice: each keyword keeps its value
		List<SpeechCommand.Operation> both = ((SpeechParseResult) parse("把厨房冰箱温度调到5度亮度调到5").obj).getCommands().get(0).getOperations();
		assertEquals(2, both.size());
		for (SpeechCommand.Operation operation : both) {
			assertEquals("5", operation.getValue());
		}
		// The oven kind exists but the user has no oven, so the reply carries code 2050 and a text
		// instead of a SpeechParseResult.
		Message reply = parse("打开电烤箱");
		assertEquals(2050, reply.what);
		assertEquals("您还没有添加电烤箱", reply.obj);
	}

	/** What SpeechParseRunnable hands the screen for the sentence. */
	private static Message parse(String sentence) {
		// Collects what the handler receives; run() executes on the test thread and posts its
		// result to the main looper.
		List<Message> got = new ArrayList<>();
		Handler screen = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain(msg) copies the message, because the looper recycles the original
				// after handleMessage returns.
				got.add(Message.obtain(msg));
			}
		};
		new SpeechParseRunnable(screen, sentence).run();
		// Idling the main looper delivers the posted reply; exactly one message must arrive for
		// each sentence.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, got.size());
		return got.get(0);
	}

	/**
	 * Checks that the sentence parses (2049) into one command for the air conditioner whose first
	 * operation has the given dvid and value; the sentence is the failure message.
	 */
	private static void assertOperation(String sentence, int dvid, String value) {
		Message parsed = parse(sentence);
		assertEquals(sentence, 2049, parsed.what);
		List<SpeechCommand> commands = ((SpeechParseResult) parsed.obj).getCommands();
		assertEquals(1, commands.size());
		assertEquals(AIRCON, commands.get(0).getDevice().getId());
		SpeechCommand.Operation operation = commands.get(0).getOperations().get(0);
		assertEquals(sentence, dvid, operation.getDvid());
		assertEquals(sentence, value, operation.getValue());
	}
}
