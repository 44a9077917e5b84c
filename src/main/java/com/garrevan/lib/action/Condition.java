package com.garrevan.lib.action;

import java.util.List;

/**
 * A condition node of the page XML (if/elseIf/else): its expression, the actions it runs and its
 * child conditions.
 */
public class Condition {
	private String type;
	private String condition;
	private List<BaseAction> actions;
	private List<Condition> conditions;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public List<BaseAction> getActions() {
		return actions;
	}

	public void setActions(List<BaseAction> actions) {
		this.actions = actions;
	}

	public List<Condition> getConditions() {
		return conditions;
	}

	public void setConditions(List<Condition> conditions) {
		this.conditions = conditions;
	}
}
