/*
 * Checks the update check and the hidden environment switch on MainActivity's Me tab, against a
 * Host server whose offered app version each test sets with setAppVersion. checkFromMeTab builds
 * Home, opens the Me tab and taps the version row. The check answers asynchronously, so each test
 * then polls with Host.waitFor for a toast or a dialog. The download test also starts
 * UpdateService by hand from the intent the app queued, then reads the notification and toast it
 * leaves.
 */
package com.ixtero.view;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.garrevan.lib.service.UpdateService;
import com.garrevan.lib.util.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

import standin.host.Host;
import standin.host.HostApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class AppUpdateTest {

	/**
	 * The Home activity is built through its full lifecycle. Host.run(100) gives the tab's content
	 * time to appear before its version row is tapped.
	 */
	private static MainActivity checkFromMeTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.indicator_me).performClick();
		Host.run(100);
		main.findViewById(R.id.me_version_layout).performClick();
		return main;
	}

	/** The stand-in's version code is not higher than the app's: no update, the Me tab says so. */
	@Test
	public void noUpdateWhenCodeIsNotHigher() {
		// Code 1 with no file. The expected toast is the "no new version" text formatted with
		// "1.0".
		Host.server().setAppVersion(1, "1.0", "", null);
		MainActivity main = checkFromMeTab();
		String upToDate = main.getString(R.string.no_new_version, "1.0");
		assertTrue(Host.waitFor(() -> upToDate.equals(ShadowToast.getTextOfLatestToast()), 10000));
	}

	/** A higher code offers the update; UpdateService downloads it with progress and refuses a file that is not this app. */
	@Test
	public void updateDownloadsAndRefusesAForeignFile() throws Exception {
		// 64 KiB of zero bytes is not an installable package of this app, so the download can
		// finish but the file must be refused. deleteOnExit removes it once the JVM ends.
		Path apk = Files.createTempFile("cloudwindow-1.1-", ".apk");
		Files.write(apk, new byte[64 * 1024]);
		apk.toFile().deleteOnExit();
		Host.server().setAppVersion(2, "1.1", "修复若干问题", apk);
		MainActivity main = checkFromMeTab();
		// Waiting for a confirm view as well skips any earlier dialog that has no confirm button.
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.confirm) != null, 10000));
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.app_upgrade_content, "1.1", "修复若干问题"),
				((TextView) offer.findViewById(R.id.content)).getText().toString());
		offer.findViewById(R.id.confirm).performClick();

		Application app = RuntimeEnvironment.getApplication();
		Intent start;
		// Other services the app starts sit before UpdateService in the queue, so they are drained
		// until its intent comes up.
		do {
			start = shadowOf(app).getNextStartedService();
		} while (!start.getComponent().getClassName().equals(UpdateService.class.getName()));
		// Robolectric does not run a started service by itself, so the test creates it and
		// delivers the intent with start id 1.
		Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
		String fail = main.getString(R.string.app_download_fail);
		assertTrue(Host.waitFor(() -> fail.equals(ShadowToast.getTextOfLatestToast()), 10000));
		// Progress max and progress both at 100 show the download ran to its end before the
		// refusal. The notification's text is the same fail message as the toast.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
		assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(fail, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// No activity was started, so nothing was opened for the refused file.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** Quick taps on the Me tab's version text: the sixth turns on test mode, the eleventh opens the environment switch. */
	@Test
	public void versionTapsOpenEnvironmentSwitch() {
		// Global's test mode is process-wide state, and the eleven taps below read it after each
		// one.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.indicator_me).performClick();
		Host.run(300);
		// The taps run back to back without advancing the clock. Test mode must turn on at the
		// sixth tap (i = 6 gives true, i = 5 false), and a dialog must exist only after the
		// eleventh.
		for (int i = 1; i <= 11; i++) {
			main.findViewById(R.id.me_version_txt).performClick();
			assertEquals(i >= 6, Global.instance().isTestMode());
			assertEquals(i == 11, ShadowDialog.getLatestDialog() != null);
		}
		// developFlag is on (HostApp): the switch offers the online environment
		Dialog env = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.change_env_online), ((TextView) env.findViewById(R.id.title)).getText().toString());
		assertEquals("iot.example:7779", ((TextView) env.findViewById(R.id.content_edit)).getText().toString());
		assertEquals("api.iot.example", ((TextView) env.findViewById(R.id.content_edit2)).getText().toString());
	}
}
