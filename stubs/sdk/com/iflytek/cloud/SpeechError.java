// Stand-in for the iflytek speech SDK: an error handed to the listeners (code and description).
package com.iflytek.cloud;

public class SpeechError {
	private final int code;
	private final String description;

	public SpeechError(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public String getErrorDescription() {
		return description;
	}

	/** The description, followed by the code when withCode is set. */
	public String getPlainDescription(boolean withCode) {
		return withCode ? description + " (" + code + ")" : description;
	}
}
