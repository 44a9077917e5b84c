// Host harness (not app code): one run of the app for the start command (Start). The app starts as
// Android starts it: HostApp (CloudWindowApp), then the manifest's launcher activity; activities it
// starts are followed like Android's back stack. Each screen reached is printed (activity and the
// texts that show, with their id names, in every window), as are bus codes, app log lines, toasts and
// what the app says aloud. Steps, one per line: tap <id-name|text> [xN] (N quick taps), hold
// <id-name|text> (a long press; a disabled view takes neither), type <id-name> [text], swipe
// left|right (a pager to its next or previous page), swipe up|down (the top window's list or scroll
// view by about its height, to the rows below or above), back (the back key), wait <seconds>, show,
// say <text>, scan <text>, sms <text>, server <method> <args> (a public method of the stand-in
// server), wifi off|on, quit. An activity started for a result hands its result to its starter.
// The host's part (HostCamera, HostWifi, HostStore): the phone is on the router's WiFi with a device
// hotspot in the scan, the camera, gallery and crop screens answer the app at once with a
// placeholder picture, a screen's preview surfaces are created while it shows.
package standin.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garrevan.lib.util.ID;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class, shadows = { HostCamera.class, HostWifi.class })
public class Session {
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private final Map<Integer, String> codeNames = new HashMap<>();
	/** Activities started for a result: their starter and request code. */
	private final Map<Activity, Object[]> starters = new HashMap<>();
	private Application app;
	private int logs, toasts, spoken;

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		for (Field f : ID.class.getFields()) {
			codeNames.putIfAbsent(f.getInt(null), f.getName());
		}
		StandInServer s = Host.server();
		System.out.println("stand-ins on 127.0.0.1: login " + s.loginPort() + ", long connection " + s.longPort()
				+ ", http " + s.httpPort() + "; seeded accounts: stubs/data/seed.json");
		Host.onBus = m -> System.out.println("[bus] " + m.what + " " + codeNames.getOrDefault(m.what, "")
				+ (m.obj instanceof String || m.obj instanceof Number || m.obj instanceof JSONObject ? " " + clip(m.obj) : ""));
		HostStore.install();
		HostWifi.onRouter();
		// the host has no audio decoder: each sound gets a length (the guide's loops)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// frames at vsync times as the clock runs (animations that restart at their end, e.g. the guide's)
		ShadowChoreographer.setPaused(true);
		SpeechRecognizer.hostReset();
		SpeechSynthesizer.hostReset();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		try {
			open(launch);
		} catch (Throwable e) {
			System.out.println("(no screen: " + e + "); the app runs without screens");
		}
		if (!step(500)) {
			show();
		}
		String script = System.getProperty("standin.script");
		BufferedReader in = new BufferedReader(script != null ? new FileReader(script) : new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			if (script != null) {
				System.out.println("> " + line);
			}
			String[] w = line.split("\\s+", 3);
			try {
				if (w[0].equals("quit")) {
					break;
				} else if (w[0].equals("wait") && w.length > 1) {
					BooleanSupplier passed = Host.passed((long) (Double.parseDouble(w[1]) * 1000));
					while (!passed.getAsBoolean()) {
						step(100);
					}
				} else if (w[0].equals("show")) {
					show();
				} else if ((w[0].equals("tap") || w[0].equals("hold")) && w.length > 1) {
					// "tap <name> xN": N taps in quick succession (under 200 ms apart)
					Matcher n = Pattern.compile("(.+) x(\\d+)").matcher(line.substring(w[0].length()).trim());
					View v = find(n.matches() ? n.group(1) : line.substring(w[0].length()).trim());
					if (v == null) {
						System.out.println("no view " + w[1]);
					} else {
						for (int i = n.matches() ? Integer.parseInt(n.group(2)) : 1; i > 0; i--) {
							tap(v, w[0].equals("hold"));
							if (i > 1) {
								Host.run(50);
							}
						}
						if (!step(300)) {
							show();
						}
					}
				} else if (w[0].equals("swipe") && w.length > 1 && (w[1].equals("up") || w[1].equals("down"))) {
					// a finger's swipe up (down): the top window's list or scroll view moves by about its
					// height, the rows below (above) come on screen
					int dir = w[1].equals("up") ? 1 : -1;
					View list = null;
					for (View root : roots()) {
						// the first view on screen that scrolls vertically (a list, a scroll view)
						list = list != null ? list : first(root, v -> v.isShown() && v.getGlobalVisibleRect(new Rect())
								&& (v.canScrollVertically(1) || v.canScrollVertically(-1)));
					}
					if (list == null || !list.canScrollVertically(dir)) {
						System.out.println(list == null ? "nothing to scroll" : "no rows " + (dir > 0 ? "below" : "above"));
					} else {
						if (list instanceof AbsListView) {
							((AbsListView) list).scrollListBy(dir * list.getHeight());
						} else {
							list.scrollBy(0, dir * list.getHeight());
						}
						if (!step(300)) {
							show();
						}
					}
				} else if (w[0].equals("swipe") && w.length > 1) {
					ViewPager pager = null;
					for (View root : roots()) {
						pager = pager != null ? pager : (ViewPager) first(root, v -> v instanceof ViewPager && v.isShown());
					}
					int to = pager == null ? -1 : pager.getCurrentItem() + (w[1].equals("left") ? 1 : -1);
					if (to < 0 || to >= pager.getAdapter().getCount()) {
						System.out.println("no page to swipe to");
					} else {
						pager.setCurrentItem(to, false);
						if (!step(300)) {
							show();
						}
					}
				} else if (w[0].equals("say") && w.length > 1) {
					SpeechRecognizer.hostSpeak(line.substring(4).trim());
					step(300);
				} else if (w[0].equals("scan") && w.length > 1) {
					if (!HostCamera.show(line.substring(5).trim())) {
						System.out.println("no camera preview runs");
					} else if (!step(500)) {
						show();
					}
				} else if (w[0].equals("sms") && w.length > 1) {
					// a phone number the stand-in texted a code to: that SMS arrives; else one of the text
					String text = line.substring(4).trim(), code = Host.server().lastValcode(text);
					HostStore.sms(code != null ? "【云窗】您的验证码是" + code + "，10分钟内有效。" : text);
					if (!step(300)) {
						show();
					}
				} else if (w[0].equals("type") && w.length > 1) {
					View v = find(w[1]);
					if (v instanceof TextView) {
						((TextView) v).setText(w.length > 2 ? w[2] : "");
					} else {
						System.out.println("no text field " + w[1]);
					}
				} else if (w[0].equals("back")) {
					back();
					if (!step(300)) {
						show();
					}
				} else if (w[0].equals("server") && w.length > 1) {
					server(line.substring(7).trim());
					step(300);
				} else if (w[0].equals("wifi") && w.length > 1) {
					HostWifi.network(w[1].equals("on"));
					System.out.println("[host] wifi " + (w[1].equals("on") ? "on: the phone is on " + HostWifi.ROUTER : "off: no network"));
					step(300);
				} else {
					System.out.println("steps: tap <id-name|text> [xN], hold <id-name|text>, type <id-name> [text], swipe left|right|up|down, back, wait <seconds>, show, "
							+ "say <text>, scan <text>, sms <text>, server <method> <args>, wifi off|on, quit");
				}
			} catch (Throwable e) {
				System.out.println("step failed: " + e);
			}
		}
		while (!stack.isEmpty()) {
			close(stack.pop());
		}
	}

	/** Runs the main looper, follows started or finished activities (true: the new screen was shown). */
	private boolean step(long ms) throws Exception {
		Host.run(ms);
		printLogs();
		boolean changed = false;
		while (shadowOf(app).peekNextStartedActivity() != null) {
			// what the top screen (or the app) started, in the order started (Robolectric gives the last first)
			Activity from = stack.isEmpty() ? null : stack.peek().get();
			Deque<IntentForResult> started = new ArrayDeque<>();
			Intent next;
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				IntentForResult r = from == null ? null : shadowOf(from).getNextStartedActivityForResult();
				started.push(new IntentForResult(next, r != null && r.intent == next ? r.requestCode : -1));
			}
			for (IntentForResult s : started) {
				if (from != null && HostCamera.answer(from, s.intent)) {
					System.out.println("[host] " + s.intent.getAction() + " answered with a placeholder picture");
					Host.run(50);
				} else if (open(s.intent)) {
					changed = true;
					if (s.requestCode >= 0) {
						starters.put(stack.peek().get(), new Object[] { from, s.requestCode });
					}
				}
			}
		}
		while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
			Activity done = stack.peek().get();
			close(stack.pop());
			if (!stack.isEmpty()) {
				stack.peek().restart();
				result(done);
				stack.peek().resume();
				HostCamera.surfaces(decor(stack.peek().get()), true);
			} else {
				System.out.println("(app closed)");
			}
			changed = true;
		}
		if (changed) {
			Host.run(50);
			printLogs();
			show();
		}
		return changed;
	}

	private boolean open(Intent intent) {
		ComponentName c = intent.getComponent();
		if (c == null) {
			ResolveInfo r = app.getPackageManager().resolveActivity(intent, 0);
			if (r == null) {
				System.out.println("(no activity for " + intent + ")");
				return false;
			}
			c = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
		}
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(c.getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			System.out.println("(no class " + c.getClassName() + ")");
			return false;
		}
		if (!stack.isEmpty()) {
			ActivityController<? extends Activity> prev = stack.peek();
			if (prev.get().isFinishing()) {
				close(stack.pop());
				result(prev.get());
			} else {
				HostCamera.surfaces(decor(prev.get()), false);
				prev.pause().stop();
			}
		}
		stack.push(Robolectric.buildActivity(cls, intent.setComponent(c)));
		stack.peek().setup();
		HostCamera.surfaces(decor(stack.peek().get()), true);
		return true;
	}

	/** A finished activity that was started for a result hands its result to its starter, as Android does. */
	private void result(Activity done) {
		Object[] s = starters.remove(done);
		if (s != null && !((Activity) s[0]).isDestroyed()) {
			shadowOf((Activity) s[0]).internalCallDispatchActivityResult(null, (Integer) s[1], shadowOf(done).getResultCode(),
					shadowOf(done).getResultIntent());
		}
	}

	private static void close(ActivityController<? extends Activity> c) {
		HostCamera.surfaces(decor(c.get()), false);
		c.pause().stop().destroy();
	}

	private static View decor(Activity a) {
		return a.getWindow().getDecorView();
	}

	/**
	 * The back key (down, then up) goes to the top window that takes keys: a dialog, a popup, else
	 * the screen, through its key dispatch (the activity's or dialog's onKeyDown/onKeyUp).
	 */
	private void back() {
		for (View root : roots()) {
			if (dialog(root) != null || owner(root) != null) {
				long t = SystemClock.uptimeMillis();
				root.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
				root.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
				return;
			}
		}
	}

	/**
	 * A tap: the view (or the nearest one above it) with a click listener is clicked, a row of a
	 * list is clicked as its item; else a touch down and up goes to its window at the view's middle,
	 * reaching whatever view takes touches there (a card under its title, the floating voice
	 * button, a window of its own that takes touches only). A hold (long press) is always a touch,
	 * held for the long-press time. A view that is not enabled (or whose clicked view is not) takes
	 * neither, as on a phone.
	 */
	private void tap(View v, boolean hold) {
		for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
			if (!c.isEnabled() && (c == v || c.isClickable() || c.hasOnClickListeners() || c.getParent() instanceof AdapterView)) {
				System.out.println("(" + (name(c.getId()) != null ? name(c.getId()) : c.getClass().getSimpleName()) + " is disabled: nothing happens)");
				return;
			}
			if (hold) {
				break;
			}
			if (c.hasOnClickListeners()) {
				c.performClick();
				return;
			}
			if (c.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) c.getParent();
				int pos = list.getPositionForView(c);
				list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
				return;
			}
			if (c.isClickable()) {
				break;
			}
		}
		// scrolled to first, as a user does
		v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		View root = v.getRootView();
		float x = xy[0] + v.getWidth() / 2f, y = xy[1] + v.getHeight() / 2f;
		if (y >= root.getHeight()) {
			// still below the screen: the view itself
			root = v;
			x = v.getWidth() / 2f;
			y = v.getHeight() / 2f;
		}
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		if (hold) {
			Host.run(ViewConfiguration.getLongPressTimeout() + 200);
		}
		root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A shown view by id name, else by its text, else a window by its class name (top window first). */
	private View find(String name) {
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		for (View root : roots()) {
			View v = id != 0 ? root.findViewById(id) : null;
			if (v == null) {
				v = first(root, t -> t instanceof TextView && t.isShown() && name.equals(String.valueOf(((TextView) t).getText())));
			}
			if (v == null && root.getClass().getSimpleName().equals(name)) {
				v = root;
			}
			if (v != null && v.isShown()) {
				return v;
			}
		}
		return null;
	}

	/** The first view under v (v itself first) that the test takes. */
	private static View first(View v, Predicate<View> test) {
		if (test.test(v)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View r = first(((ViewGroup) v).getChildAt(i), test);
			if (r != null) {
				return r;
			}
		}
		return null;
	}

	/**
	 * The shown windows, top first: the current screen's dialogs and popups and the app's own
	 * windows (e.g. the floating voice button), then the current screen.
	 */
	private List<View> roots() {
		List<View> roots = new ArrayList<>();
		Activity top = stack.isEmpty() ? null : stack.peek().get();
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			Activity owner = owner(root);
			if (root.isShown() && (owner == null || owner == top && root != decor(top))) {
				roots.add(0, root);
			}
		}
		if (top != null) {
			roots.add(decor(top));
		}
		return roots;
	}

	/**
	 * The activity a window belongs to: its own, a dialog's (the activity's token) or a popup's (the
	 * token of the activity's window); null for a window of the application, such as an overlay.
	 */
	private Activity owner(View root) {
		Object token = ((WindowManager.LayoutParams) root.getLayoutParams()).token;
		for (ActivityController<? extends Activity> a : stack) {
			View decor = decor(a.get());
			if (decor == root || token != null && (token == decor.getWindowToken()
					|| token == ((WindowManager.LayoutParams) decor.getLayoutParams()).token)) {
				return a.get();
			}
		}
		return null;
	}

	private static Dialog dialog(View root) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.getWindow() != null && d.getWindow().getDecorView() == root) {
				return d;
			}
		}
		return null;
	}

	private void show() {
		if (stack.isEmpty()) {
			System.out.println("== (no screen) ==");
			return;
		}
		View screen = decor(stack.peek().get());
		System.out.println("== " + stack.peek().get().getClass().getSimpleName() + " ==");
		print(screen);
		for (View root : roots()) {
			if (root != screen) {
				System.out.println("  -- " + (dialog(root) != null ? "dialog" : "window " + root.getClass().getSimpleName()) + " --");
				print(root);
			}
		}
	}

	private void print(View v) {
		int[] xy = new int[2];
		v.getLocationOnScreen(xy);
		int width = v.getRootView().getWidth();
		// hidden, or beside the screen (the other pages of a pager); below it counts (scrolling)
		if (!v.isShown() || v.getWidth() > 0 && (xy[0] >= width || xy[0] + v.getWidth() <= 0)) {
			return;
		}
		// resource ids only, not generated ones
		String id = v.getId() != View.NO_ID && (v.getId() >>> 24) != 0 ? name(v.getId()) : null;
		String off = v.isEnabled() ? "" : " (disabled)";
		if (!(v.getParent() instanceof View) && !(v instanceof ViewGroup)) {
			// a window of a single view (e.g. the floating voice button): tap it by its class name
			System.out.println("  <" + v.getClass().getSimpleName() + ">");
		} else if (v instanceof EditText) {
			EditText e = (EditText) v;
			System.out.println("  [" + id + "] <" + (e.getText().length() > 0 ? e.getText() : "hint: " + e.getHint()) + ">" + off);
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + (id != null ? "[" + id + "] " : "") + ((TextView) v).getText() + off);
		} else if (id != null && v.isClickable() && !(v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0)) {
			System.out.println("  [" + id + "] (button)" + off);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	/**
	 * "server <method> <args>": the stand-in server's public method of that name and number of
	 * arguments, each converted to its parameter's type ("..." for a text with spaces).
	 */
	private static void server(String line) throws Throwable {
		List<String> a = new ArrayList<>();
		Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
		while (m.find()) {
			a.add(m.group(1) != null ? m.group(1) : m.group(2));
		}
		for (Method method : StandInServer.class.getMethods()) {
			Class<?>[] t = method.getParameterTypes();
			if (method.getName().equals(a.get(0)) && t.length == a.size() - 1) {
				Object[] args = new Object[t.length];
				for (int i = 0; i < t.length; i++) {
					String s = a.get(i + 1);
					args[i] = t[i] == int.class ? Integer.valueOf(s) : t[i] == long.class ? Long.valueOf(s) : t[i] == double.class ? Double.valueOf(s)
							: t[i] == boolean.class ? Boolean.valueOf(s) : t[i] == Path.class ? Paths.get(s) : s;
				}
				try {
					Object r = method.invoke(Host.server(), args);
					System.out.println("[host] server " + line + (method.getReturnType() == void.class ? "" : ": " + r));
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
				return;
			}
		}
		System.out.println("no server method " + a.get(0) + " with " + (a.size() - 1) + " arguments");
	}

	private static String clip(Object o) {
		String s = String.valueOf(o);
		return s.length() > 200 ? s.substring(0, 200) + "…" : s;
	}

	private String name(int id) {
		try {
			return app.getResources().getResourceEntryName(id);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** App log lines (android.util.Log, info and above), toasts and what the app said since the last call. */
	private void printLogs() {
		List<ShadowLog.LogItem> items = ShadowLog.getLogs();
		for (; logs < items.size(); logs++) {
			ShadowLog.LogItem item = items.get(logs);
			if (item.type >= Log.INFO) {
				System.out.println("[log] " + item.tag + ": " + item.msg);
			}
		}
		List<Toast> shown = shadowOf(app).getShownToasts();
		for (; toasts < shown.size(); toasts++) {
			String text = ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text");
			System.out.println("[toast] " + (text != null ? text : "(custom view)"));
		}
		List<String> said = SpeechSynthesizer.hostSpoken();
		for (; spoken < said.size(); spoken++) {
			System.out.println("[spoken] " + said.get(spoken));
		}
	}
}
