/*
 * Holds a group's numeric id, its name and the set of device dids in it. The set keeps each did
 * once.
 */
package com.garrevan.lib.domain;

import java.util.HashSet;

/**
 * A user-defined group of devices.
 */
public class Group {
	private int groupId;
	private String name;
	private HashSet<String> dids;

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the stored set itself, so changes made to it change the group. It is null until
	 * setDids runs.
	 */
	public HashSet<String> getDids() {
		return dids;
	}

	public void setDids(HashSet<String> dids) {
		this.dids = dids;
	}

	/** A missing id (null) counts as 0. */
	public void setGroupId(Integer groupId) {
		this.groupId = groupId == null ? 0 : groupId;
	}
}
