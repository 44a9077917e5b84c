/*
 * Robolectric tests of message handling. Each test logs in through Host, which leaves two stored
 * rows, then feeds messages in through Host.server() pushes, direct Global.sendMsg calls or rows
 * added with DBUtil. The tests then check the stored Msg rows, broadcasts, notifications, dialogs,
 * and the list, detail and settings screens. Most asserts read the database through rows() and
 * row() rather than the UI. Every asynchronous step is awaited with Host.waitFor or waitForCode
 * before its asserts.
 */
package com.ixtero.view;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.data.DBUtil;
import com.garrevan.lib.domain.Msg;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.util.Global;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.host.Host;
import standin.host.HostApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Messages: pushed messages, notifications, the lists, the detail and the subscription. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class MessagesTest {
	/**
	 * The device id used for the fault push, the firmware offer and the transfer notice.
	 */
	private static final String USER = "13800000001", PWD = "123456", MICROWAVE = "024M01000000000001";
	private final Application app = RuntimeEnvironment.getApplication();

	/** The offline batch after login and the pushes (official, fault) become MSG rows and broadcasts. */
	@Test
	public void pushedMessagesAreStoredAndBroadcast() {
		assertTrue(Host.login(USER, PWD));
		// The login batch arrives asynchronously. Waiting for exactly 2 rows means the later count
		// of 4 shows that each push was stored once.
		assertTrue(Host.waitFor(() -> rows().size() == 2, 10000));
		// row() matches title, content or description, so each lookup works whichever field holds
		// the text.
		Msg notice = row("客厅空调"), welcome = row("欢迎使用云窗");
		assertEquals("小红绑定了设备“客厅空调”", notice.getContent());
		assertEquals("2", notice.getType());
		assertEquals("1", welcome.getType());

		Host.server().pushOfficial("新功能", "<p>新功能上线</p>", 1, null);
		Host.server().pushFault(MICROWAVE, "1,2");
		assertTrue(Host.waitFor(() -> rows().size() == 4, 10000));
		Msg fault = row("E1 加热故障"), official = row("新功能");
		assertEquals("100", fault.getLevel());
		assertEquals(MICROWAVE, fault.getDeviceId());
		assertEquals("1", official.getLevel());
		// last() takes the newest broadcast. The fault push is the latest one sent here, so its
		// msgIdInfo extra must carry the stored fault row's id.
		Intent sent = last(shadowOf(app).getBroadcastIntents());
		assertEquals("msgFault", sent.getAction());
		assertEquals(fault.getId(), sent.getStringExtra("msgIdInfo"));

		// the alarm of a value comes from the device's preview (Home's card)
		Robolectric.buildActivity(MainActivity.class).setup();
		// The alarm comes from the device's preview container, which exists only after
		// MainActivity has loaded the device. That is why the wait comes before the value is set.
		assertTrue(Host.waitFor(() -> DeviceManager.instance().getDevice(MICROWAVE).getPreviewContainer() != null, 20000));
		Host.server().setDeviceValue(MICROWAVE, "9", "1", true);
		assertTrue(Host.waitFor(() -> row("微波炉温度过高") != null, 10000));
		// The alarm row's level 3 sets it apart from the fault's 100 and the official push's 1.
		assertEquals("3", row("微波炉温度过高").getLevel());
		assertEquals("msgAlarm", last(shadowOf(app).getBroadcastIntents()).getAction());
	}

	/** Notifications whose tap opens the detail or the upgrade screen; a user notice in front is a dialog. */
	@Test
	public void notificationsOpenTheDetailOrTheUpgradeAndNoticesInFrontAreDialogs() throws Exception {
		assertTrue(Host.login(USER, PWD));
		Host.server().pushOfficial("新功能", "<p>新功能上线</p>", 1, null);
		// 3 rows: the 2 from login plus the official push.
		assertTrue(Host.waitFor(() -> rows().size() == 3, 10000));
		Host.run(100);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the row id parsed as an int, so a non-numeric id would throw
		// NumberFormatException here.
		Notification n = shadowOf(nm).getNotification(Integer.parseInt(row("新功能").getId()));
		assertEquals("新功能", shadowOf(n).getContentTitle());
		// The saved intent of the PendingIntent is what a tap would start. Building
		// MsgDetailActivity from it checks that the detail takes its title from that intent.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MsgDetailActivity.class.getName(), tap.getComponent().getClassName());
		MsgDetailActivity detail = Robolectric.buildActivity(MsgDetailActivity.class, tap).setup().get();
		assertEquals("新功能", ((TextView) detail.findViewById(R.id.title_txt)).getText().toString());

		// The count is taken before the offer so its notification is detected by growth, whatever
		// else is already posted.
		int before = shadowOf(nm).size();
		assertTrue(Host.server().pushOffer(MICROWAVE));
		assertTrue(Host.waitFor(() -> shadowOf(nm).size() > before, 10000));
		Intent upgrade = null;
		// The loop keeps the last notification with the upgrade title. If none matches, upgrade
		// stays null and the next line throws NullPointerException.
		for (Notification u : shadowOf(nm).getAllNotifications()) {
			if ("设备固件需要升级".equals(shadowOf(u).getContentTitle())) {
				upgrade = shadowOf(u.contentIntent).getSavedIntent();
			}
		}
		assertEquals(ModuleUpdateActivity.class.getName(), upgrade.getComponent().getClassName());
		assertNotNull(upgrade.getSerializableExtra("moduleInfo"));

		// The static foreground flag is set directly, so the 9036 notice takes the path for an app
		// in front and shows a dialog.
		CloudWindowApp.isForeground = true;
		// The JSON carries only the did. The dialog text names the device by its stored name,
		// which is looked up from that did.
		Global.instance().sendMsg(9036, new JSONObject().put("type", "transfer").put("did", MICROWAVE).put("nickName", "小红"));
		Host.run(100);
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView content = dialog.findViewById(R.id.content);
		assertTrue(content.getText().toString().startsWith("小红已转让设备“厨房微波炉”的主人身份"));
		// Tapping the dialog's content starts HostHelpActivity, read back as the next started
		// activity of the app.
		content.performClick();
		assertEquals(HostHelpActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** A host's unbind notice goes to the official list under the stored device name, unread and notified in the background. */
	@Test
	public void unbindNoticeInTheBackgroundIsAnUnreadOfficialRowAndANotification() throws Exception {
		assertTrue(Host.login(USER, PWD));
		assertTrue(Host.waitFor(() -> rows().size() == 2, 10000));
		// The notice carries a did, a nickname and isOffline false. The stored row's title is the
		// device name kept for that did, not the did itself.
		Global.instance().sendMsg(9036, new JSONObject().put("type", "unbind").put("did", "026A01000000000001")
				.put("nickName", "小红").put("isOffline", false));
		Host.run(100);
		Msg notice = row("主人小红已解除您与设备“客厅空调”的绑定");
		assertEquals("1", notice.getType());
		assertEquals("客厅空调", notice.getTitle());
		assertEquals("0", notice.getIsRead());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id again comes from the row id, so finding it proves the notice was
		// also posted as a notification.
		assertNotNull(shadowOf(nm).getNotification(Integer.parseInt(notice.getId())));
	}

	/** Home's envelope opens the official list: pages of 20, multi-select delete, and the unread badge. */
	@Test
	public void listPagesSelectsAllDeletesAndClearsTheBadge() {
		// 26 rows after this call: 25 official and the 1 device row from login.
		addOfficialRows();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		View envelope = main.get().findViewById(R.id.official_msg_img);
		assertEquals(R.drawable.msg_unread, drawableOf(envelope));
		envelope.performClick();
		MsgListActivity list = Robolectric.buildActivity(MsgListActivity.class, shadowOf(main.get()).getNextStartedActivity())
				.setup().get();
		ListView listView = list.findViewById(R.id.msg_list);
		// The first page holds 20 rows. Footer views are subtracted because getCount includes
		// them.
		assertEquals(20, listView.getCount() - listView.getFooterViewsCount());
		// Selecting position 19, the last row of the first page, loads the next page. After the
		// run, its 5 rows bring the total to 25.
		listView.setSelection(19);
		Host.run(100);
		assertEquals(25, listView.getCount() - listView.getFooterViewsCount());

		View first = listView.getChildAt(0);
		// A long click enters selection mode. Select-all then marks all 25 loaded rows, and the
		// delete label carries that count.
		listView.getOnItemLongClickListener().onItemLongClick(listView, first, listView.getFirstVisiblePosition(), 0);
		list.findViewById(R.id.btn_select_deselect).performClick();
		assertEquals("删除(25)", ((TextView) list.findViewById(R.id.btn_msg_delete)).getText().toString());
		list.findViewById(R.id.btn_msg_delete).performClick();
		// Only the device row is left, so the empty-list text shows.
		assertEquals(1, rows().size());
		assertEquals(View.VISIBLE, list.findViewById(R.id.no_msg_txt).getVisibility());

		// pause and resume make MainActivity read the unread state again. With no unread official
		// rows left, the envelope turns to msg_read.
		main.pause().resume();
		assertEquals(R.drawable.msg_read, drawableOf(envelope));
	}

	/** A row deleted from the first page makes the next page start one row earlier; a new intent of the open list shows its own type and device. */
	@Test
	public void listLoadsOnAfterADeleteAndFollowsANewIntent() {
		addOfficialRows();
		ActivityController<MsgListActivity> controller = Robolectric.buildActivity(MsgListActivity.class,
				new Intent().putExtra("msgType", "1")).setup();
		MsgListActivity list = controller.get();
		ListView listView = list.findViewById(R.id.msg_list);
		// The long click selects the first row, so delete removes just that one, leaving 19 on the
		// first page.
		listView.getOnItemLongClickListener().onItemLongClick(listView, listView.getChildAt(0), 0, 0);
		list.findViewById(R.id.btn_msg_delete).performClick();
		assertEquals(19, listView.getCount() - listView.getFooterViewsCount());
		// With 24 official rows left, the next page must start at offset 19. Starting at 20 would
		// skip a row and give 23 instead of 24.
		listView.setSelection(18);
		Host.run(100);
		assertEquals(24, listView.getCount() - listView.getFooterViewsCount());

		// The new intent on the open list narrows it to type 2 and one device. That leaves the
		// single device row and switches the title to title_device_msg.
		controller.newIntent(new Intent().putExtra("msgType", "2").putExtra("deviceId", "026A01000000000001"));
		assertEquals(1, listView.getCount() - listView.getFooterViewsCount());
		assertEquals("客厅空调", ((Msg) listView.getItemAtPosition(0)).getTitle());
		assertEquals(list.getString(R.string.title_device_msg), ((TextView) list.findViewById(R.id.title_txt)).getText().toString());
	}

	/** Logs in and adds 24 official rows to the 2 of the login: 25 official rows in all. */
	private static void addOfficialRows() {
		assertTrue(Host.login(USER, PWD));
		assertTrue(Host.waitFor(() -> rows().size() == 2, 10000));
		// The 24 rows are unread, type 1 and level 2. Their recvTime values rise by 1 each, which
		// gives paging a fixed order.
		for (int i = 0; i < 24; i++) {
			Msg m = new Msg();
			m.setType("1");
			m.setLevel("2");
			m.setTitle("通知" + i);
			m.setContent("http://127.0.0.1/" + i);
			m.setIsRead("0");
			m.setRecvTime(String.valueOf(1704067300000L + i));
			m.setUser(USER);
			DBUtil.getInstance().addMsg(m);
		}
	}

	/** The detail of an official message (HTML fetched by id), of a URL message and of a device message, each marked read. */
	@Test
	public void detailShowsHtmlUrlOrTextAndMarksRead() {
		assertTrue(Host.login(USER, PWD));
		assertTrue(Host.waitFor(() -> rows().size() == 2, 10000));
		// The URL points at the HTTP port of Host.server(). A push carrying it makes the detail
		// load that URL instead of HTML.
		String url = "http://127.0.0.1:" + Host.server().httpPort() + "/v1.0/official/1/page";
		Host.server().pushOfficial("活动", "<p>活动</p>", 2, url);
		assertTrue(Host.waitFor(() -> rows().size() == 3, 10000));

		WebView web = detailFromList("1", null, "欢迎使用云窗").findViewById(R.id.content_web);
		// The welcome row has no URL, so its HTML is fetched by id. Code 9010 is the awaited
		// reply, after which loadDataWithBaseURL holds that HTML. Code 9028 must also have been
		// seen.
		assertTrue(Host.waitForCode(9010, 10000));
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("欢迎使用云窗智能家居"));
		assertEquals("1", row("欢迎使用云窗").getIsRead());
		assertTrue(Host.seen(9028));

		web = detailFromList("1", null, "活动").findViewById(R.id.content_web);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());

		// A device row shows plain text in content_txt with the web view GONE. Opening it marks it
		// read, just like the official rows.
		MsgDetailActivity device = detailFromList("2", "026A01000000000001", "客厅空调");
		assertEquals("小红绑定了设备“客厅空调”", ((TextView) device.findViewById(R.id.content_txt)).getText().toString());
		assertEquals(View.GONE, device.findViewById(R.id.content_web).getVisibility());
		assertEquals("1", row("客厅空调").getIsRead());
	}

	/** Opens the list of a type (and device) and taps the row with this title. */
	private static MsgDetailActivity detailFromList(String type, String did, String title) {
		// did may be null for official lists, and it is put in the extra as is.
		Intent open = new Intent().putExtra("msgType", type).putExtra("deviceId", did);
		MsgListActivity list = Robolectric.buildActivity(MsgListActivity.class, open).setup().get();
		ListView listView = list.findViewById(R.id.msg_list);
		// Only rows laid out as children are searched, so the title must be among the visible
		// rows. getFirstVisiblePosition() + i turns the child index into an adapter position.
		for (int i = 0; i < listView.getChildCount(); i++) {
			View child = listView.getChildAt(i);
			TextView text = child.findViewById(R.id.txt_title);
			if (text != null && title.equals(text.getText().toString())) {
				listView.performItemClick(child, listView.getFirstVisiblePosition() + i, 0);
			}
		}
		// If no row matched, nothing was started and this returns null.
		Intent detail = shadowOf(list).getNextStartedActivity();
		return Robolectric.buildActivity(MsgDetailActivity.class, detail).setup().get();
	}

	/** The subscription switch turns official messages off (after the warning) and on again. */
	@Test
	public void subscriptionSwitchesOffAndOn() {
		assertTrue(Host.login(USER, PWD));
		MessageSettingActivity settings = Robolectric.buildActivity(MessageSettingActivity.class).setup().get();
		View official = settings.findViewById(R.id.msg_set_official_img);
		assertEquals(R.drawable.switch_on, drawableOf(official));
		official.performClick();
		// Turning the switch off needs the warning dialog confirmed. Turning it back on below
		// sends 9025 without one.
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		assertTrue(Host.waitForCode(9025, 10000));
		assertEquals("0", Host.server().user(USER).get("subscribe").getAsString());
		assertEquals(R.drawable.switch_off, drawableOf(official));

		// The codes are cleared so the second waitForCode(9025) can't succeed on the first reply.
		Host.clearCodes();
		official.performClick();
		assertTrue(Host.waitForCode(9025, 10000));
		assertEquals("1", Host.server().user(USER).get("subscribe").getAsString());
		assertEquals(R.drawable.switch_on, drawableOf(official));
	}

	private static int drawableOf(View image) {
		// getCreatedFromResId gives the resource id the drawable was loaded from, which is
		// compared with R.drawable constants.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	private static <T> T last(List<T> list) {
		// Throws IndexOutOfBoundsException on an empty list.
		return list.get(list.size() - 1);
	}

	/** The stored message with this title, content or description. */
	private static Msg row(String text) {
		for (Msg m : rows()) {
			if (text.equals(m.getTitle()) || text.equals(m.getContent()) || text.equals(m.getDescription())) {
				return m;
			}
		}
		return null;
	}

	private static List<Msg> rows() {
		// Up to 100 rows from offset 0. The null type and device return both official and device
		// rows, which the size checks of 2, 3 and 4 rely on.
		return DBUtil.getInstance().getMsgWithPage(0, 100, null, null);
	}
}
