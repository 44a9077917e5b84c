package com.garrevan.lib.service;

import com.garrevan.lib.domain.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's device groups in memory, in the server's order. Filled from the database at start
 * and replaced by every device list from the server.
 */
public class GroupManager {

	private static GroupManager instance;

	private final List<Group> groupList = new ArrayList<Group>();

	private GroupManager() {
	}

	public static synchronized GroupManager instance() {
		if (instance == null) {
			instance = new GroupManager();
		}
		return instance;
	}

	/** A group with the same id is replaced. */
	public void addGroup(Group group) {
		synchronized (groupList) {
			Group old = getGroupById(group.getGroupId());
			if (old != null) {
				groupList.set(groupList.indexOf(old), group);
			} else {
				groupList.add(group);
			}
		}
	}

	public void removeGroup(Group group) {
		synchronized (groupList) {
			groupList.remove(group);
		}
	}

	/** The group with this id, or null. */
	public Group getGroupById(int id) {
		synchronized (groupList) {
			for (Group group : groupList) {
				if (group.getGroupId() == id) {
					return group;
				}
			}
		}
		return null;
	}

	/** A copy of the groups, safe to hand to a list adapter. */
	public List<Group> getGroupList() {
		synchronized (groupList) {
			return new ArrayList<Group>(groupList);
		}
	}

	public void updateGroupList(ArrayList<Group> groups) {
		synchronized (groupList) {
			groupList.clear();
			if (groups != null) {
				groupList.addAll(groups);
			}
		}
	}

	public void clear() {
		synchronized (groupList) {
			groupList.clear();
		}
	}
}
