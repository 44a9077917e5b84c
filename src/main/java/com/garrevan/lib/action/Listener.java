package com.garrevan.lib.action;

/**
 * An event listener of a page XML control: the event type, the bound name and the condition
 * tree that runs on the event.
 */
public class Listener {
	private String type;
	private String bind;
	private Condition condition;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getBind() {
		return bind;
	}

	public void setBind(String bind) {
		this.bind = bind;
	}

	public Condition getCondition() {
		return condition;
	}

	public void setCondition(Condition condition) {
		this.condition = condition;
	}
}
