package com.ixtero.view;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrevan.lib.domain.Device;
import com.garrevan.lib.service.ConfigManager;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.DeviceTypeManager;
import com.garrevan.lib.service.I18nManager;
import com.garrevan.lib.service.ViewManager;
import com.garrevan.lib.service.MessageManager;
import com.garrevan.lib.util.Constant;
import com.garrevan.lib.util.HttpUtil;
import com.garrevan.lib.util.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import standin.host.Host;
import standin.host.HostApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class DeviceCardsTest {
	static final String MICROWAVE = "024M01000000000001";

	/** Home after a saved login (ViewManager.init is the splash screen's part); waits for the microwave's card. */
	static MainActivity home() {
		assertTrue(Host.login("13800000001", "123456"));
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewManager.init(home);
		Device mw = DeviceManager.instance().getDevice(MICROWAVE);
		assertTrue(Host.waitFor(() -> mw.getPreviewContainer() != null && card(home, mw) != null, 30000));
		return home;
	}

	/** The card of the device (found by its title), null while there is none. */
	static View card(MainActivity home, Device device) {
		ViewGroup list = (ViewGroup) home.findViewById(R.id.list_layout);
		for (int i = 0; i < list.getChildCount(); i++) {
			View card = list.getChildAt(i);
			if (device.getName().equals(((TextView) card.findViewById(R.id.title_txt)).getText().toString())) {
				return card;
			}
		}
		return null;
	}

	static String text(Device device, boolean main, String view) {
		return ((TextView) (main ? device.getMainContainer() : device.getPreviewContainer()).getView(view).getView()).getText().toString();
	}

	/** One card per device; its package is downloaded, matches the server's md5, unpacked and loaded, then the card shows the preview; a long press opens only its menu. */
	@Test
	public void cardsShowLoadedPreviews() throws Exception {
		MainActivity home = home();
		assertEquals(DeviceManager.instance().getDeviceList().size(), ((ViewGroup) home.findViewById(R.id.list_layout)).getChildCount());
		Device mw = DeviceManager.instance().getDevice(MICROWAVE);
		File zip = new File(Constant.SOFT_PATH, mw.getZipFileName());
		String md5 = new JSONObject(HttpUtil.get(DeviceTypeManager.instance().get(mw.getType()).getLatestVersionUrl())).getString("md5");
		assertEquals(md5, Util.md5(zip));
		assertTrue(new File(Constant.SOFT_PATH, mw.getFolderName() + "/main.xml").exists());
		assertTrue(DeviceTypeManager.instance().isLoadFinished(mw));
		assertEquals("logo.png", ConfigManager.getConfig(mw.getType()).getLogo());
		assertEquals("电源", I18nManager.getString(mw.getId(), "@power"));
		ViewGroup preview = (ViewGroup) card(home, mw).findViewById(R.id.preview_layout);
		assertEquals(mw.getPreviewContainer().getRootView().getView(), preview.getChildAt(0));
		assertEquals(mw.getPreviewContainer().getRootView().getH(), card(home, mw).getLayoutParams().height);

		long t = SystemClock.uptimeMillis(); // a long press opens the card's menu, not the device page too
		preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Host.run(ViewConfiguration.getLongPressTimeout() + 200);
		preview.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		Host.run(100);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	/** The status fills the preview; offline, online and value pushes change the card; the LAN link carries control. */
	@Test
	public void statusAndPushesReachTheCard() {
		MainActivity home = home();
		Device mw = DeviceManager.instance().getDevice(MICROWAVE);
		assertTrue(Host.waitFor(() -> text(mw, false, "remain").equals("剩余 00:59"), 10000));
		Host.server().setDeviceValue(MICROWAVE, "6", "30", false);
		assertTrue(Host.waitFor(() -> text(mw, false, "remain").equals("剩余 00:30"), 10000));

		View offline = card(home, mw).findViewById(R.id.device_status);
		Host.server().setDeviceOnline(MICROWAVE, false);
		assertTrue(Host.waitFor(() -> offline.getVisibility() == View.VISIBLE, 10000));
		Host.server().setDeviceOnline(MICROWAVE, true);
		assertTrue(Host.waitFor(() -> offline.getVisibility() == View.GONE, 10000));

		// the discovery finds the stand-in device: the card's ring shows the LAN; with the server link down a control goes over the LAN link
		assertTrue(Host.waitFor(mw::isLanOnline, 30000));
		assertTrue(Host.waitFor(() -> shadowOf(card(home, mw).findViewById(R.id.title_img_layout).getBackground())
				.getCreatedFromResId() == R.drawable.lan_circle, 10000));
		Host.server().dropConnections();
		assertTrue(Host.waitFor(() -> !MessageManager.instance().isConnected(), 10000));
		mw.getPreviewContainer().getView("power").getView().performClick();
		assertTrue(Host.waitFor(() -> "0".equals(Host.server().value(MICROWAVE, "1")) && text(mw, false, "power").equals("关"), 10000));
	}
}
