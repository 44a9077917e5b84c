/*
 * Logs a user in through Host and checks that the device and group lists the server holds for that
 * user reach DeviceManager, GroupManager and the database. The server's device ids are compared
 * against the ids DBUtil stored. Each sub-device is checked against its parent, and each server
 * group is matched by id against its in-memory copy and the stored group-to-device map.
 */
package com.garrevan.lib.message;

import com.garrevan.lib.data.DBUtil;
import com.garrevan.lib.domain.Device;
import com.garrevan.lib.domain.Group;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.GroupManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;

import standin.host.Host;
import standin.host.HostApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class DeviceListMessageTest {

	/** The user's devices (a gateway's with their gateway) and groups reach the managers and the database. */
	@Test
	public void deviceAndGroupListsReachManagersAndDatabase() {
		String user = "13800000001";
		// Every check below reads state filled by this login, so a failed login stops the test
		// here.
		assertTrue(Host.login(user, "123456"));
		// The stored ids go into a set so each server id is one lookup; duplicate stored rows
		// collapse.
		Set<String> stored = new HashSet<>();
		for (Device d : DBUtil.getInstance().getDevice(user)) {
			stored.add(d.getId());
		}
		for (String did : Host.server().devices(user)) {
			assertNotNull(did, DeviceManager.instance().getDevice(did));
			assertTrue(did, stored.contains(did));
		}
		for (Device d : DeviceManager.instance().getDeviceList()) {
			if (d.isSubDevice()) {
				// The parent, found by the sub-device's pid, must exist (a missing one throws
				// NullPointerException here) and must itself have pid "1".
				assertEquals("1", DeviceManager.instance().getDevice(d.getPid()).getPid());
			}
		}
		assertEquals(Host.server().groups(user).size(), GroupManager.instance().getGroupList().size());
		for (JsonElement e : Host.server().groups(user)) {
			JsonObject g = e.getAsJsonObject();
			Group group = GroupManager.instance().getGroupById(g.get("id").getAsInt());
			assertEquals(g.get("name").getAsString(), group.getName());
			// The group id is passed as a string to the database map, whose dids must equal the
			// in-memory group's.
			assertEquals(group.getDids(), DBUtil.getInstance().getGroupDidsFromMap(g.get("id").getAsString()));
			assertEquals(g.getAsJsonArray("dids").size(), group.getDids().size());
		}
	}
}
