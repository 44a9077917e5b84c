package com.garrevan.lib.domain;

import com.google.gson.Gson;

/**
 * Extra profile properties of a user, stored as one string.
 */
public class UserExtension implements Cloneable {
	private String sex;

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	@Override
	public UserExtension clone() throws CloneNotSupportedException {
		return (UserExtension) super.clone();
	}

	/** The extension as the JSON text stored in the user's extProp, e.g. {"sex":"1"}. */
	public String getString() {
		return new Gson().toJson(this);
	}
}
