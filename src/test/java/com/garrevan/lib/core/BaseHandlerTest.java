/*
 * Robolectric test that registers two recording handlers, sends one code from a worker thread and
 * one from the test thread, and checks which handler got which message and in what order.
 */
package com.garrevan.lib.core;

import android.os.Looper;
import android.os.Message;

import com.garrevan.lib.util.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.host.Host;
import standin.host.HostApp;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class BaseHandlerTest {

	/** The bus: a code sent from any thread reaches each registered handler, on the main thread. */
	@Test
	public void sendMsgReachesEveryRegisteredHandlerOnTheMainThread() throws Exception {
		List<String> got = new ArrayList<>();
		BaseHandler a = recorder("a", got), b = recorder("b", got);
		a.addSelf(a);
		b.addSelf(b);
		// The worker is joined before b is removed, so b is expected to get 2005 but not 2006.
		Thread t = new Thread(() -> Global.instance().sendMsg(2005, "did1"));
		t.start();
		t.join();
		b.removeSelf(b);
		// Sent without an object, so it is recorded as "a 2006 null".
		Global.instance().sendMsg(2006);
		Host.run(50);
		assertEquals(Arrays.asList("a 2005 did1", "b 2005 did1", "a 2006 null"), got);
	}

	private static BaseHandler recorder(String name, List<String> got) {
		return new BaseHandler() {
			@Override
			public void handleMessage(Message msg) {
				if (Looper.myLooper() == Looper.getMainLooper()) {
					// Only messages handled on the main looper are recorded, so a message handled
					// on the worker thread would be missing from the expected list.
					got.add(name + " " + msg.what + " " + msg.obj);
				}
			}
		};
	}
}
