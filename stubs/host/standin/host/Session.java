// Host harness (not app code): one run of the app for the start command (Start). The app starts as
// Android starts it: HostApp (CloudWindowApp), then the manifest's launcher activity; activities it
// starts are followed like Android's back stack. Each screen reached is printed (activity and the
// texts that show, with their id names), as are bus codes, app log lines and toasts. Steps, one per
// line: tap <id-name|text>, type <id-name> <text>, back, wait <seconds>, show, quit.
package standin.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class Session {
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private final Map<Integer, String> codeNames = new HashMap<>();
	private Application app;
	private int logs, toasts;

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
				+ (m.obj instanceof String || m.obj instanceof Number ? " " + m.obj : ""));
		String user = System.getProperty("standin.user");
		if (user != null) {
			String[] u = user.split(":", 2);
			Global.instance().addOrUpdateUser(u[0], Util.md5(u[1], 32), null);
			System.out.println("saved login: " + u[0]);
		}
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
					long end = System.currentTimeMillis() + (long) (Double.parseDouble(w[1]) * 1000);
					while (System.currentTimeMillis() < end) {
						step(100);
					}
				} else if (w[0].equals("show")) {
					show();
				} else if (w[0].equals("tap") && w.length > 1) {
					View v = find(line.substring(4).trim());
					if (v == null) {
						System.out.println("no view " + w[1]);
					} else {
						v.performClick();
						if (!step(300)) {
							show();
						}
					}
				} else if (w[0].equals("type") && w.length > 2) {
					View v = find(w[1]);
					if (v instanceof TextView) {
						((TextView) v).setText(w[2]);
					} else {
						System.out.println("no text field " + w[1]);
					}
				} else if (w[0].equals("back")) {
					back();
					if (!step(300)) {
						show();
					}
				} else {
					System.out.println("steps: tap <id-name|text>, type <id-name> <text>, back, wait <seconds>, show, quit");
				}
			} catch (Throwable e) {
				System.out.println("step failed: " + e);
			}
		}
		while (!stack.isEmpty()) {
			stack.pop().pause().stop().destroy();
		}
	}

	/** Runs the main looper, follows started or finished activities (true: the new screen was shown). */
	private boolean step(long ms) {
		Host.run(ms);
		printLogs();
		boolean changed = false;
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			changed |= open(next);
		}
		while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
			stack.pop().pause().stop().destroy();
			if (!stack.isEmpty()) {
				stack.peek().restart().resume();
			} else {
				System.out.println("(app closed)");
			}
			changed = true;
		}
		if (changed) {
			Host.run(50);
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
		if (!stack.isEmpty()) {
			ActivityController<? extends Activity> prev = stack.peek();
			if (prev.get().isFinishing()) {
				stack.pop().pause().stop().destroy();
			} else {
				prev.pause().stop();
			}
		}
		try {
			Class<? extends Activity> cls = Class.forName(c.getClassName()).asSubclass(Activity.class);
			stack.push(Robolectric.buildActivity(cls, intent.setComponent(c)));
			stack.peek().setup();
		} catch (ClassNotFoundException e) {
			System.out.println("(no class " + c.getClassName() + ")");
			return false;
		}
		return true;
	}

	private void back() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				d.onBackPressed();
				return;
			}
		}
		if (!stack.isEmpty()) {
			stack.peek().get().onBackPressed();
		}
	}

	/** A shown view by id name, else by its text (in dialogs first, then the current screen). */
	private View find(String name) {
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		for (View root : roots()) {
			View v = id != 0 ? root.findViewById(id) : null;
			if (v == null) {
				v = byText(root, name);
			}
			if (v != null && v.isShown()) {
				return v;
			}
		}
		return null;
	}

	private static View byText(View v, String text) {
		if (v instanceof TextView && v.isShown() && text.equals(String.valueOf(((TextView) v).getText()))) {
			View c = v;
			while (!c.isClickable() && c.getParent() instanceof View) {
				c = (View) c.getParent();
			}
			return c.isClickable() ? c : v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = byText(((ViewGroup) v).getChildAt(i), text);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}

	private List<View> roots() {
		List<View> roots = new java.util.ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.getWindow() != null) {
				roots.add(0, d.getWindow().getDecorView());
			}
		}
		if (!stack.isEmpty()) {
			roots.add(stack.peek().get().getWindow().getDecorView());
		}
		return roots;
	}

	private void show() {
		if (stack.isEmpty()) {
			System.out.println("== (no screen) ==");
			return;
		}
		System.out.println("== " + stack.peek().get().getClass().getSimpleName() + " ==");
		for (View root : roots()) {
			if (root != stack.peek().get().getWindow().getDecorView()) {
				System.out.println("  -- dialog --");
			}
			print(root);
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
		if (v instanceof EditText) {
			EditText e = (EditText) v;
			System.out.println("  [" + id + "] <" + (e.getText().length() > 0 ? e.getText() : "hint: " + e.getHint()) + ">");
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + (id != null ? "[" + id + "] " : "") + ((TextView) v).getText());
		} else if (id != null && v.isClickable() && !(v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0)) {
			System.out.println("  [" + id + "] (button)");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	private String name(int id) {
		try {
			return app.getResources().getResourceEntryName(id);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** App log lines (android.util.Log, info and above) and toasts since the last call. */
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
	}
}
