/*
 * One node of a tree. Each Category holds its type, name, description and icon, and its children
 * list holds further Category nodes.
 */
package com.garrevan.lib.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the product catalog tree.
 */
public class Category {
	private String type;
	private String name;
	private String desc;
	private String icon;
	private List<Category> children;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public List<Category> getChildren() {
		return children;
	}

	/**
	 * Takes an ArrayList, but getChildren hands it back as a List. The list is stored as given, so
	 * it is null until this setter runs.
	 */
	public void setChildren(ArrayList<Category> children) {
		this.children = children;
	}
}
