// Stand-in for the iflytek speech SDK: text to speech. The host has no speaker: each utterance is
// recorded (hostSpoken) and reported begun, fully spoken and completed on the main looper.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeechSynthesizer {
	private static final List<String> spoken = new ArrayList<String>();

	private final Handler main = new Handler(Looper.getMainLooper());
	/** Token of the posts of the current utterance, so stopSpeaking() drops them. */
	private final Object utterance = new Object();
	private final Map<String, String> params = new HashMap<String, String>();

	private SpeechSynthesizer() {
	}

	public static SpeechSynthesizer createSynthesizer(Context context, final InitListener initListener) {
		SpeechSynthesizer synthesizer = new SpeechSynthesizer();
		// Posted: the caller keeps the returned object before onInit uses it.
		synthesizer.main.post(() -> initListener.onInit(0));
		return synthesizer;
	}

	public boolean setParameter(String key, String value) {
		params.put(key, value);
		return true;
	}

	public int startSpeaking(final String text, final SynthesizerListener l) {
		stopSpeaking();
		main.postAtTime(() -> {
			synchronized (SpeechSynthesizer.class) {
				spoken.add(text);
			}
			l.onSpeakBegin();
			l.onSpeakProgress(100, 0, text.length());
			l.onCompleted(null);
		}, utterance, SystemClock.uptimeMillis());
		return 0;
	}

	public void stopSpeaking() {
		main.removeCallbacksAndMessages(utterance);
	}

	public boolean destroy() {
		stopSpeaking();
		return true;
	}

	/** Host side: every text spoken so far, in order. */
	public static synchronized List<String> hostSpoken() {
		return new ArrayList<String>(spoken);
	}

	/** Host side: forget what was spoken. */
	public static synchronized void hostReset() {
		spoken.clear();
	}
}
