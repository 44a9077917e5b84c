/*
 * Opens device pages from their Home cards and checks that a device's XML-built views both drive
 * and show the Host server's values for that device. open builds Home once through
 * DeviceCardsTest, waits for the device's card and preview, taps the card and builds
 * DeviceActivity from the intent it started. view then finds named widgets in the device's main
 * container, so it only works once a page has built that container. Tests change server values
 * through Host.server() and poll with Host.waitFor, because pushes arrive asynchronously. The
 * fridge test also reads the phone's database through DBUtil.
 */
package com.ixtero.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.lib.action.DatabaseOperAction;
import com.garrevan.lib.data.DBUtil;
import com.garrevan.lib.domain.Device;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.widget.HelpView;
import com.garrevan.lib.widget.HistoryView;
import com.garrevan.lib.widget.PageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

import standin.host.Host;
import standin.host.HostApp;

import static com.ixtero.view.DeviceCardsTest.MICROWAVE;
import static com.ixtero.view.DeviceCardsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class DeviceActivityTest {
	/**
	 * JUnit makes a new instance for each test, so Home is built at most once per test and reused
	 * by later open calls. gatewayDataWidgets sets it itself so that open reuses that Home.
	 */
	private MainActivity home;

	/** Taps the device's card on Home and opens the page it starts. */
	private DeviceActivity open(String did) {
		if (home == null) {
			home = DeviceCardsTest.home();
		}
		Device device = DeviceManager.instance().getDevice(did);
		// The card and the device's preview container load asynchronously, and the 30 s wait
		// covers both. Tapping before then would find no card.
		assertTrue(Host.waitFor(() -> DeviceCardsTest.card(home, device) != null && device.getPreviewContainer() != null, 30000));
		DeviceCardsTest.card(home, device).findViewById(R.id.preview_layout).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		// The card hands the device id to the page under "deviceId".
		assertEquals(did, intent.getStringExtra("deviceId"));
		DeviceActivity page = Robolectric.buildActivity(DeviceActivity.class, intent).setup().get();
		// Lets the page build the main container and replay the device's status before callers
		// read views.
		Host.run(300);
		return page;
	}

	private static View view(String did, String name) {
		// Names are those in the device's page XML. The returned view is the one the page shows,
		// because the activity hosts the container's own root view.
		return DeviceManager.instance().getDevice(did).getMainContainer().getView(name).getView();
	}

	/** A card opens the page: the main XML is shown, the status replayed, init run, the host known. */
	@Test
	public void cardOpensDevicePage() {
		DeviceActivity page = open(MICROWAVE);
		Device mw = DeviceManager.instance().getDevice(MICROWAVE);
		// The container's root view is the frame's first child itself, not a copy.
		assertEquals(mw.getMainContainer().getRootView().getView(), ((ViewGroup) page.findViewById(R.id.container_frame_layout)).getChildAt(0));
		assertEquals(mw.getName(), text(mw, true, "devName"));
		assertTrue(Host.waitFor(() -> text(mw, true, "power").equals("开") && text(mw, true, "state").equals("待机"), 10000));
		assertTrue(Host.waitFor(mw::isHost, 10000));
		assertEquals(View.GONE, page.findViewById(R.id.offline_status_layout).getVisibility());
	}

	/** Controls reach the stand-in device and its pushed values show; a started run animates and counts; an open door locks; offline refuses. */
	@Test
	public void controlsReachTheDevice() {
		DeviceActivity page = open(MICROWAVE);
		Device mw = DeviceManager.instance().getDevice(MICROWAVE);
		assertTrue(Host.waitFor(() -> text(mw, true, "power").equals("开"), 10000));
		view(MICROWAVE, "power").performClick();
		// Power toggles from 开 to 关, and the server's value for key "1" becomes "0".
		assertTrue(Host.waitFor(() -> "0".equals(Host.server().value(MICROWAVE, "1")) && text(mw, true, "power").equals("关"), 10000));

		View fire = view(MICROWAVE, "fire");
		long t = SystemClock.uptimeMillis();
		// A down and up at the right edge (x equal to the view's width, y 1) instead of
		// performClick, so the control sees a touch position. Afterwards the server's key "12"
		// reads "10".
		fire.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fire.getWidth(), 1, 0));
		fire.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, fire.getWidth(), 1, 0));
		assertTrue(Host.waitFor(() -> "10".equals(Host.server().value(MICROWAVE, "12")), 10000));

		view(MICROWAVE, "start").performClick();
		Host.run(100);
		// The confirm button is not inside the page's container. It is found from the root of the
		// window that holds confirmStart.
		TextView confirm = (TextView) ((View) view(MICROWAVE, "confirmStart").getParent()).getRootView().findViewById(R.id.confirm);
		confirm.performClick();
		// The run counts once elapsed has left "0".
		assertTrue(Host.waitFor(() -> "1".equals(Host.server().value(MICROWAVE, "2")) && !"0".equals(text(mw, true, "elapsed")), 10000));
		assertTrue(view(MICROWAVE, "heating").getBackground() instanceof AnimationDrawable);

		// The cover shows, power is disabled and the menu stays usable.
		Host.server().setDeviceValue(MICROWAVE, "3", "0", false);
		assertTrue(Host.waitFor(() -> page.findViewById(R.id.cover).getVisibility() == View.VISIBLE, 10000));
		assertFalse(view(MICROWAVE, "power").isEnabled());
		assertTrue(view(MICROWAVE, "menu").isEnabled());

		// Once offline, menu entry 10 is refused with a toast. The server's key "2" stays at "1",
		// so nothing reached the device.
		Host.server().setDeviceOnline(MICROWAVE, false);
		assertTrue(Host.waitFor(() -> page.findViewById(R.id.offline_status_layout).getVisibility() == View.VISIBLE, 10000));
		view(MICROWAVE, "menu").performClick();
		Host.run(100);
		((ListView) view(MICROWAVE, "menuDrop")).performItemClick(null, 10, 10);
		assertEquals(page.getString(R.string.device_offline_send_error), ShadowToast.getTextOfLatestToast());
		assertEquals("1", Host.server().value(MICROWAVE, "2"));
	}

	/** Each menu entry reaches its screen or bus code; help and history show the device's help file and kept alarms, messages opens its message list. */
	@Test
	public void menuEntriesReachTheirScreens() {
		DeviceActivity page = open(MICROWAVE);
		Device mw = DeviceManager.instance().getDevice(MICROWAVE);
		assertTrue(Host.waitFor(mw::isHost, 10000));
		// Waits until the pushed value has been stored as a message, so history has a row. Key "2"
		// is then set to "1" so that entry 10 can be seen to set it back to "0".
		Host.server().setDeviceValue(MICROWAVE, "9", "1", true);
		assertTrue(Host.waitFor(() -> !DBUtil.getInstance().getAllMsg(MICROWAVE).isEmpty(), 10000));
		Host.server().setDeviceValue(MICROWAVE, "2", "1", false);

		view(MICROWAVE, "menu").performClick();
		Host.run(100);
		ListView menu = (ListView) view(MICROWAVE, "menuDrop");
		assertEquals(12, menu.getAdapter().getCount());
		// The codes are those of menu positions 0 to 7 in order. Each click must raise its code on
		// the Host within 5 s.
		int[] codes = { 2032, 2034, 2035, 2036, 2037, 2055, 2038, 2039 };
		for (int i = 0; i < codes.length; i++) {
			if (codes[i] == 2034) {
				continue; // shareFriend: DeviceActivity.setShareContent needs the product catalogue (AboutShareTest covers it)
			}
			menu.performItemClick(null, i, i);
			assertTrue(String.valueOf(codes[i]), Host.waitForCode(codes[i], 5000));
		}
		// Drains the queue of started screens so that the next read returns the intent of entry 8,
		// not that of an earlier entry.
		while (shadowOf(page).getNextStartedActivity() != null) {
			// the screens of the entries above
		}
		menu.performItemClick(null, 8, 8);
		HelpView help = Robolectric.buildActivity(HelpView.class, shadowOf(page).getNextStartedActivity()).setup().get();
		assertTrue(shadowOf((android.webkit.WebView) help.findViewById(R.id.help_content)).getLastLoadedUrl()
				.endsWith("/GLZ_024_M01/help/help.html"));
		menu.performItemClick(null, 9, 9);
		HistoryView history = Robolectric.buildActivity(HistoryView.class, shadowOf(page).getNextStartedActivity()).setup().get();
		ListView kept = (ListView) history.findViewById(R.id.history_content);
		// Asking the adapter for row 0 builds it without a layout pass.
		View row = kept.getAdapter().getView(0, null, kept);
		assertEquals("微波炉温度过高", ((TextView) row.findViewById(R.id.hostory_item_title)).getText().toString());
		menu.performItemClick(null, 10, 10);
		assertTrue(Host.waitFor(() -> "0".equals(Host.server().value(MICROWAVE, "2")), 10000));
		menu.performItemClick(null, 11, 11); // the device's messages (2033)
		assertTrue(Host.waitForCode(2033, 5000));
		Intent messages = shadowOf(page).getNextStartedActivity();
		assertEquals(MsgListActivity.class.getName(), messages.getComponent().getClassName());
		assertEquals(MICROWAVE, messages.getStringExtra("deviceId"));
	}

	/** The gateway page's list and chart come from the server's history, a request reports back, the web view shows the help file. */
	@Test
	public void gatewayDataWidgets() {
		// Arming from the Home card's preview first leaves one history entry for the page to load.
		String gw = "000000000000880001";
		home = DeviceCardsTest.home();
		Device gateway = DeviceManager.instance().getDevice(gw);
		assertTrue(Host.waitFor(() -> gateway.getPreviewContainer() != null, 30000));
		gateway.getPreviewContainer().getView("arm").getView().performClick();
		assertTrue(Host.waitFor(() -> "1".equals(Host.server().value(gw, "2")), 10000));

		open(gw);
		ListView history = (ListView) view(gw, "history");
		assertTrue(Host.waitFor(() -> history.getAdapter().getCount() == 1, 10000));
		View row = history.getAdapter().getView(0, null, history);
		// The row's text sits in the first child of its first child.
		assertTrue(row.toString(), ((TextView) ((ViewGroup) ((ViewGroup) row).getChildAt(0)).getChildAt(0)).getText().toString().equals("已布防"));
		assertTrue(Host.waitFor(() -> text(gateway, true, "chartTip").equals("布防记录"), 10000));
		View chart = ((ViewGroup) view(gw, "armChart")).getChildAt(0);
		// the stand-in chart draws one bar (a rect in the series colour) per value of the history
		Canvas canvas = new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888));
		chart.draw(canvas);
		int bars = 0;
		// Only rects drawn with that paint colour are counted, which leaves out background rects.
		// One history value gives one bar.
		for (int i = 0; i < shadowOf(canvas).getRectPaintHistoryCount(); i++) {
			bars += shadowOf(canvas).getDrawnRect(i).paint.getColor() == 0xFF1E88E5 ? 1 : 0;
		}
		assertEquals(1, bars);

		view(gw, "refresh").performClick();
		assertTrue(Host.waitFor(() -> text(gateway, true, "syncTip").equals("记录已同步"), 10000));
		assertTrue(shadowOf((android.webkit.WebView) view(gw, "help")).getLastLoadedUrl().endsWith("/GLZ_030_G01/help/help.html"));
	}

	/** The fridge's page keeps food records in the phone: added in the page, listed (each row its record) when it opens again, the row shown deleted by a long press. */
	@Test
	public void fridgePageKeepsLocalRecords() {
		// The fridge's food records live only in the phone's database under type "food".
		String fridge = "025F01000000000001";
		DeviceActivity page = open(fridge);
		Device device = DeviceManager.instance().getDevice(fridge);
		// openFood returns the controller so the first food page can be taken through to destroy.
		ActivityController<PageView> food = openFood(page, fridge);
		view(fridge, "milk").performClick();
		view(fridge, "egg").performClick();
		assertTrue(Host.waitFor(() -> text(device, true, "foodTip").equals("已添加") && foods().contains("\"size\":2"), 10000));
		device.getMainContainer().getView("foodBack").getView().performClick();
		assertTrue(food.get().isFinishing());
		// After the back tap finishes the page, its lifecycle is ended so that the second openFood
		// builds a fresh PageView.
		food.pause().stop().destroy();

		openFood(page, fridge);
		ListView foods = (ListView) view(fridge, "foods");
		// Both counts are needed because row reads laid-out children, not adapter items.
		assertTrue(Host.waitFor(() -> foods.getAdapter().getCount() == 2 && foods.getChildCount() == 2, 10000));
		// the two adds save on threads of their own: either may come first
		String first = row(foods, 0), second = row(foods, 1);
		assertEquals(new HashSet<>(Arrays.asList("牛奶", "鸡蛋")), new HashSet<>(Arrays.asList(first, second)));
		// The long-press listener is called directly with the first laid-out row and position 0.
		foods.getOnItemLongClickListener().onItemLongClick(foods, foods.getChildAt(0), 0, 0);
		assertTrue(Host.waitFor(() -> text(device, true, "foodTip").equals("已删除") && !foods().contains(first) && foods().contains(second), 10000));

		// a value with an apostrophe (a food name in another language) is stored as it is
		DatabaseOperAction add = new DatabaseOperAction();
		add.setAttribute("method", "add");
		add.setAttribute("params", "DATA_TYPE,DATA1");
		add.setAttribute("values", "food,Tom's milk");
		add.perform(device.getMainContainer(), page);
		assertTrue(Host.waitFor(() -> foods().contains("Tom's milk"), 10000));
	}

	/**
	 * Reads the first text of row i. It expects the row's first child to be a group whose first
	 * child is a TextView.
	 */
	private static String row(ListView list, int i) {
		return ((TextView) ((ViewGroup) ((ViewGroup) list.getChildAt(i)).getChildAt(0)).getChildAt(0)).getText().toString();
	}

	private static String foods() {
		// The stored food records come back as one string, which the tests check by substring (for
		// example "size":2).
		return DBUtil.getInstance().queryCommonData("food", null, null);
	}

	/**
	 * Taps the page's "food" view and runs the host 100 ms. It checks the started intent names
	 * "foodPage", then builds a PageView from that intent.
	 */
	private static ActivityController<PageView> openFood(DeviceActivity page, String fridge) {
		view(fridge, "food").performClick();
		Host.run(100);
		Intent intent = shadowOf(page).getNextStartedActivity();
		assertEquals("foodPage", intent.getStringExtra("pageName"));
		return Robolectric.buildActivity(PageView.class, intent).setup();
	}

}
