package com.garrevan.lib.domain;

/**
 * One line of the speech dialogue: what the user said or the answer.
 */
public class SpeechControlGroup {
	private String groupContent;
	private boolean userSpeech;

	public String getGroupContent() {
		return groupContent;
	}

	public void setGroupContent(String groupContent) {
		this.groupContent = groupContent;
	}

	public boolean isUserSpeech() {
		return userSpeech;
	}

	public void setUserSpeech(boolean userSpeech) {
		this.userSpeech = userSpeech;
	}
}
