/*
 * Robolectric test with HostApp as the application. It checks the effects of start-up: the service
 * is started and bound, MessageManager is running, and the server settings come from
 * Host.server().
 */
package com.garrevan.lib;

import android.content.Intent;

import com.garrevan.lib.service.MessageManager;
import com.garrevan.lib.service.MsgMonitorService;
import com.garrevan.lib.util.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.host.Host;
import standin.host.HostApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class CloudWindowAppTest {

	/** Boot points the app at the test environment, starts and binds the service, which runs MessageManager. */
	@Test
	public void bootStartsAndBindsTheMessageService() {
		// The first service the application started must be MsgMonitorService.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MsgMonitorService.class.getName(), started.getComponent().getClassName());
		// The bound service reference and the keep-alive state may appear only later, so the test
		// waits for them instead of asserting them at once.
		assertTrue(Host.waitFor(() -> CloudWindowApp.msgService != null, 5000));
		assertTrue(MessageManager.instance().isAlive());
		assertTrue(Host.waitFor(() -> MessageManager.instance().keepLive(), 5000));
		// The HTTP server must be a loopback URL on the port Host.server() reports.
		assertEquals("http://127.0.0.1:" + Host.server().httpPort(), Constant.HTTP_SERVER);
		assertEquals(Host.server().loginPort(), Constant.LOGIN_SERVER_PORT);
	}
}
