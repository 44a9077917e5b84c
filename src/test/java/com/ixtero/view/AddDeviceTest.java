package com.ixtero.view;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.lib.message.UnbindMessage;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.MessageManager;
import com.garrevan.lib.util.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;

import standin.host.Host;
import standin.host.HostApp;
import standin.host.HostWifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static standin.host.HostWifi.ROUTER;
import static org.robolectric.Shadows.shadowOf;

/** Adding a device, against the stand-in server and device (stubs/server). */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class AddDeviceTest {
	/** The phone on the router (address 192.168.128.23, so smart config sends a byte 128), a device's hotspot in the scan. */
	@Before
	public void wifiOnRouter() {
		HostWifi.onRouter();
	}

	@After
	public void noOffer() {
		Host.server().device().offer(null);
	}

	private static boolean toast(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId).equals(ShadowToast.getTextOfLatestToast());
	}

	private static <T extends android.app.Activity> T open(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
	}

	/** Gives a device a test bound back to the factory pool, so that other tests see the seed's devices. */
	private static void unbind(String did) {
		UnbindMessage m = new UnbindMessage();
		m.setDid(did);
		MessageManager.instance().sendMsg(m);
		assertTrue(Host.waitForCode(3003, 10000));
	}

	/** Waits for the guide's pages, turns to the last one and taps its "next"; returns the screen it opens. */
	private static Intent next(AddGuideActivity g) {
		ViewPager pager = g.findViewById(R.id.viewpager);
		assertTrue(Host.waitFor(() -> pager.getAdapter().getCount() > 1, 10000));
		int last = pager.getAdapter().getCount() - 1;
		pager.setCurrentItem(last);
		View page = (View) pager.getAdapter().instantiateItem(pager, last);
		assertEquals(View.VISIBLE, page.findViewById(R.id.next_step_btn).getVisibility());
		page.findViewById(R.id.next_step_btn).performClick();
		return shadowOf(g).getNextStartedActivity();
	}

	/** Smart config and WiFi re-configuration from the guide's "next": the router password goes out in the broadcast and the device answers. */
	private static SmartBindStepTwo smartConfig(String user, String offer, int oper, String code, String model) {
		assertTrue(user == null || Host.login(user, "123456"));
		Host.server().device().offer(offer);
		Intent guide = new Intent().putExtra(CategoryListActivity.EXTRA_KEY_MODEL, model).putExtra("oper_type", oper)
				.putExtra("deviceCode", code);
		Intent next = next(open(AddGuideActivity.class, guide));
		assertEquals(SmartBindStepTwo.class.getName(), next.getComponent().getClassName());
		SmartBindStepTwo s = open(SmartBindStepTwo.class, next);
		assertEquals(ROUTER, ((TextView) s.findViewById(R.id.bind_wifi_name)).getText().toString());
		((EditText) s.findViewById(R.id.bind_wifi_password)).setText("12345678");
		s.findViewById(R.id.bind_step2_btn).performClick();
		return s;
	}

	/** The catalogue tree from the server; a category opens its level, a leaf the guide. */
	@Test
	public void categoryListDrillsDownToTheGuide() {
		CategoryListActivity top = open(CategoryListActivity.class, new Intent());
		ListView list = top.findViewById(R.id.category_list);
		assertTrue(Host.waitFor(() -> list.getAdapter() != null, 10000));
		assertEquals(5, list.getAdapter().getCount());
		list.performItemClick(null, 4, 4);
		CategoryListActivity gateways = open(CategoryListActivity.class, shadowOf(top).getNextStartedActivity());
		ListView models = gateways.findViewById(R.id.category_list);
		assertEquals(1, models.getAdapter().getCount());
		models.performItemClick(null, 0, 0);
		Intent guide = shadowOf(gateways).getNextStartedActivity();
		assertEquals(AddGuideActivity.class.getName(), guide.getComponent().getClassName());
		assertEquals("300GLZ030G01", guide.getStringExtra(CategoryListActivity.EXTRA_KEY_MODEL));
		assertEquals("智能网关", guide.getStringExtra(CategoryListActivity.EXTRA_KEY_MODEL_NAME));
	}

	/** The model's guide pages and pictures; "next" on the last page goes to smart config. */
	@Test
	public void guideShowsTheModelsPages() {
		Intent i = new Intent().putExtra(CategoryListActivity.EXTRA_KEY_MODEL, "300GLZ024M01")
				.putExtra(CategoryListActivity.EXTRA_KEY_MODEL_NAME, "微波炉");
		AddGuideActivity g = open(AddGuideActivity.class, i);
		ViewPager pager = g.findViewById(R.id.viewpager);
		assertTrue(Host.waitFor(() -> pager.getAdapter().getCount() == 3 && Host.seen(9016), 10000));
		View first = (View) pager.getAdapter().instantiateItem(pager, 0);
		assertTrue(((TextView) first.findViewById(R.id.desc_txt)).getText().toString().contains("微波炉"));
		Intent smart = next(g);
		assertEquals(SmartBindStepTwo.class.getName(), smart.getComponent().getClassName());
		assertEquals("bind", smart.getStringExtra("bindDevice"));
		assertEquals("noScan", smart.getStringExtra("deviceCode"));
	}

	/** Smart config from Home's "+": the broadcast reaches the device, which connects back; the app binds it and Home shows it. */
	@Test
	public void smartConfigBindsTheDevice() {
		assertTrue(Host.login("13800000003", "123456"));
		// frames at vsync times as the host's clock runs (a Home card's loading animation restarts itself at its end)
		ShadowChoreographer.setPaused(true);
		MainActivity main = open(MainActivity.class, new Intent());
		Host.run(100);
		ViewGroup cards = main.findViewById(R.id.list_layout);
		int before = cards.getChildCount();
		main.findViewById(R.id.btn_add).performClick();
		assertEquals(CategoryListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		SmartBindStepTwo s = smartConfig(null, "026A01000000000101", 1, null, "300GLZ026A01");
		assertTrue(Host.waitFor(() -> Host.seen(3014) && cards.getChildCount() == before + 1, 20000));
		assertEquals("026A01000000000101", Host.obj(3014));
		assertNotNull(DeviceManager.instance().getDevice("026A01000000000101"));
		assertEquals("12345678", Host.server().device().lastWifi().get("pwd").getAsString());
		assertEquals(ROUTER, Host.server().device().lastWifi().get("ssid").getAsString());
		assertTrue(s.isFinishing());
		unbind("026A01000000000101");
	}

	/** Re-configuring a bound device's WiFi ends without a bind. */
	@Test
	public void smartConfigUpdatesTheWifiOfABoundDevice() {
		SmartBindStepTwo s = smartConfig("13800000001", "026A01000000000001", 3, null, "300GLZ026A01");
		assertTrue(Host.waitForCode(3022, 20000));
		assertTrue(toast(R.string.tip_update_wifi_success));
		assertTrue(s.isFinishing());
		assertEquals(ROUTER, Host.server().deviceState("026A01000000000001").wifi.get("ssid").getAsString());
		assertFalse(Host.seen(3014));
	}

	/** A device the user has already bound is not bound again. */
	@Test
	public void smartConfigOfAnOwnDeviceSaysItIsBound() {
		SmartBindStepTwo s = smartConfig("13800000001", "024M01000000000001", 1, null, "300GLZ024M01");
		assertTrue(Host.waitForCode(3022, 20000));
		assertTrue(toast(R.string.tip_user_device_binded));
		assertTrue(s.isFinishing());
	}

	/** A scanned product code that does not fit the device's type stops before the bind. */
	@Test
	public void smartConfigRefusesAnotherType() {
		SmartBindStepTwo s = smartConfig("13800000003", "000000000000880101", 1, "300GLZ024M01", "300GLZ024M01");
		assertTrue(Host.waitForCode(3019, 20000));
		Host.run(100);
		assertTrue(toast(R.string.tip_device_type_not_matching));
		assertFalse(Host.seen(3014));
		assertTrue(s.findViewById(R.id.btn_fail_reason).isShown());
	}

	/** No device hears the broadcast: after 60 s the add fails (AddDeviceUtil instrumented: its clock is the host's). */
	@Test
	@Config(instrumentedPackages = "com.garrevan.lib.util.AddDeviceUtil")
	public void smartConfigTimesOut() throws Exception {
		try (DatagramSocket nobody = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			Constant.SMART_CONFIG_PORT = nobody.getLocalPort();
		}
		SmartBindStepTwo s = smartConfig("13800000003", null, 1, null, "300GLZ024M01");
		Host.run(500);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
		assertTrue(Host.waitForCode(3024, 10000));
		assertTrue(toast(R.string.tip_add_device_fail));
		assertTrue(s.findViewById(R.id.btn_fail_reason).isShown());
	}

	/** AP mode: the phone joins the device's hotspot, hands it the router WiFi, rejoins, logs in again and binds. */
	@Test
	@Config(shadows = HostWifi.class)
	public void apModeBindsTheDevice() {
		assertTrue(Host.login("13800000003", "123456"));
		Host.server().device().offer("029E01000000000101");
		Intent guide = new Intent().putExtra(CategoryListActivity.EXTRA_KEY_MODEL, "300GLZ029E01").putExtra("oper_type",
				CategoryListActivity.DEVICE_ADD_HAND);
		Intent next = next(open(AddGuideActivity.class, guide));
		assertEquals(APBindDeviceActivity.class.getName(), next.getComponent().getClassName());
		APBindDeviceActivity a = open(APBindDeviceActivity.class, next);
		assertEquals(ROUTER, ((TextView) a.findViewById(R.id.bind_wifi_name)).getText().toString());
		((EditText) a.findViewById(R.id.bind_wifi_pwd)).setText("12345678");
		a.findViewById(R.id.bind_step2_btn).performClick();
		assertTrue(Host.waitForCode(3014, 30000));
		assertEquals("029E01000000000101", Host.obj(3014));
		assertTrue(Host.codes().indexOf(3002) < Host.codes().lastIndexOf(1007));
		assertEquals("12345678", Host.server().device().lastWifi().get("pwd").getAsString());
		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		assertEquals("\"" + ROUTER + "\"", wm.getConnectionInfo().getSSID());
		assertTrue(a.isFinishing());
		unbind("029E01000000000101");
	}

	/** The reasons screen offers the manual add: the guide's AP pages for a known model, else AP mode. */
	@Test
	public void failReasonsOfferTheManualAdd() {
		Intent i = new Intent().putExtra("bindDevice", "bind").putExtra("deviceCode", "noScan").putExtra("device_model",
				"300GLZ024M01");
		AddFailReasonActivity f = open(AddFailReasonActivity.class, i);
		f.findViewById(R.id.hand_add_btn).performClick();
		Intent guide = shadowOf(f).getNextStartedActivity();
		assertEquals(AddGuideActivity.class.getName(), guide.getComponent().getClassName());
		assertEquals(CategoryListActivity.DEVICE_ADD_HAND, guide.getIntExtra("oper_type", 0));
		i.removeExtra("device_model");
		f = open(AddFailReasonActivity.class, i);
		f.findViewById(R.id.hand_add_btn).performClick();
		assertEquals(APBindDeviceActivity.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
	}
}
