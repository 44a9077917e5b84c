/*
 * Drives MessageManager's long connection through background login from a saved user, a refused
 * password, a heartbeat and reconnect after a dropped link, a request timeout with resend, and a
 * kick-out. Most tests watch message codes recorded by Host and wait with time limits, because the
 * app works on its own threads. One test swaps the server for FakeServer, a local socket the test
 * reads and writes line by line, so it can hold back a reply and observe the resend.
 */
package com.garrevan.lib.service;

import com.garrevan.lib.data.DBUtil;
import com.garrevan.lib.domain.User;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import standin.host.Host;
import standin.host.HostApp;
import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class MessageManagerTest {

	/** A saved login logs in by itself: login, connect, encrypted link, device list. */
	@Test
	public void savedUserLogsInInTheBackground() {
		// No login call follows the save, so waiting for 2003 relies on the app starting the login
		// sequence by itself.
		Global.instance().addOrUpdateUser("13800000001", Util.md5("123456", 32), null);
		assertTrue(Host.waitFor(() -> Host.seen(2003), 30000));
		// 1007 must already have been recorded by the time 2003 arrives, so it is checked without
		// waiting.
		assertTrue(Host.seen(1007));
		assertTrue(MessageManager.instance().isConnected());
		assertTrue(Global.instance().shouldEncrypt());
		assertNotNull(Global.instance().getUser().getAPIkey());
	}

	/** The server rejects the saved password: the user is logged out and the stored password cleared. */
	@Test
	public void wrongPasswordClearsTheStoredPassword() {
		// The md5 of a password other than the account's, so the server refuses the login.
		Global.instance().addOrUpdateUser("13800000001", Util.md5("654321", 32), null);
		assertTrue(Host.waitForCode(1001, 30000));
		assertFalse(Global.instance().getUser().canLogin());
		User stored = new User();
		stored.setUsername("13800000001");
		// A fresh User loaded from the database, so the check reads the stored row rather than the
		// in-memory user.
		DBUtil.getInstance().loadUser(stored);
		assertEquals("", stored.getPassword());
		assertFalse(MessageManager.instance().isConnected());
	}

	/** The app answers the server's heartbeat, and logs in again after the server drops the link. */
	@Test
	public void heartbeatAndReconnectAfterTheLinkDrops() {
		StandInServer server = Host.server();
		// A 1000 ms heartbeat fits several beats into the waits below; the finally block puts
		// 10000 back even if an assertion fails.
		server.setHeartbeatMillis(1000);
		try {
			assertTrue(Host.login("13800000001", "123456"));
			// Earlier codes are cleared so the 1007 awaited below must come from the re-login, not
			// the first login.
			Host.clearCodes();
			server.dropConnections();
			assertTrue(Host.waitForCode(9003, 5000));
			assertTrue(Host.waitFor(() -> Host.seen(1007) && MessageManager.instance().isConnected(), 30000));
			// The app's heartbeat answer is detected only through its log line: tag
			// MessageManager, text SEND:{1}.
			assertTrue(Host.waitFor(() -> ShadowLog.getLogsForTag("MessageManager").stream()
					.anyMatch(l -> l.msg.equals("SEND:{1}")), 15000));
		} finally {
			server.setHeartbeatMillis(10000);
		}
	}

	/** A request unanswered for 10 s times out; getDevs is then sent again with its mid, 2008 told once. */
	@Test
	public void unansweredDeviceListIsResentWithItsMid() throws Exception {
		try (FakeServer server = new FakeServer()) {
			// The first line after the connect reply is decrypted with the md5 password as key and
			// must be the getDevs request.
			String getDevs = Util.decrypt(server.next(5000), PWD);
			assertEquals("getDevs", new JSONObject(getDevs).getString("cmd"));
			// Because nothing answers it, the identical plaintext, mid included, must arrive again
			// within 15 s.
			assertEquals(getDevs, Util.decrypt(server.next(15000), PWD));
			assertTrue(Host.waitForCode(2008, 2000));
			// Counts over every code Host recorded, so 2008 reported twice would fail here.
			assertEquals(1, Collections.frequency(Host.codes(), 2008));
			// The reply carries the original mid to close that request; 2003 then shows that the
			// empty device and group lists were accepted.
			server.send("{\"cmd\":\"resp\",\"mid\":\"" + new JSONObject(getDevs).getString("mid")
					+ "\",\"success\":1,\"devlist\":[],\"group\":[]}");
			assertTrue(Host.waitForCode(2003, 5000));
		}
	}

	/** A kick-out push logs the user out: 1021, the stored password cleared, the link closed. */
	@Test
	public void kickoutLogsTheUserOut() {
		assertTrue(Host.login("13800000001", "123456"));
		Host.server().kickOut("13800000001");
		assertTrue(Host.waitForCode(1021, 5000));
		assertFalse(Global.instance().getUser().canLogin());
		assertTrue(Host.waitFor(() -> !MessageManager.instance().isConnected(), 5000));
	}

	/**
	 * Key for Util.encrypt and decrypt on the fake link; the same value is set as the user's
	 * password before connect is answered.
	 */
	private static final String PWD = Util.md5("123456", 32);

	/** A long-connection server played by the test: it answers connect, then sends and reads AES lines. */
	private static class FakeServer implements AutoCloseable {
		/**
		 * Port 0 lets the system choose a free port; the backlog of 1 fits the single app
		 * connection, and only loopback is bound.
		 */
		private final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		/**
		 * The reader thread fills this and next() drains it; the queue is thread-safe, so no
		 * further locking is used.
		 */
		private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		private Socket link;

		FakeServer() throws Exception {
			// connect is started before accept, which blocks until the app dials the port.
			MessageManager.instance().connect(MessageManager.SERVER_ID, "127.0.0.1", socket.getLocalPort());
			link = socket.accept();
			// Reads until the stream ends or close() makes the read throw; the swallowed
			// IOException lets closing end the thread quietly.
			new Thread(() -> {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream(), "UTF-8"));
					for (String line; (line = in.readLine()) != null;) {
						lines.add(line);
					}
				} catch (IOException ignored) {
				}
			}).start();
			String connect = next(5000);
			// The username and password are set before the connect reply is written.
			Global.instance().getUser().setUsername("13800000001");
			Global.instance().getUser().setPassword(PWD);
			// The connect reply goes out unencrypted and echoes the request's mid; later lines
			// sent through send() are encrypted.
			write("{\"cmd\":\"resp\",\"mid\":\"" + new JSONObject(connect).getString("mid") + "\",\"success\":1}");
		}

		String next(long ms) {
			// Fails the test if no line arrives within ms; otherwise poll returns the oldest
			// queued line.
			assertTrue(Host.waitFor(() -> !lines.isEmpty(), ms));
			return lines.poll();
		}

		void send(String json) throws IOException {
			write(Util.encrypt(json, PWD));
		}

		private void write(String line) throws IOException {
			link.getOutputStream().write((line + "\n").getBytes("UTF-8"));
		}

		@Override
		public void close() throws IOException {
			// Closing the listening socket and then the accepted link ends the stream the reader
			// thread blocks on.
			socket.close();
			link.close();
		}
	}
}
