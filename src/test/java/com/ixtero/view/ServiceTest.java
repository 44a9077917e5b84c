/*
 * Robolectric tests of the Service tab and the feedback form. The routing test goes from
 * MainActivity to login, help, after-sales, the problems web page and feedback; the form test
 * checks its rules before a post reaches Host.server(). Screens are chained by building each
 * activity from the intent the one before started, read with getNextStartedActivity. So each click
 * must come right before the read that consumes it.
 */
package com.ixtero.view;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.JsonObject;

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
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ServiceTest {

	/** The Service tab opens help (items not developed yet) and, once logged in, after-sales: common problems and feedback. */
	@Test
	public void afterSalesAndHelp() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.indicator_service).performClick();
		// Lets the tab switch finish before its views are clicked.
		Host.run(100);
		main.findViewById(R.id.sailed_service_txt).performClick();
		// Before login, the after-sales entry starts LoginActivity; after login, it starts
		// SailedServiceActivity.
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.help_txt).performClick();
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// processClick(null) stands for a tap on an item that is not developed, which raises the
		// no_develop toast.
		help.processClick(null);
		assertEquals(help.getString(R.string.no_develop), ShadowToast.getTextOfLatestToast());

		assertTrue(Host.login("13800000001", "123456"));
		main.findViewById(R.id.sailed_service_txt).performClick();
		Intent after = shadowOf(main).getNextStartedActivity();
		SailedServiceActivity service = Robolectric.buildActivity(SailedServiceActivity.class, after).setup().get();
		service.findViewById(R.id.problem_txt).performClick();
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(service).getNextStartedActivity()).setup().get();
		// Only the page URL's prefix up to r= is checked.
		String url = shadowOf((WebView) web.findViewById(R.id.progressWebView)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://app.vendor.example/wap-ques/ques.html?r="));
		service.findViewById(R.id.feedback_txt).performClick();
		assertEquals(Feedback.class.getName(), shadowOf(service).getNextStartedActivity().getComponent().getClassName());
	}

	/** A malformed contact is refused, an empty text keeps send off, a good one reaches the stand-in. */
	@Test
	public void feedbackReachesTheServer() {
		assertTrue(Host.login("13800000001", "123456"));
		Feedback screen = Robolectric.buildActivity(Feedback.class).setup().get();
		EditText contact = (EditText) screen.findViewById(R.id.contact_edit);
		EditText text = (EditText) screen.findViewById(R.id.feedback_edit);
		contact.setText("qq123");
		// The send button stays off while the feedback text is empty, even though the contact has
		// text.
		assertFalse(screen.findViewById(R.id.feedback_finish_btn).isEnabled());
		text.setText("空调遥控偶尔没反应");
		screen.findViewById(R.id.feedback_finish_btn).performClick();
		// The malformed contact is refused with toast_contact_illegal on send. The count is taken
		// afterwards, so get(before) below is the entry from the good send.
		assertEquals(screen.getString(R.string.toast_contact_illegal), ShadowToast.getTextOfLatestToast());
		int before = Host.server().feedback().size();

		contact.setText("123456789");
		screen.findViewById(R.id.feedback_finish_btn).performClick();
		// Code 1023 is the reply awaited before the toast and finish are checked.
		assertTrue(Host.waitForCode(1023, 10000));
		assertEquals(screen.getString(R.string.toast_feedback_sended), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		// The posted entry holds kind app, the contact and the logged-in username.
		JsonObject sent = Host.server().feedback().get(before).getAsJsonObject();
		assertEquals("app", sent.get("kind").getAsString());
		assertEquals("123456789", sent.get("contact").getAsString());
		assertEquals("13800000001", sent.get("username").getAsString());
	}
}
