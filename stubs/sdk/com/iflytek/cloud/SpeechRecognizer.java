// Stand-in for the iflytek speech SDK: dictation. The host has no microphone: the recogniser hears
// the text the host hands to hostSpeak(), while it listens or queued before startListening. With
// nothing heard within "vad_bos" ms it reports "no speech". Callbacks arrive on the main looper.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeechRecognizer {
	private static final int ERROR_NO_SPEECH = 1;
	private static final Deque<String> queued = new ArrayDeque<String>();
	private static final List<String> lexicon = new ArrayList<String>();
	/** The recogniser waiting for speech, if any. Guarded by SpeechRecognizer.class. */
	private static SpeechRecognizer listening;

	private final Handler main = new Handler(Looper.getMainLooper());
	/** Token of the posts of the listening session, so cancel() drops them. */
	private final Object session = new Object();
	private final Map<String, String> params = new HashMap<String, String>();
	private RecognizerListener listener;

	private SpeechRecognizer() {
	}

	public static SpeechRecognizer createRecognizer(Context context, final InitListener initListener) {
		SpeechRecognizer recognizer = new SpeechRecognizer();
		// Posted: the caller keeps the returned object before onInit uses it.
		recognizer.main.post(() -> initListener.onInit(0));
		return recognizer;
	}

	public boolean setParameter(String key, String value) {
		params.put(key, value);
		return true;
	}

	public int startListening(RecognizerListener l) {
		cancel();
		synchronized (SpeechRecognizer.class) {
			listener = l;
			listening = this;
			if (!queued.isEmpty()) {
				hear(queued.poll());
				return 0;
			}
		}
		long wait = 5000;
		try {
			wait = Long.parseLong(params.get("vad_bos"));
		} catch (NumberFormatException e) {
			// not set: the default wait
		}
		main.postAtTime(this::noSpeech, session, SystemClock.uptimeMillis() + wait);
		return 0;
	}

	/** Caller holds the class lock and this is the listening recogniser. */
	private void hear(String text) {
		listening = null;
		main.removeCallbacksAndMessages(session);
		final RecognizerListener l = listener;
		final RecognizerResult result = new RecognizerResult(dictation(text));
		main.postAtTime(() -> {
			l.onBeginOfSpeech();
			l.onVolumeChanged(Math.min(30, text.length()));
			l.onEndOfSpeech();
			l.onResult(result, true);
		}, session, SystemClock.uptimeMillis());
	}

	private void noSpeech() {
		synchronized (SpeechRecognizer.class) {
			if (listening != this) {
				return;
			}
			listening = null;
		}
		listener.onError(new SpeechError(ERROR_NO_SPEECH, "no speech"));
	}

	/** The whole text as one word of a last ("ls") result. */
	private static String dictation(String text) {
		try {
			JSONObject word = new JSONObject().put("sc", 0).put("w", text);
			JSONObject ws = new JSONObject().put("bg", 0).put("cw", new JSONArray().put(word));
			return new JSONObject().put("sn", 1).put("ls", true).put("bg", 0).put("ed", 0)
					.put("ws", new JSONArray().put(ws)).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Keeps the words of content (split at blanks and commas) and reports success. */
	public int updateLexicon(final String lexiconName, String content, final LexiconListener l) {
		synchronized (SpeechRecognizer.class) {
			for (String word : content.split("[\\s,]+")) {
				if (!word.isEmpty()) {
					lexicon.add(word);
				}
			}
		}
		main.post(() -> l.onLexiconUpdated(lexiconName, null));
		return 0;
	}

	public void cancel() {
		synchronized (SpeechRecognizer.class) {
			if (listening == this) {
				listening = null;
			}
		}
		main.removeCallbacksAndMessages(session);
	}

	public boolean destroy() {
		cancel();
		return true;
	}

	/** Host side: the user says text, heard by the listening recogniser or by the next one to listen. */
	public static void hostSpeak(String text) {
		synchronized (SpeechRecognizer.class) {
			if (listening != null) {
				listening.hear(text);
			} else {
				queued.add(text);
			}
		}
	}

	/** Host side: the words uploaded with updateLexicon so far. */
	public static synchronized List<String> hostLexicon() {
		return new ArrayList<String>(lexicon);
	}

	/** Host side: forget queued speech, the lexicon and any listening recogniser. */
	public static synchronized void hostReset() {
		queued.clear();
		lexicon.clear();
		listening = null;
	}
}
