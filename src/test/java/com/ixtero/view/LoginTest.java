/*
 * Robolectric tests drive LoginActivity through its own views under HostApp. They cover three
 * cases: a good login that connects messaging, saves the login and finishes the screen; a refused
 * password whose error text comes from the Errors table and shows as a toast; and the layout
 * reacting to a shrinking height. Each test builds a fresh activity with setup(), so create, start
 * and resume have run before any view is touched.
 */
package com.ixtero.view;

import android.view.View;
import android.widget.EditText;

import com.garrevan.lib.service.AppManager;
import com.garrevan.lib.service.MessageManager;
import com.garrevan.lib.util.Errors;
import com.garrevan.lib.util.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.host.Host;
import standin.host.HostApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class LoginTest {

	/** Phone and password log in against the stand-in; 1007 closes the screen. */
	@Test
	public void loginClosesScreen() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View button = login.findViewById(R.id.login_btn);
		((EditText) login.findViewById(R.id.login_name_edit)).setText("13800000001");
		// Only the name field has text at this point, so the button is still off. Filling the
		// password is what enables it, so the order of the two setText calls is what these asserts
		// check.
		assertFalse(button.isEnabled());
		((EditText) login.findViewById(R.id.login_pwd_edit)).setText("123456");
		assertTrue(button.isEnabled());
		button.performClick();
		// The dialog shows right after the click, before any reply arrives. Once the screen
		// finishes, getDialog() returns null, which the last assert checks.
		assertTrue(login.getDialog().isShowing());

		// The reply comes back asynchronously, so isFinishing is polled up to the 30000 limit
		// instead of being asserted at once.
		assertTrue(Host.waitFor(login::isFinishing, 30000));
		assertTrue(MessageManager.instance().isConnected());
		assertTrue(Global.instance().isSaveLogin());
		assertEquals(null, login.getDialog());
	}

	/** A wrong password (1009) shows the server's error text and keeps the screen. */
	@Test
	public void wrongPasswordShowsError() {
		// the error texts, loaded at start as the splash does (10001: the stand-in's wrong password)
		AppManager.init("1");
		// The error table fills asynchronously after init. The wait ends only when text for 10001
		// exists, so the later comparison uses a loaded entry.
		assertTrue(Host.waitFor(() -> Errors.instance().getError("10001") != null, 10000));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_name_edit)).setText("13800000001");
		((EditText) login.findViewById(R.id.login_pwd_edit)).setText("654321");
		login.findViewById(R.id.login_btn).performClick();

		assertTrue(Host.waitForCode(1009, 30000));
		// Pending work runs once code 1009 is seen, so the toast raised from that reply is posted
		// before ShadowToast is read.
		Host.run(50);
		// Host.obj(1009) is the object carried by the 1009 reply. It must equal both the table
		// text and the latest toast.
		assertEquals(Errors.instance().getError("10001"), Host.obj(1009));
		assertEquals(Host.obj(1009), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertFalse(Global.instance().isSaveLogin());
	}

	/** The login layout hides the logo while the soft keyboard takes part of the screen. */
	@Test
	public void keyboardHidesLogo() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View root = login.findViewById(R.id.login_layout);
		View logo = login.findViewById(R.id.logo);
		// The first layout sets the full 800 height. The second shrinks it by 300, which the
		// layout takes as the keyboard, so the logo goes GONE. Going back to 800 shows it again.
		root.layout(0, 0, 480, 800);
		root.layout(0, 0, 480, 500);
		assertEquals(View.GONE, logo.getVisibility());
		root.layout(0, 0, 480, 800);
		assertEquals(View.VISIBLE, logo.getVisibility());
	}
}
