/*
 * Checks the demo devices without logging in. Main's button opens VirtualActivity with four
 * preview cards. A card opens DeviceActivity by its virtual device id, and controls there change
 * the device's containers locally. text() reads a named view's text from an XmlContainer.
 */
package com.ixtero.view;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrevan.lib.domain.Device;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.ViewManager;
import com.garrevan.lib.service.XmlContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.host.Host;
import standin.host.HostApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class VirtualDevicesTest {

	/** The four demo models show their previews from assets; a page applies controls locally and refuses menu items. */
	@Test
	public void demoDevicesFromAssets() {
		// Sends Robolectric's log output to stdout so the app's logs appear in the test output.
		org.robolectric.shadows.ShadowLog.stream = System.out;
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewManager.init(home);
		// The intent this button starts is taken from the shadow and used to build
		// VirtualActivity.
		home.findViewById(R.id.btn_virtual_use_now).performClick();
		VirtualActivity virtual = Robolectric.buildActivity(VirtualActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		ViewGroup cards = (ViewGroup) virtual.findViewById(R.id.visual_layout);
		assertEquals(4, cards.getChildCount());
		Device aircon = DeviceManager.instance().getVirtualDevice("_virtual_GLZ_026_A01");
		assertEquals("28", text(aircon.getPreviewContainer(), "setTemp"));

		// Card 1 is expected to be the air conditioner, which the deviceId extra below confirms.
		cards.getChildAt(1).findViewById(R.id.preview_layout).performClick();
		Intent open = shadowOf(virtual).getNextStartedActivity();
		assertEquals("_virtual_GLZ_026_A01", open.getStringExtra("deviceId"));
		DeviceActivity page = Robolectric.buildActivity(DeviceActivity.class, open).setup().get();
		Host.run(200);
		XmlContainer main = aircon.getMainContainer();
		assertEquals("28", text(main, "setTempText"));
		// One tap on up raises the set temperature from 28 to 29, in both the page's container and
		// the preview's.
		main.getView("up").getView().performClick();
		Host.run(100);
		assertEquals("29", text(main, "setTempText"));
		assertEquals("29", text(aircon.getPreviewContainer(), "setTemp"));

		main.getView("menu").getView().performClick();
		Host.run(100);
		android.widget.ListView menu = (android.widget.ListView) main.getView("menuDrop").getView();
		assertEquals(6, menu.getAdapter().getCount());
		// Row 2 of the six-item menu is refused with a toast on a virtual device.
		menu.performItemClick(null, 2, 2);
		assertEquals(page.getString(R.string.virtual_device_no_opera), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Checks that the view exists first, with its name as the message, so a missing view fails by
	 * name rather than with a NullPointerException.
	 */
	private static String text(XmlContainer c, String name) {
		assertNotNull(name, c.getView(name));
		return ((TextView) c.getView(name).getView()).getText().toString();
	}
}
