// Stand-in for the iflytek speech SDK: told when a hot-word lexicon upload ends (error null = success).
package com.iflytek.cloud;

public interface LexiconListener {
	void onLexiconUpdated(String lexiconId, SpeechError error);
}
