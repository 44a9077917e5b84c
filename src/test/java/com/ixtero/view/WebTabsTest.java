package com.ixtero.view;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.garrevan.lib.util.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import standin.host.Host;
import standin.host.HostApp;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class WebTabsTest {

	/** The Community tab loads its page; a link inside shows back, back goes back, a second tab tap reloads the root. */
	@Test
	public void communityTabBrowsesAndReturnsToRoot() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.indicator_community).performClick();
		Host.run(100);
		WebView web = (WebView) main.findViewById(R.id.community_web);
		ShadowWebView page = shadowOf(web);
		String root = main.getString(R.string.url_community);
		assertEquals(root, page.getLastLoadedUrl());

		// the page: the root has loaded, a link is tapped and its page loads
		page.performSuccessfulPageLoadClientCallbacks();
		page.pushEntryToHistory(root);
		String link = root + "/topic/1";
		page.getWebViewClient().shouldOverrideUrlLoading(web, link);
		page.pushEntryToHistory(link);
		Host.run(50);
		assertEquals(link, page.getLastLoadedUrl());
		View back = ((View) web.getParent()).findViewById(R.id.back_img);
		assertEquals(View.VISIBLE, back.getVisibility());

		back.performClick();
		assertEquals(1, page.getGoBackInvocations());

		main.findViewById(R.id.indicator_community).performClick();
		Host.run(100);
		assertEquals(root, page.getLastLoadedUrl());
		assertTrue(page.wasClearHistoryCalled());
		assertEquals(View.GONE, back.getVisibility());
	}

	/** The Mall page's toAppLogin opens Login; the login's mall session (9035) reloads the mall with its id, a log-out (1001) without. */
	@Test
	public void mallLoginBridgeAndSession() throws Exception {
		ActivityController<MainActivity> shell = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = shell.get();
		main.findViewById(R.id.indicator_mall).performClick();
		Host.run(100);
		WebView web = (WebView) main.findViewById(R.id.mall_web);
		String mall = main.getString(R.string.url_mall);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(mall + "?sess_id="));

		// the page calls the bridge
		Object bridge = shadowOf(web).getJavascriptInterface("myInterfaceName");
		Method toAppLogin = bridge.getClass().getMethod("toAppLogin");
		toAppLogin.setAccessible(true);
		toAppLogin.invoke(bridge);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		assertTrue(Host.login("13800000001", "123456"));
		assertTrue(Host.waitForCode(9035, 10000));
		Host.run(100);
		String session = Global.instance().getSessionId();
		assertFalse(TextUtils.isEmpty(session));
		assertEquals(mall + "?sess_id=" + session, shadowOf(web).getLastLoadedUrl());

		Global.instance().sendMsg(1001);
		Host.run(100);
		assertEquals(mall, shadowOf(web).getLastLoadedUrl());

		// a destroyed page no longer takes the broadcasts: a reconnect (9013) reloads nothing
		shell.pause().stop().destroy();
		Global.instance().sendMsg(9013);
		Host.run(100);
		assertEquals(mall, shadowOf(web).getLastLoadedUrl());
	}
}
