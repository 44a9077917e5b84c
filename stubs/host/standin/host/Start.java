// Host harness (not app code): the start command. It runs the app the way Android would, under
// Robolectric: JUnitCore runs one Robolectric session (Session) whose application is HostApp, which
// starts the stand-in server in-process and then CloudWindowApp. Usage (see README, "Start"):
//   Start [SCRIPT] [--user PHONE PASSWORD]
// SCRIPT is a file of steps (default: standard input); --user makes it a saved login, as if the user
// had logged in on an earlier run (past the first-use guide), so the splash opens Main and the app
// logs in by itself in the background.
package standin.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Start {
	public static void main(String[] args) {
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--user") && i + 2 < args.length) {
				System.setProperty("standin.user", args[++i] + ":" + args[++i]);
			} else {
				System.setProperty("standin.script", args[i]);
			}
		}
		Result result = new JUnitCore().run(Session.class);
		for (Failure f : result.getFailures()) {
			System.out.println("session failed: " + f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
