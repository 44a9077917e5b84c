// Stand-in for the iflytek speech SDK: one dictation result, a JSON text
// {"sn":..,"ls":..,"bg":0,"ed":0,"ws":[{"bg":0,"cw":[{"sc":0,"w":"<word>"}]}]}.
package com.iflytek.cloud;

public class RecognizerResult {
	private final String json;

	RecognizerResult(String json) {
		this.json = json;
	}

	public String getResultString() {
		return json;
	}
}
