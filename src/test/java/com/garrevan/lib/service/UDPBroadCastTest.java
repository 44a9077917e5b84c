/*
 * Logs in, runs one LAN search and waits up to 5 s for a listed device to be marked online on the
 * LAN.
 */
package com.garrevan.lib.service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.host.Host;
import standin.host.HostApp;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class UDPBroadCastTest {

	/** LAN discovery: a listed device that answers the search gets its LAN link. */
	@Test
	public void discoveredDeviceGoesOnlineOnTheLan() {
		String did = "024M01000000000001";
		assertTrue(Host.login("13800000001", "123456"));
		// run() is called directly on the test thread, so the search has been sent before the wait
		// begins.
		new UDPBroadCast().run();
		assertTrue(Host.waitFor(() -> DeviceManager.instance().getDevice(did).isLanOnline(), 5000));
	}
}
