/*
 * Pairs the sentence text with the SpeechCommand objects built from it. The list is stored and
 * returned as given, and it is null until set.
 */
package com.garrevan.lib.domain;

import java.util.List;

/**
 * The commands recognised in one spoken sentence.
 */
public class SpeechParseResult {
	private String content;
	private List<SpeechCommand> commands;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public List<SpeechCommand> getCommands() {
		return commands;
	}

	public void setCommands(List<SpeechCommand> commands) {
		this.commands = commands;
	}
}
