// Host harness (not app code): what tests and the start command need around the app on Robolectric.
// - server(): the stand-in server (stubs/server), started in-process for each test, on ports free at the first start and kept for the JVM.
// - run(ms) / waitFor(cond, ms): run the main looper in real time (and at least as long on the app's clock) while the app's threads post to it.
// - the bus: every Global.sendMsg code is recorded (seen, obj, codes).
// - login(usr, pwd): a saved login logged in by the app's background login (1026, UserLoginService).
// - reset(): the app's threads, timers, singletons and statics of the last test are dropped (HostApp does it).
package standin.host;

import android.os.Looper;
import android.os.SystemClock;

import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.action.BaseAction;
import com.garrevan.lib.core.BaseHandler;
import com.garrevan.lib.domain.Device;
import com.garrevan.lib.service.MessageManager;
import com.garrevan.lib.service.XmlContainer;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.Util;

import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
	/** The main looper runs in steps of this many ms of real time (and of Robolectric's clock). */
	private static final long STEP = 10;
	private static StandInServer server;
	private static int[] ports = { 0, 0, 0 };
	private static final List<Integer> codes = new ArrayList<>();
	private static final Map<Integer, Object> objs = new ConcurrentHashMap<>();
	/** Called with each bus code and its object on the main looper (the start command prints them). */
	public static volatile Consumer<android.os.Message> onBus;

	private Host() {
	}

	/**
	 * The stand-in server; started on first use with stubs/data (or -Dstandin.data). The same ports serve
	 * every test of the JVM (App's static final URLs are built from the first), so they are picked below
	 * the kernel's ephemeral range (32768 up): no outgoing connection of this or another process takes
	 * them while the server restarts between tests. A port still held (another JVM's pick, a closing
	 * socket) is tried again, then another set is picked (first start) or the start fails.
	 */
	public static synchronized StandInServer server() {
		if (server == null) {
			boolean first = ports[0] == 0;
			long end = System.currentTimeMillis() + 10000;
			for (int attempt = 0;; attempt++) {
				int[] p = first ? pickPorts() : ports;
				StandInServer s = new StandInServer();
				try {
					ports = s.start(Paths.get(System.getProperty("standin.data", "stubs/data")), p[0], p[1], p[2]);
					server = s;
					break;
				} catch (java.net.BindException e) {
					s.stop();
					if (System.currentTimeMillis() > end) {
						throw new IllegalStateException("stand-in server did not start on " + java.util.Arrays.toString(p), e);
					}
					sleep(first ? 0 : 100);
				} catch (Exception e) {
					s.stop();
					throw new IllegalStateException("stand-in server did not start", e);
				}
			}
		}
		return server;
	}

	private static int[] pickPorts() {
		int base = 20000 + 3 * new java.util.Random().nextInt(4000);
		return new int[] { base, base + 1, base + 2 };
	}

	/**
	 * Runs the main looper for ms of real time, advancing Robolectric's clock in step; on a busy
	 * machine it goes on until the app's clock (SystemClock.uptimeMillis()) has moved ms too.
	 */
	public static void run(long ms) {
		BooleanSupplier passed = passed(ms);
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
			sleep(STEP);
		} while (!passed.getAsBoolean());
	}

	/** True once ms have passed both in real time and on the app's clock (SystemClock.uptimeMillis()). */
	public static BooleanSupplier passed(long ms) {
		long end = System.currentTimeMillis() + ms, clockEnd = SystemClock.uptimeMillis() + ms;
		return () -> System.currentTimeMillis() >= end && SystemClock.uptimeMillis() >= clockEnd;
	}

	/** Runs the main looper until cond holds (true) or timeoutMs passes (false). */
	public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			run(STEP);
		}
		return true;
	}

	/** Runs the main looper until the bus carried code (since the last reset or clear). */
	public static boolean waitForCode(int code, long timeoutMs) {
		return waitFor(() -> seen(code), timeoutMs);
	}

	public static boolean seen(int code) {
		synchronized (codes) {
			return codes.contains(code);
		}
	}

	/** The object of the last message with this code (null if none or no object). */
	public static Object obj(int code) {
		return objs.get(code);
	}

	/** The codes the bus carried, in order. */
	public static List<Integer> codes() {
		synchronized (codes) {
			return new ArrayList<>(codes);
		}
	}

	public static void clearCodes() {
		synchronized (codes) {
			codes.clear();
		}
		objs.clear();
	}

	/**
	 * Logs a seeded user in the way the app does for a saved login: the user and the md5 of the
	 * password are stored (Global.addOrUpdateUser), then 1026 makes MsgMonitorService run the
	 * background login. Returns once the device list arrived (2003) or false after 30 s.
	 */
	public static boolean login(String usr, String password) {
		Global.instance().addOrUpdateUser(usr, Util.md5(password, 32), null);
		Global.instance().sendMsg(1026);
		return waitFor(() -> MessageManager.instance().isConnected() && seen(2003), 30000);
	}

	/** Records every bus code (HostApp calls it once the app is created). */
	static void listen() {
		BaseHandler recorder = new BaseHandler() {
			@Override
			public void dispatchMessage(android.os.Message msg) {
				synchronized (codes) {
					codes.add(msg.what);
				}
				if (msg.obj != null) {
					objs.put(msg.what, msg.obj);
				}
				Consumer<android.os.Message> c = onBus;
				if (c != null) {
					c.accept(msg);
				}
			}
		};
		recorder.addSelf(recorder);
	}

	/**
	 * Drops what the last test's app left in this JVM: the message thread and its connections, the
	 * discovery timer, the registered handlers and the singletons (Robolectric keeps statics).
	 */
	public static void reset() {
		// the next test gets a stand-in server in its seed state (tests change owners, names, groups)
		if (server != null) {
			server.stop();
			server = null;
		}
		Global global = ReflectionHelpers.getStaticField(Global.class, "globalService");
		if (global != null) {
			// timers that would tick into the next test: discovery, the open wait dialog's timeout
			global.closeTimer();
			global.closeDialog();
			global.closeAppDialog();
		}
		// the device XML's TimerActions (their Timers outlive the test, acting on the old containers)
		Object devices = getStatic("com.garrevan.lib.service.DeviceManager$SingleDeviceManager", "manager");
		if (devices != null) {
			for (String list : new String[] { "deviceList", "virtualList" }) {
				List<Device> l = ReflectionHelpers.getField(devices, list);
				List<Device> copy;
				synchronized (l) {
					copy = new ArrayList<>(l);
				}
				for (Device d : copy) {
					for (XmlContainer c : new XmlContainer[] { d.getPreviewContainer(), d.getMainContainer() }) {
						List<BaseAction> actions = c == null ? null : ReflectionHelpers.getField(c, "actions");
						if (actions != null) {
							actions.forEach(BaseAction::clear);
						}
					}
				}
			}
		}
		MessageManager manager = ReflectionHelpers.getStaticField(MessageManager.class, "manager");
		if (manager != null) {
			manager.close();
			manager.stopThread();
			try {
				manager.join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		MessageManager.reset();
		String[][] singletons = { { "com.garrevan.lib.util.Global", "globalService" },
				{ "com.garrevan.lib.util.Errors", "errors" }, { "com.garrevan.lib.data.DBUtil", "instance" },
				{ "com.garrevan.lib.service.GroupManager", "instance" },
				{ "com.garrevan.lib.service.CacheManager", "prefs" },
				{ "com.garrevan.lib.util.BitmapCache", "instance" } };
		for (String[] s : singletons) {
			setStatic(s[0], s[1], null);
		}
		setStatic("com.garrevan.lib.service.DeviceManager$SingleDeviceManager", "manager",
				fresh("com.garrevan.lib.service.DeviceManager"));
		setStatic("com.garrevan.lib.service.DeviceTypeManager$SingleDeviceTypeManager", "manager",
				fresh("com.garrevan.lib.service.DeviceTypeManager"));
		setStatic("com.garrevan.lib.util.ProductCatalog", "productIcon", fresh("com.garrevan.lib.util.ProductCatalog"));
		for (String[] s : new String[][] { { "com.garrevan.lib.core.BaseHandler", "handlers" },
				{ "com.garrevan.lib.service.I18nManager", "propertiesMap" },
				{ "com.garrevan.lib.service.HttpManager", "loadingList" } }) {
			Object o = getStatic(s[0], s[1]);
			if (o instanceof Collection) {
				((Collection<?>) o).clear();
			} else if (o instanceof Map) {
				((Map<?, ?>) o).clear();
			}
		}
		// the app's other statics, as a new process has them
		setStatic("com.ixtero.view.MainActivity", "dataArray", null);
		setStatic("com.ixtero.view.MainActivity", "tabCurrent", 0);
		setStatic("com.ixtero.view.HomeFragment", "newVersionFlag", false);
		setStatic("com.ixtero.view.SpeechControlActivity", "latestOpDevice", null);
		CloudWindowApp.msgService = null;
		CloudWindowApp.isForeground = false;
		CloudWindowApp.queryDevStatusWhenLaunch = false;
		clearCodes();
		onBus = null;
	}

	private static Object fresh(String className) {
		try {
			return ReflectionHelpers.callConstructor(Class.forName(className));
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private static Object getStatic(String className, String field) {
		try {
			return ReflectionHelpers.getStaticField(Class.forName(className), field);
		} catch (ClassNotFoundException | RuntimeException e) {
			return null;
		}
	}

	private static void setStatic(String className, String field, Object value) {
		try {
			ReflectionHelpers.setStaticField(Class.forName(className), field, value);
		} catch (ClassNotFoundException | RuntimeException e) {
			// a class or field another helper renamed: nothing to reset
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
