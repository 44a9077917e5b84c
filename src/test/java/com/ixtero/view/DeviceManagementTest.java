package com.ixtero.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garrevan.lib.message.ModuleProgressMessage;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.MessageManager;
import com.garrevan.lib.service.UDPBroadCast;
import com.garrevan.lib.util.FileUtil;
import com.garrevan.lib.util.Global;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import standin.host.Host;
import standin.host.HostApp;
import standin.host.HostCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Device management: each flow from its start through the app's code against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class DeviceManagementTest {
	private static final String USER = "13800000001", PWD = "123456";
	private static final String MICROWAVE = "024M01000000000001", AIRCON = "026A01000000000001";
	private static final String FRIDGE = "025F01000000000001", OVEN = "029E01000000000001", GATEWAY = "000000000000880001";

	/** The device menu's rename (2035) sends modDev with at most 8 characters of the typed name. */
	@Test
	public void renameFromTheDeviceMenu() {
		assertTrue(Host.login(USER, PWD));
		open(DeviceActivity.class, new Intent().putExtra("deviceId", MICROWAVE));
		Global.instance().sendMsg(2035);
		Host.run(50);
		EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.edit);
		assertEquals("厨房微波炉", name.getText().toString());
		name.setText("我家的微波炉一二三");
		click(R.id.confirm);
		assertTrue(Host.waitForCode(2011, 10000));
		assertEquals("我家的微波炉一二", Host.server().deviceState(MICROWAVE).name);
		assertEquals("我家的微波炉一二", DeviceManager.instance().getDevice(MICROWAVE).getName());
	}

	/** A host with other users hands the device over before leaving; a sub-device is deleted through its gateway. */
	@Test
	public void deleteHandsTheHostOverAndDeletesASubDeviceThroughItsGateway() {
		assertTrue(Host.login(USER, PWD));
		ActivityController<DeviceActivity> aircon = delete(AIRCON); // 去转让
		ListView users = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview);
		shadowOf(users).performItemClick(0); // 小红
		Host.run(50);
		click(R.id.confirm);
		assertTrue(Host.waitForCode(3003, 10000));
		assertEquals(Collections.singletonMap("13800000002", 1), Host.server().deviceUsers(AIRCON));
		assertNull(DeviceManager.instance().getDevice(AIRCON));
		aircon.pause().stop().destroy();

		Host.clearCodes();
		onTheLan(GATEWAY);
		delete(FRIDGE);
		assertTrue(Host.waitForCode(3003, 10000));
		assertNull(Host.server().deviceState(FRIDGE).parent);
		assertNull(DeviceManager.instance().getDevice(FRIDGE));
	}

	/** A host's delete tapped before the page's user list came back frees no shared user's device. */
	@Test
	public void deleteBeforeTheUserListArrivedKeepsTheSharedUser() {
		assertTrue(Host.login(USER, PWD));
		Host.clearCodes();
		ActivityController<DeviceActivity> c = Robolectric.buildActivity(DeviceActivity.class, new Intent().putExtra("deviceId", AIRCON)).create();
		Global.instance().sendMsg(2036); // the menu's delete, tapped at once
		c.start().postCreate(null).resume().visible();
		Host.run(50);
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing() && d.findViewById(R.id.confirm) != null) {
			d.findViewById(R.id.confirm).performClick();
		}
		assertTrue(Host.waitForCode(2056, 10000));
		Host.run(500);
		assertEquals(Integer.valueOf(0), Host.server().deviceUsers(AIRCON).get("13800000002"));
		assertEquals(Integer.valueOf(1), Host.server().deviceUsers(AIRCON).get(USER));
	}

	/** Unbinding a gateway drops its sub-devices (the fridge) from the list too. */
	@Test
	public void unbindingAGatewayDropsItsSubDevices() {
		assertTrue(Host.login(USER, PWD));
		delete(GATEWAY);
		assertTrue(Host.waitForCode(3003, 10000));
		assertNull(DeviceManager.instance().getDevice(FRIDGE));
	}

	/** The share screen shows the QR code of the share code the stand-in hands out. */
	@Test
	public void shareShowsTheQrCodeOfTheShareCode() throws Exception {
		assertTrue(Host.login(USER, PWD));
		Activity share = open(ShareDeviceActivity.class, new Intent().putExtra("deviceId", MICROWAVE)).get();
		assertTrue(Host.waitForCode(2015, 10000));
		String sk = ((JSONObject) Host.obj(2015)).getString("sk");
		Bitmap code = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.code)).getDrawable()).getBitmap();
		int[] pixels = new int[code.getWidth() * code.getHeight()];
		code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)));
		assertEquals(sk, new QRCodeReader().decode(image, AboutShareTest.PURE).getText());
		assertEquals(32, sk.length());
	}

	/** The camera's frames: other text is refused, a share code binds the shared device, a product code opens the guide. */
	@Test
	@Config(shadows = HostCamera.class)
	public void scanRefusesOtherTextBindsAShareCodeAndOpensTheGuideForAProductCode() throws Exception {
		assertTrue(Host.login(USER, PWD));
		ActivityController<ScanCodeActivity> scan = scanner();
		showToCamera("hello");
		assertTrue(Host.waitFor(() -> "无法识别的二维码".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(scan.get().isFinishing());

		showToCamera(Host.server().share("13800000002", OVEN));
		assertTrue(Host.waitForCode(3014, 10000));
		assertEquals(Integer.valueOf(0), Host.server().deviceUsers(OVEN).get(USER));
		assertTrue(Host.waitFor(scan.get()::isFinishing, 5000));
		assertEquals("设备共享成功", ShadowToast.getTextOfLatestToast());
		scan.pause().stop().destroy();

		Intent add = new Intent().putExtra("oper_type", CategoryListActivity.DEVICE_ADD_HAND);
		ScanCodeActivity addScan = open(ScanCodeActivity.class, add).get();
		surfaceCreated(addScan);
		showToCamera("300GLZ024M01");
		assertTrue(Host.waitFor(addScan::isFinishing, 10000));
		Intent guide = shadowOf(addScan).getNextStartedActivity();
		assertEquals(AddGuideActivity.class.getName(), guide.getComponent().getClassName());
		assertEquals("300GLZ024M01", guide.getStringExtra(CategoryListActivity.EXTRA_KEY_MODEL));
		assertEquals(CategoryListActivity.DEVICE_ADD_HAND, guide.getIntExtra("oper_type", 0));
	}

	/** The host unbinds a user (HOST_UNBIND_CLIENT); with the device page gone, a bind notice (9036) reloads the list. */
	@Test
	public void hostUnbindsAUserAndTheListReloadsOnABindNotice() throws Exception {
		DeviceUsersActivity users = usersScreen();
		ListView list = users.findViewById(R.id.user_list);
		assertEquals(1, list.getAdapter().getCount());
		userMenu(list, R.id.cmd_unbind_user);
		click(R.id.confirm);
		assertTrue(Host.waitForCode(3003, 10000));
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(Collections.singletonMap(USER, 1), Host.server().deviceUsers(AIRCON));

		Host.clearCodes();
		Global.instance().sendMsg(9036, new JSONObject().put("type", "bind").put("did", AIRCON));
		assertTrue(Host.waitForCode(2056, 10000));
	}

	/** The host mark opens the host help; the host hands the host over (transfer), the header shows the new host. */
	@Test
	public void hostReadsTheHostHelpAndTransfersTheHost() {
		DeviceUsersActivity users = usersScreen();
		users.findViewById(R.id.host_flag).performClick();
		Intent help = shadowOf(users).getNextStartedActivity();
		Activity helpScreen = Robolectric.buildActivity(HostHelpActivity.class, help).setup().get();
		assertTrue(shows(helpScreen, helpScreen.getString(R.string.host_authority_desc)));

		userMenu(users.findViewById(R.id.user_list), R.id.cmd_transfer_host);
		click(R.id.confirm);
		assertTrue(Host.waitForCode(2058, 10000));
		assertEquals("小红", ((TextView) users.findViewById(R.id.host_name)).getText().toString());
		assertEquals(Integer.valueOf(1), Host.server().deviceUsers(AIRCON).get("13800000002"));
		assertEquals(Integer.valueOf(0), Host.server().deviceUsers(AIRCON).get(USER));
	}

	/** The about screen shows the intro image and the firmware version, marked when a newer one is offered. */
	@Test
	public void aboutShowsTheIntroImageAndTheFirmwareVersion() {
		assertTrue(Host.login(USER, PWD));
		Activity about = open(DeviceAboutActivity.class, new Intent().putExtra("deviceId", MICROWAVE)).get();
		assertTrue(Host.waitFor(() -> ((ImageView) about.findViewById(R.id.lable_img)).getDrawable() != null, 10000));
		assertTrue(Host.waitForCode(9024, 10000));
		assertEquals("固件版本：1.0", ((TextView) about.findViewById(R.id.version_txt)).getText().toString());
		assertEquals(View.VISIBLE, about.findViewById(R.id.version_img).getVisibility());
		about.findViewById(R.id.version_layout).performClick();
		assertEquals(ModuleUpdateActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());

		Host.clearCodes();
		Activity upToDate = open(DeviceAboutActivity.class, new Intent().putExtra("deviceId", AIRCON)).get();
		assertTrue(Host.waitForCode(9024, 10000));
		assertEquals("固件版本：1.0", ((TextView) upToDate.findViewById(R.id.version_txt)).getText().toString());
		assertEquals(View.GONE, upToDate.findViewById(R.id.version_img).getVisibility());
	}

	/** A pushed offer's notification opens the upgrade; pushrom starts it and otaPost progress ends in success. */
	@Test
	public void pushedOfferUpgradesWithProgressUntilSuccess() {
		Host.server().setOtaStepMillis(50);
		assertTrue(Host.login(USER, PWD));
		onTheLan(MICROWAVE);
		assertTrue(Host.server().pushOffer(MICROWAVE));
		Notification offer = notification(RuntimeEnvironment.getApplication().getString(R.string.module_need_upgrade), 10000);
		assertNotNull(offer);
		Activity upgrade = open(ModuleUpdateActivity.class, shadowOf(offer.contentIntent).getSavedIntent()).get();
		assertEquals("1.1", ((TextView) upgrade.findViewById(R.id.version_txt)).getText().toString());
		upgrade.findViewById(R.id.update_btn).performClick();
		click(R.id.confirm);
		assertTrue(Host.waitFor(() -> Host.seen(9019) && ((ModuleProgressMessage) Host.obj(9019)).getStatus() == 7, 15000));
		assertEquals(View.GONE, upgrade.findViewById(R.id.update_progress).getVisibility());
		assertEquals(upgrade.getString(R.string.module_not_need_upgrade),
				((TextView) upgrade.findViewById(R.id.lable_txt)).getText().toString());
		assertEquals("1.1", Host.server().deviceState(MICROWAVE).version);
	}

	/** The upgrade check's offer (GetOta, handleCheck) opens the prompt (ModuleView); the upgrade fails (otaPost 8) when the device drops off. */
	@Test
	public void upgradeFromThePromptFailsWhenTheDeviceDropsOff() {
		Host.server().setOtaStepMillis(200);
		assertTrue(Host.login(USER, PWD));
		MessageManager.instance().queryAllModule(); // the upgrade check HomeFragment sends
		assertTrue(Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000));
		Intent prompt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ModuleView.class.getName(), prompt.getComponent().getClassName());
		Activity view = open(ModuleView.class, prompt).get();
		assertTrue(shows(view, "厨房微波炉\n最新版本:1.1"));
		view.findViewById(R.id.confirm).performClick();
		Activity upgrade = open(ModuleUpdateActivity.class, shadowOf(view).getNextStartedActivity()).get();
		upgrade.findViewById(R.id.update_btn).performClick();
		click(R.id.confirm);
		assertTrue(Host.waitFor(() -> Host.seen(9019) && ((ModuleProgressMessage) Host.obj(9019)).getStatus() >= 5, 15000));
		Host.server().setDeviceOnline(MICROWAVE, false);
		assertTrue(Host.waitFor(() -> ((ModuleProgressMessage) Host.obj(9019)).getStatus() == 8, 5000));
		Host.run(50);
		assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), upgrade.getString(R.string.module_upgrade_fail)));
		click(R.id.confirm);
		assertTrue(upgrade.isFinishing());
		assertEquals("1.0", Host.server().deviceState(MICROWAVE).version);
	}

	/** A fault push matched against the package's faults.json: only the faults marked push become a message and a notification. */
	@Test
	public void faultPushBecomesAMessageAndANotification() {
		assertTrue(Host.login(USER, PWD));
		String folder = DeviceManager.instance().getDevice(MICROWAVE).getFolderName();
		assertTrue(Host.waitFor(() -> FileUtil.sdcardFileExist(folder, "faults.json"), 20000));
		onTheLan(MICROWAVE);
		Host.server().pushFault(MICROWAVE, "1,2");
		assertTrue(Host.waitForCode(9029, 10000));
		Notification fault = notification("厨房微波炉", 5000);
		assertNotNull(fault);
		assertEquals("E1 加热故障", shadowOf(fault).getContentText().toString());
		assertNull(notificationWithText("E2 门开关异常"));
	}

	/** A "model-did-pin" code binds the device directly, with the bind text (not the share text). */
	@Test
	@Config(shadows = HostCamera.class)
	public void scanOfADirectAddCodeBindsTheDevice() throws Exception {
		assertTrue(Host.login(USER, PWD));
		scanner();
		showToCamera("300GLZ024M01-024M01000000000101-4075263cc9eb623e42a3e9655ac4153a");
		assertTrue(Host.waitForCode(3014, 10000));
		assertEquals(Collections.singletonMap(USER, 1), Host.server().deviceUsers("024M01000000000101"));
		assertTrue(Host.waitFor(() -> "设备绑定成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	// ---------------------------------------------------------------- the host's part

	/** The scan screen, with its preview surface created (as the window system does once it shows). */
	private static ActivityController<ScanCodeActivity> scanner() {
		ActivityController<ScanCodeActivity> scan = open(ScanCodeActivity.class, new Intent());
		surfaceCreated(scan.get());
		return scan;
	}

	private static void surfaceCreated(Activity scan) {
		HostCamera.surfaces(scan.getWindow().getDecorView(), true);
	}

	/** The camera's next preview frame shows a QR code of text. */
	private static void showToCamera(String text) throws Exception {
		Host.run(20);
		assertTrue(HostCamera.show(text));
	}

	/** The app's LAN discovery finds the device: its requests go over the LAN link from then on. */
	private static void onTheLan(String did) {
		new UDPBroadCast().run();
		assertTrue(Host.waitFor(() -> DeviceManager.instance().getDevice(did).isLanOnline(), 5000));
	}

	// ---------------------------------------------------------------- screens

	/** The device page's delete (2036, once its host check 2056 came back), confirmed. */
	private static ActivityController<DeviceActivity> delete(String did) {
		ActivityController<DeviceActivity> page = open(DeviceActivity.class, new Intent().putExtra("deviceId", did));
		assertTrue(Host.waitForCode(2056, 10000));
		Global.instance().sendMsg(2036);
		Host.run(50);
		click(R.id.confirm);
		return page;
	}

	private static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		Host.run(50);
		return c;
	}

	/** Logged in, the air conditioner's page (with its users) opens the users screen (2055), then the page goes away. */
	private static DeviceUsersActivity usersScreen() {
		assertTrue(Host.login(USER, PWD));
		ActivityController<DeviceActivity> page = open(DeviceActivity.class, new Intent().putExtra("deviceId", AIRCON));
		assertTrue(Host.waitForCode(2056, 10000));
		Global.instance().sendMsg(2055);
		Host.run(50);
		Intent intent = shadowOf(page.get()).getNextStartedActivity();
		page.pause().stop().destroy();
		return open(DeviceUsersActivity.class, intent).get();
	}

	/** Taps the user's menu button in the first row and picks an item of the menu. */
	private static void userMenu(ListView list, int item) {
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.oper_flag).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
		Host.run(50);
	}

	/** Taps a view of the dialog shown last. */
	private static void click(int id) {
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(id).performClick();
		Host.run(50);
	}

	private static boolean shows(Activity a, String text) {
		return shows(a.getWindow().getDecorView(), text);
	}

	private static boolean shows(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The notification with this title, waiting for it up to timeoutMs. */
	private static Notification notification(String title, long timeoutMs) {
		Notification[] found = new Notification[1];
		Host.waitFor(() -> (found[0] = find(title, null)) != null, timeoutMs);
		return found[0];
	}

	private static Notification notificationWithText(String text) {
		return find(null, text);
	}

	private static Notification find(String title, String text) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if ((title == null || title.equals(String.valueOf(shadowOf(n).getContentTitle())))
					&& (text == null || text.equals(String.valueOf(shadowOf(n).getContentText())))) {
				return n;
			}
		}
		return null;
	}
}
