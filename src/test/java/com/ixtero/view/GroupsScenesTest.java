/*
 * Drives the app's group and smart-scene flows under Robolectric. Each test reaches MainActivity
 * or the scene screens through the helpers, then taps lists, dialogs and buttons. It waits for
 * reply codes with Host.waitForCode and checks both what Host.server() stored and what the screens
 * show. The open, tap and click helpers each end in Host.run(50) so posted work settles before the
 * next step, and scenes() waits for the rules reply 2023 before opening the scene list. Shared
 * static state (MainActivity.dataArray, SelectDeviceListAdapter.isSelected) is read directly, and
 * the first of these is reset before each test.
 */
package com.ixtero.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.garrevan.lib.domain.DeviceType;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.DeviceTypeManager;
import com.garrevan.lib.service.GroupManager;
import com.garrevan.lib.service.MessageManager;
import com.garrevan.lib.service.ViewManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.host.Host;
import standin.host.HostApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Groups and smart scenes: each flow from the drawers and screens through the app's code against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class GroupsScenesTest {
	/**
	 * These ids are the keys both for DeviceManager on the app side and for the server's device
	 * values and rules.
	 */
	private static final String MICROWAVE = "024M01000000000001", AIRCON = "026A01000000000001", FRIDGE = "025F01000000000001";

	/**
	 * Runs before every test; createAScene waits for dataArray.length() == 3, which a list left
	 * over from an earlier test could satisfy or block.
	 */
	@Before
	public void noCachedScenes() {
		MainActivity.dataArray = null; // static: the scene list of an earlier test's app
	}

	/** A group of the left drawer filters Home and names it; a new Main starts with it. */
	@Test
	public void groupFilterShowsOnlyItsDevicesAndIsRemembered() {
		MainActivity main = main();
		ListView groups = main.findViewById(R.id.group_list);
		assertEquals(3, groups.getAdapter().getCount()); // all, 厨房, 客厅
		// Row 2 is 客厅, whose only member is the air conditioner, so the Home list shrinks to that
		// one card and the title takes the group's name.
		tap(groups, 2);
		assertEquals(Collections.singletonList("客厅空调"), cards(main));
		assertEquals("客厅", title(main));
		tap(groups, 0);
		// Row 0 is the "all" entry, which brings back all four devices' cards.
		assertEquals(4, cards(main).size());
		// This choice is left selected so that the next MainActivity must restore it.
		tap(groups, 1);

		// A second Main in the same test; main() skips the login because the connection is still
		// up, so only the remembered group can set its title.
		MainActivity again = main();
		assertEquals("厨房", title(again));
		// Sorted, since the test checks the members of the filtered list and not the order of the
		// cards.
		assertEquals(Arrays.asList("厨房冰箱", "厨房微波炉"), sorted(cards(again)));
	}

	/** Choosing "new group" asks the name, then the chosen devices go to addGroup; the drawer shows the new group. */
	@Test
	public void createAGroupWithChosenDevices() {
		MainActivity main = main();
		// Called directly as the drawer's "new group" action would call it; it starts the name
		// screen checked next.
		main.addGroup(null);
		EditGroupNameActivity name = open(EditGroupNameActivity.class, shadowOf(main).getNextStartedActivity());
		// The add button stays disabled until a name is typed.
		assertFalse(name.findViewById(R.id.add_group_btn).isEnabled());
		((EditText) name.findViewById(R.id.group_name)).setText("书房");
		name.findViewById(R.id.add_group_btn).performClick();
		// Kept because the name screen expects the device screen's result, which is handed back by
		// hand further down.
		ShadowActivity.IntentForResult next = shadowOf(name).getNextStartedActivityForResult();
		SelectDeviceActivity select = open(SelectDeviceActivity.class, next.intent);
		ListView devices = select.findViewById(R.id.device_list);
		tap(devices, position(MICROWAVE));
		tap(devices, position(AIRCON));
		select.findViewById(R.id.finish_txt).performClick();
		assertTrue(Host.waitForCode(2041, 10000));
		// Index 2 because the user already has two groups on the server, so the new one comes
		// third.
		JsonObject created = Host.server().groups("13800000001").get(2).getAsJsonObject();
		assertEquals("书房", created.get("name").getAsString());
		assertEquals(Arrays.asList(MICROWAVE, AIRCON), sorted(strings(created.getAsJsonArray("dids"))));
		// Four rows: the "all" entry plus three groups.
		assertEquals(4, ((ListView) main.findViewById(R.id.group_list)).getAdapter().getCount());
		assertTrue(select.isFinishing());
		// Results are not routed between activities here, so RESULT_OK is delivered through the
		// shadow; the name screen finishes on it.
		shadowOf(name).receiveResult(next.intent, Activity.RESULT_OK, null);
		assertTrue(name.isFinishing());
	}

	/** Choosing "edit" of a group's menu starts with its devices ticked; saveGroup stores the new members and Home shows them. */
	@Test
	public void editAGroupsMembers() {
		MainActivity main = main();
		groupMenu(main, 1, 0); // 厨房: 编辑群组
		SelectDeviceActivity select = open(SelectDeviceActivity.class, shadowOf(main).getNextStartedActivity());
		// isSelected is the adapter's static tick map, keyed by the device's position in
		// DeviceManager's list.
		assertTrue(SelectDeviceListAdapter.isSelected.get(position(FRIDGE)));
		// Tapping the ticked fridge unticks it, leaving only the microwave in the group.
		tap(select.findViewById(R.id.device_list), position(FRIDGE));
		select.findViewById(R.id.finish_txt).performClick();
		assertTrue(Host.waitForCode(2047, 10000));
		Host.run(50); // the pages that store the group take 2047 after the recorder
		// Server group 0 is 厨房, the group whose id is 1 in GroupManager.
		assertEquals(Collections.singletonList(MICROWAVE), strings(Host.server().groups("13800000001").get(0).getAsJsonObject().getAsJsonArray("dids")));
		assertEquals(Collections.singleton(MICROWAVE), GroupManager.instance().getGroupById(1).getDids());
		assertEquals(Collections.singletonList("厨房微波炉"), cards(main));
	}

	/** Rename keeps 8 characters; deleting the current group falls back to all devices. */
	@Test
	public void renameAndDeleteTheCurrentGroup() {
		MainActivity main = main();
		// Selecting 客厅 first makes it the current group, so the rename must change the title and
		// the delete must trigger the fallback.
		tap(main.findViewById(R.id.group_list), 2);
		groupMenu(main, 2, 2); // 客厅: 修改群组名称
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit)).setText("客厅客厅客厅客厅客厅");
		click(R.id.confirm);
		assertTrue(Host.waitForCode(2043, 10000));
		assertEquals("客厅客厅客厅客厅", Host.server().groups("13800000001").get(1).getAsJsonObject().get("name").getAsString());
		assertEquals("客厅客厅客厅客厅", title(main));

		groupMenu(main, 2, 1); // 删除群组
		click(R.id.confirm);
		assertTrue(Host.waitForCode(2045, 10000));
		assertEquals(1, Host.server().groups("13800000001").size());
		assertNull(GroupManager.instance().getGroupById(2));
		// The stored current group id falls back to 0; the default of -1 would only show if the
		// key were missing.
		assertEquals(0, main.getSharedPreferences("curGroup", Context.MODE_PRIVATE).getInt("curGroupId", -1));
		assertEquals(main.getString(R.string.title_zhihui), title(main));
		assertEquals(4, cards(main).size());
	}

	/** The right drawer and the scene list show the stand-in's rules with their devices and switches. */
	@Test
	public void scenesListInTheDrawerAndTheSceneScreen() {
		MainActivity main = main();
		// 2023 is the rules reply; the drawer is filled from it.
		assertTrue(Host.waitForCode(2023, 10000));
		ListView drawer = main.findViewById(R.id.scene_list);
		assertEquals(2, drawer.getAdapter().getCount());
		// A null convertView makes the adapter build a fresh row, so the row reflects the current
		// data.
		View row = drawer.getAdapter().getView(0, null, drawer);
		assertEquals("微波炉关机时关闭空调", text(row, R.id.scene_name));
		assertEquals("厨房微波炉", text(row, R.id.txt_condition_dev));
		assertEquals("客厅空调", text(row, R.id.txt_action_dev));
		assertEquals(R.drawable.switch_on, switchArt(row));
		SmartSceneListActivity list = open(SmartSceneListActivity.class, new Intent());
		ListView scenes = list.findViewById(R.id.smart_scene_list);
		assertEquals(2, scenes.getAdapter().getCount());
		assertEquals(View.VISIBLE, list.findViewById(R.id.pull_refresh).getVisibility());
		// Rule 2 arrives disabled, so its row shows the off art.
		assertEquals(R.drawable.switch_off, switchArt(scenes.getAdapter().getView(1, null, scenes)));
	}

	/** A row's switch turns the scene on at the stand-in, which then runs it. */
	@Test
	public void switchASceneOn() {
		SmartSceneListActivity list = scenes();
		// Setting the air conditioner's value 1 to "0" first means a later "1" can only come from
		// the scene running.
		Host.server().setDeviceValue(AIRCON, "1", "0", false);
		ListView scenes = list.findViewById(R.id.smart_scene_list);
		scenes.getAdapter().getView(1, null, scenes).findViewById(R.id.scene_switch).performClick();
		assertTrue(Host.waitForCode(2027, 10000));
		// Row 1 is the rule with id "2"; enabling it sets its enable field to 1.
		assertEquals(1, rule("2").get("enable").getAsInt());
		assertEquals(R.drawable.switch_on, switchArt(scenes.getAdapter().getView(1, null, scenes)));
		// Setting the fridge's value 2 to 9 meets rule 2's condition, going by its name
		// (冷藏温度高于8度), so the server runs the action.
		Host.server().setDeviceValue(FRIDGE, "2", "9", false);
		assertTrue(Host.waitFor(() -> "1".equals(Host.server().value(AIRCON, "1")), 10000));
	}

	/** A new scene: condition device and dvid from its config, operator and value; action enum value; a name of 10 characters. */
	@Test
	public void createAScene() {
		SmartSceneListActivity list = scenes();
		// The setting screen lists a device's values from its type's condition config, which is
		// only there once the type has loaded.
		waitForConfigs();
		list.findViewById(R.id.smart_add).performClick();
		SmartSceneAddActivity add = open(SmartSceneAddActivity.class, shadowOf(list).getNextStartedActivity());

		add.findViewById(R.id.conditon_btn).performClick();
		SmartConSettingActivity con = setting(add, FRIDGE);
		tap(con.findViewById(R.id.dvid_list), 0); // 冷藏温度
		Dialog number = ShadowDialog.getLatestDialog();
		((NumberPicker) number.findViewById(R.id.relation_picker)).setValue(0); // >
		((NumberPicker) number.findViewById(R.id.value_picker)).setValue(6);
		click(R.id.confirm);
		returnResult(add, con, SmartSceneAddActivity.CODE_REQUEST_CONDITION);
		// The add screen's summary joins the value name, the operator text and the number.
		assertEquals("冷藏温度大于6", text(add.getWindow().getDecorView(), R.id.con_dev_desc));

		add.findViewById(R.id.action_btn).performClick();
		SmartConSettingActivity action = setting(add, AIRCON);
		ListView dvids = action.findViewById(R.id.dvid_list);
		tap(dvids, 0); // the preset 电源 off is dropped
		tap(dvids, 2); // 模式
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview), 1); // 制热
		returnResult(add, action, SmartSceneAddActivity.CODE_REQUEST_ACTION);

		// Finish asks for the scene's name in a dialog before sending.
		add.findViewById(R.id.finish_txt).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit)).setText("冰箱热了就开空调制热吧");
		click(R.id.confirm);
		assertTrue(Host.waitForCode(2021, 10000));
		assertTrue(add.isFinishing());
		JsonArray rules = Host.server().rules("13800000001");
		// The two rules already on the server come first, so the new one sits at index 2.
		JsonObject made = rules.get(2).getAsJsonObject();
		assertEquals("冰箱热了就开空调制热", made.get("name").getAsString());
		JsonObject from = made.getAsJsonArray("fromData").get(0).getAsJsonObject();
		assertEquals(Arrays.asList(FRIDGE, "2", "1", "6"), Arrays.asList(from.get("did").getAsString(),
				from.get("dvid").getAsString(), from.get("opt").getAsString(), from.get("value").getAsString()));
		JsonArray to = made.getAsJsonArray("toData");
		// Only one action stays because tapping row 0 removed the preset power-off action.
		assertEquals(1, to.size());
		// Mode list index 1 (制热) is stored as value "2" on value id "4".
		assertEquals(Arrays.asList(AIRCON, "4", "2"), Arrays.asList(to.get(0).getAsJsonObject().get("did").getAsString(),
				to.get(0).getAsJsonObject().get("dvid").getAsString(), to.get(0).getAsJsonObject().get("value").getAsString()));
		// Main refreshes its static scene list once the new rule is stored, giving three entries.
		assertTrue(Host.waitFor(() -> MainActivity.dataArray.length() == 3, 10000));
	}

	/** A row opens the scene for editing; a new name is stored and shown. */
	@Test
	public void editASceneName() {
		SmartSceneListActivity list = scenes();
		ListView scenes = list.findViewById(R.id.smart_scene_list);
		// Row 1 is rule "2"; tapping it opens the add screen in edit mode.
		tap(scenes, 1);
		SmartSceneAddActivity edit = open(SmartSceneAddActivity.class, shadowOf(list).getNextStartedActivity());
		assertEquals(edit.getString(R.string.edit_smart_scene), text(edit.getWindow().getDecorView(), R.id.title));
		edit.findViewById(R.id.finish_txt).performClick();
		EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.edit);
		assertEquals("冰箱冷藏温度高于8度时开空调", name.getText().toString());
		name.setText("冰箱太热开空调");
		click(R.id.confirm);
		// An edit goes out as the same update code 2027 that the switch uses.
		assertTrue(Host.waitForCode(2027, 10000));
		assertEquals("冰箱太热开空调", rule("2").get("name").getAsString());
		assertEquals("冰箱太热开空调", text(scenes.getAdapter().getView(1, null, scenes), R.id.scene_name));
	}

	/** The long-press menu deletes a scene after the confirmation. */
	@Test
	public void deleteAScene() {
		SmartSceneListActivity list = scenes();
		ListView scenes = list.findViewById(R.id.smart_scene_list);
		// The listener is called directly, with a null view, for row 0 (rule "1").
		scenes.getOnItemLongClickListener().onItemLongClick(scenes, null, 0, 0);
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview), 1); // 删除场景
		click(R.id.confirm);
		assertTrue(Host.waitForCode(2025, 10000));
		assertNull(rule("1"));
		assertEquals(1, scenes.getAdapter().getCount());
		// Only rule "2" is left, now shown in row 0.
		assertEquals("冰箱冷藏温度高于8度时开空调", text(scenes.getAdapter().getView(0, null, scenes), R.id.scene_name));
	}

	/** A scene whose condition device is gone can be neither switched nor edited. */
	@Test
	public void sceneOfARemovedDeviceIsRefused() {
		SmartSceneListActivity list = scenes();
		// The microwave is rule 1's condition device; unbinding it removes it from DeviceManager.
		MessageManager.instance().unbindDevice(DeviceManager.instance().getDevice(MICROWAVE));
		assertTrue(Host.waitFor(() -> DeviceManager.instance().getDevice(MICROWAVE) == null, 10000));
		ListView scenes = list.findViewById(R.id.smart_scene_list);
		View row = scenes.getAdapter().getView(0, null, scenes);
		// The row shows the off art while the server still has the rule enabled, as the last check
		// confirms.
		assertEquals(R.drawable.switch_off, switchArt(row));
		row.findViewById(R.id.scene_switch).performClick();
		assertEquals(list.getString(R.string.tip_smart_scene_cannot_open), ShadowToast.getTextOfLatestToast());
		tap(scenes, 0);
		assertEquals(list.getString(R.string.tip_smart_scene_cannot_edit), ShadowToast.getTextOfLatestToast());
		// Neither the switch nor the row tap starts any screen; each only shows its toast.
		assertNull(shadowOf(list).getNextStartedActivity());
		// Gives any request time to reach the server before checking that the rule's enable flag
		// is still 1.
		Host.run(200);
		assertEquals(1, rule("1").get("enable").getAsInt());
	}

	// ---------------------------------------------------------------- screens

	/** Main after the saved login, with its Home cards. */
	private static MainActivity main() {
		// Logs in only when there is no live connection, so a second call in one test reuses the
		// session.
		if (!MessageManager.instance().isConnected()) {
			assertTrue(Host.login("13800000001", "123456"));
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewManager.init(main);
		// cards() is empty until the Home fragment has a view and at least one card, so this waits
		// for both.
		assertTrue(Host.waitFor(() -> !cards(main).isEmpty(), 10000));
		return main;
	}

	/** The scene screen (Service tab, "smart mode") over Main, once Main fetched the rules. */
	private static SmartSceneListActivity scenes() {
		MainActivity main = main();
		assertTrue(Host.waitForCode(2023, 10000));
		// The Service tab must be shown first, because the smart mode entry lives on it.
		main.findViewById(R.id.indicator_service).performClick();
		Host.run(50);
		main.findViewById(R.id.smart_mode_txt).performClick();
		return open(SmartSceneListActivity.class, shadowOf(main).getNextStartedActivity());
	}

	private static void waitForConfigs() {
		// Both devices are needed by createAScene: the fridge for the condition and the air
		// conditioner for the action.
		for (String did : new String[] { FRIDGE, AIRCON }) {
			String type = DeviceManager.instance().getDevice(did).getType();
			// Polls until the type is known and its condition list is not empty; the twenty
			// seconds allow for the type to load.
			assertTrue(Host.waitFor(() -> {
				DeviceType t = DeviceTypeManager.instance().get(type);
				return t != null && !t.isConditionEmpty();
			}, 20000));
		}
	}

	/** The setting screen the add screen started, with the device chosen in its device picker. */
	private static SmartConSettingActivity setting(SmartSceneAddActivity add, String did) {
		// The add screen starts the setting screen for a result; its intent is reused to build
		// that screen.
		ShadowActivity.IntentForResult started = shadowOf(add).getNextStartedActivityForResult();
		SmartConSettingActivity screen = open(SmartConSettingActivity.class, started.intent);
		screen.findViewById(R.id.cur_device).performClick();
		ListView devices = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview);
		// Every row whose item equals the device's name is tapped.
		for (int i = 0; i < devices.getAdapter().getCount(); i++) {
			if (DeviceManager.instance().getDevice(did).getName().equals(devices.getAdapter().getItem(i))) {
				tap(devices, i);
			}
		}
		// The chosen device's name must now show on the picker button.
		assertEquals(DeviceManager.instance().getDevice(did).getName(), text(screen.getWindow().getDecorView(), R.id.cur_device));
		return screen;
	}

	/** "finish" of the setting screen; its result goes back to the add screen. */
	private static void returnResult(SmartSceneAddActivity add, SmartConSettingActivity screen, int requestCode) {
		screen.findViewById(R.id.finish_txt).performClick();
		assertTrue(screen.isFinishing());
		// The shadow matches the result to its request by the intent that started the screen, so
		// screen.getIntent() is passed along with the result code and data the screen set.
		shadowOf(add).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** Long-presses a row of the group drawer and picks an item of its menu. */
	private static void groupMenu(MainActivity main, int row, int item) {
		ListView groups = main.findViewById(R.id.group_list);
		// The row view is built fresh by the adapter; position and id are both the row index.
		groups.getOnItemLongClickListener().onItemLongClick(groups, groups.getAdapter().getView(row, null, groups), row, row);
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview), item);
	}

	/**
	 * setup() runs create, start, postCreate, resume and visible; the short run after it lets
	 * posted requests go out.
	 */
	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		T a = Robolectric.buildActivity(screen, intent).setup().get();
		Host.run(50);
		return a;
	}

	/** Taps a list row (a row view is made, as the list would show it). */
	private static void tap(ListView list, int position) {
		// The row view comes from the adapter and the id passed is the position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Host.run(50);
	}

	private static void click(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		Host.run(50);
	}

	// ---------------------------------------------------------------- what shows

	private static HomeFragment home(MainActivity main) {
		// The Home fragment is held in Main's private field homeFg and is read by reflection.
		return ReflectionHelpers.getField(main, "homeFg");
	}

	private static String title(MainActivity main) {
		return text(home(main).getView(), R.id.title);
	}

	/** The titles of Home's device cards. */
	private static List<String> cards(MainActivity main) {
		List<String> names = new ArrayList<>();
		// Before the fragment has a view this returns an empty list instead of failing.
		if (home(main).getView() != null) {
			ViewGroup list = home(main).getView().findViewById(R.id.list_layout);
			for (int i = 0; i < list.getChildCount(); i++) {
				names.add(text(list.getChildAt(i), R.id.title_txt));
			}
		}
		return names;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static int switchArt(View row) {
		// The resource id the switch drawable was created from, compared against switch_on and
		// switch_off.
		return shadowOf(((android.widget.ImageView) row.findViewById(R.id.scene_switch)).getDrawable()).getCreatedFromResId();
	}

	private static int position(String did) {
		// The device's index in DeviceManager's list, which the tests use as its row position in
		// the device picker and the tick map.
		return DeviceManager.instance().getDeviceList().indexOf(DeviceManager.instance().getDevice(did));
	}

	private static JsonObject rule(String id) {
		// Searches the user's rules on the server by the string id field; returns null when none
		// matches, which deleteAScene relies on.
		for (JsonElement r : Host.server().rules("13800000001")) {
			if (id.equals(r.getAsJsonObject().get("id").getAsString())) {
				return r.getAsJsonObject();
			}
		}
		return null;
	}

	private static List<String> strings(JsonArray a) {
		List<String> l = new ArrayList<>();
		a.forEach(e -> l.add(e.getAsString()));
		return l;
	}

	/**
	 * Sorts the given list in place and returns that same list.
	 */
	private static List<String> sorted(List<String> l) {
		Collections.sort(l);
		return l;
	}
}
