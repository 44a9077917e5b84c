package com.ixtero.view;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.lib.data.DBUtil;
import com.garrevan.lib.domain.User;
import com.garrevan.lib.service.MessageManager;
import com.garrevan.lib.service.ViewManager;
import com.garrevan.lib.util.Errors;
import com.garrevan.lib.util.FileUtil;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.Util;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


import standin.host.Host;
import standin.host.HostApp;
import standin.host.HostCamera;
import standin.host.HostStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account: each flow from its screen through the app's code against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class AccountTest {
	private static final String NEW_PHONE = "13900000009";

	/** A malformed number is refused on the spot, a registered one by the server, a free one goes on to the code. */
	@Test
	public void registerChecksThePhone() {
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(reg, R.id.reg_phone_edit, "1380000");
		reg.findViewById(R.id.done_btn).performClick();
		assertEquals(reg.getString(R.string.tip_phone_error), ShadowToast.getTextOfLatestToast());

		waitForErrorTexts();
		type(reg, R.id.reg_phone_edit, "13800000001");
		reg.findViewById(R.id.done_btn).performClick();
		confirmDialog();
		assertTrue(Host.waitForCode(1014, 10000));
		Host.run(50);
		assertEquals(Errors.instance().getError("10002"), ShadowToast.getTextOfLatestToast());

		type(reg, R.id.reg_phone_edit, NEW_PHONE);
		reg.findViewById(R.id.done_btn).performClick();
		confirmDialog();
		Intent next = nextActivity();
		assertEquals(RegConfirmActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(NEW_PHONE, next.getStringExtra("mobilePhone"));
		assertEquals(RegisterActivity.REGISTER, next.getIntExtra("oper_type", 0));
	}

	/** The app makes the code and the server texts it; a wrong code is refused, the SMS fills it in and goes on. */
	@Test
	public void smsCodeIsFilledInFromTheInbox() {
		HostStore.install();
		RegConfirmActivity confirm = confirmScreen();
		String code = sentCode(NEW_PHONE);
		type(confirm, R.id.reg_confirm_edit, code.equals("000000") ? "111111" : "000000");
		confirm.findViewById(R.id.done).performClick();
		assertEquals(confirm.getString(R.string.tip_valcode_error), ShadowToast.getTextOfLatestToast());
		// another service's code is filled in too, but does not go on
		HostStore.sms("【银行】您的动态密码是" + (code.equals("000000") ? "111111" : "000000") + "。");
		Host.run(3000);
		assertEquals(null, shadowOf(app()).getNextStartedActivity());

		HostStore.sms("【云窗】您的验证码是" + code + "，10分钟内有效。");
		Host.run(100);
		assertEquals(code, ((EditText) confirm.findViewById(R.id.reg_confirm_edit)).getText().toString());
		Intent next = nextActivity();
		assertEquals(RegFinishActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(NEW_PHONE, next.getStringExtra("mobilePhone"));
	}

	/** The right code is refused once its 10 minutes are over. */
	@Test
	public void expiredCodeIsRefused() {
		RegConfirmActivity confirm = confirmScreen();
		type(confirm, R.id.reg_confirm_edit, sentCode(NEW_PHONE));
		// the screen reads the wall clock, which a test can't move: the code was sent 11 minutes ago
		ReflectionHelpers.setField(confirm, "valCodeSendTime", System.currentTimeMillis() - 11 * 60 * 1000);
		confirm.findViewById(R.id.done).performClick();
		assertEquals(confirm.getString(R.string.tip_code_expired), ShadowToast.getTextOfLatestToast());
		assertFalse(confirm.isFinishing());
	}

	/** Nickname, the password rule and a gallery avatar register the user, who is then logged in. */
	@Test
	public void registerFinishesAndLogsIn() throws Exception {
		ActivityController<RegFinishActivity> screen = Robolectric.buildActivity(RegFinishActivity.class,
				new Intent().putExtra("mobilePhone", NEW_PHONE)).setup();
		RegFinishActivity reg = screen.get();
		type(reg, R.id.set_name_edit, "小新");
		type(reg, R.id.set_pwd_edit, "abcdef");
		reg.findViewById(R.id.reg_finish_btn).performClick();
		assertEquals(reg.getString(R.string.app_password_rule), ShadowToast.getTextOfLatestToast());

		reg.findViewById(R.id.head_photo).performClick();
		pickFromList(1);
		Intent gallery = nextActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertTrue(HostCamera.answer(reg, gallery));
		answerCrop(reg);

		type(reg, R.id.set_pwd_edit, "abc123");
		reg.findViewById(R.id.reg_finish_btn).performClick();
		assertTrue(Host.waitFor(() -> MessageManager.instance().isConnected() && Host.seen(1007), 30000));
		JsonObject user = Host.server().user(NEW_PHONE);
		assertEquals("小新", user.get("nickname").getAsString());
		assertEquals(Util.md5("abc123", 32), user.get("password").getAsString());
		assertFalse(user.get("avatar").getAsString().isEmpty());
		assertEquals(NEW_PHONE, Global.instance().getUser().getUsername());
		assertTrue(reg.isFinishing());
		Dialog login = ShadowDialog.getLatestDialog();
		screen.pause().stop().destroy();
		assertFalse(login.isShowing()); // no login timeout 30 s later
	}

	/** A registered phone (the server's "taken" answer) gets a type-27 code, then sets a new password. */
	@Test
	public void findPassword() {
		waitForErrorTexts();
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class,
				new Intent().putExtra("oper_type", RegisterActivity.FORGET_PWD)).setup().get();
		type(reg, R.id.reg_phone_edit, NEW_PHONE);
		reg.findViewById(R.id.done_btn).performClick();
		confirmDialog();
		assertTrue(Host.waitForCode(1013, 10000));
		Host.run(50);
		assertEquals(reg.getString(R.string.tip_user_not_exists), ShadowToast.getTextOfLatestToast());

		type(reg, R.id.reg_phone_edit, "13800000002");
		reg.findViewById(R.id.done_btn).performClick();
		confirmDialog();
		RegConfirmActivity confirm = Robolectric.buildActivity(RegConfirmActivity.class, nextActivity()).setup().get();
		type(confirm, R.id.reg_confirm_edit, sentCode("13800000002"));
		confirm.findViewById(R.id.done).performClick();
		FindPwdActivity find = Robolectric.buildActivity(FindPwdActivity.class, nextActivity()).setup().get();
		type(find, R.id.pwd_input, "abc123");
		type(find, R.id.pwd_again_input, "abc124");
		find.findViewById(R.id.btn_forgot_update).performClick();
		assertEquals(find.getString(R.string.error_password_2_input), ShadowToast.getTextOfLatestToast());

		type(find, R.id.pwd_again_input, "abc123");
		find.findViewById(R.id.btn_forgot_update).performClick();
		assertTrue(Host.waitForCode(1015, 10000));
		Host.run(50);
		assertEquals(Util.md5("abc123", 32), Host.server().user("13800000002").get("password").getAsString());
		assertTrue(find.isFinishing());
	}

	/** A wrong old password is refused without asking the server; the right one changes it and logs out. */
	@Test
	public void changePassword() {
		assertTrue(Host.login("13800000002", "123456"));
		ModifyPwdActivity modify = Robolectric.buildActivity(ModifyPwdActivity.class).setup().get();
		type(modify, R.id.old_pwd_edit, "654321");
		type(modify, R.id.new_pwd_edit, "abc123");
		type(modify, R.id.re_new_pwd_edit, "abc123");
		modify.findViewById(R.id.pwd_finish_btn).performClick();
		assertEquals(modify.getString(R.string.app_oldpwd_error), ShadowToast.getTextOfLatestToast());
		assertEquals("", ((EditText) modify.findViewById(R.id.old_pwd_edit)).getText().toString());

		type(modify, R.id.old_pwd_edit, "123456");
		modify.findViewById(R.id.pwd_finish_btn).performClick();
		assertTrue(Host.waitForCode(1017, 10000));
		Host.run(50);
		assertEquals(Util.md5("abc123", 32), Host.server().user("13800000002").get("password").getAsString());
		assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
		assertFalse(Global.instance().isSaveLogin());
	}

	/** My account's phone row: a free number, its type-28 code, then the account and the saved login move to it. */
	@Test
	public void changeBoundPhone() {
		assertTrue(Host.login("13800000003", "123456"));
		MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		account.findViewById(R.id.account_phone_layout).performClick();
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, nextActivity()).setup().get();
		type(reg, R.id.reg_phone_edit, NEW_PHONE);
		reg.findViewById(R.id.done_btn).performClick();
		confirmDialog();
		RegConfirmActivity confirm = Robolectric.buildActivity(RegConfirmActivity.class, nextActivity()).setup().get();
		type(confirm, R.id.reg_confirm_edit, sentCode(NEW_PHONE));
		confirm.findViewById(R.id.done).performClick();

		assertTrue(Host.waitForCode(1005, 10000));
		Host.run(50);
		assertTrue(confirm.isFinishing() && reg.isFinishing());
		assertEquals(NEW_PHONE, Host.server().user("13800000003").get("telephone").getAsString());
		assertEquals(NEW_PHONE, Global.instance().getUser().getTelephone());
		User saved = new User();
		saved.setUsername(NEW_PHONE);
		DBUtil.getInstance().loadUser(saved);
		assertEquals(Util.md5("123456", 32), saved.getPassword());
		assertTrue(Host.waitForCode(1003, 10000));
	}

	/** Once connected the shell loads the profile and downloads the avatar; the Me tab shows the user and opens My account. */
	@Test
	public void profileLoadsIntoTheMeTab() {
		MainActivity main = shell();
		assertTrue(Host.waitForCode(1025, 10000));
		Host.run(50);
		User user = Global.instance().getUser();
		assertEquals("小明", user.getNickname());
		assertTrue(user.getAvatar().endsWith("/avatar_13800000001.png"));
		assertTrue(FileUtil.sdcardFileExist("avatar_13800000001.png"));

		// the scene list (2029) and the avatar (1003 with no file) in flight together: each reply keeps its own ids
		FileUtil.deleteSdcardFile("", "avatar_13800000001.png");
		Host.clearCodes();
		Global.instance().sendMsg(2029);
		Global.instance().sendMsg(1003, user);
		assertTrue(Host.waitForCode(2023, 10000));
		assertTrue(Host.waitForCode(1025, 10000));

		main.findViewById(R.id.indicator_me).performClick();
		Host.run(100);
		assertEquals("小明", ((TextView) main.findViewById(R.id.me_login_txt)).getText().toString());
		main.findViewById(R.id.me_login_img).performClick();
		assertEquals(MyAccountActivity.class.getName(), nextActivity().getComponent().getClassName());
	}

	/** The nickname (NickActivity), the gender and a camera avatar (My account) are saved. */
	@Test
	public void editNicknameGenderAndAvatar() throws Exception {
		assertTrue(Host.login("13800000003", "123456"));
		ActivityController<NickActivity> nick = Robolectric.buildActivity(NickActivity.class).setup();
		type(nick.get(), R.id.nick_edit, "刚子");
		nick.get().findViewById(R.id.nick_finish_btn).performClick();
		assertTrue(Host.waitForCode(1005, 10000));
		Host.run(50);
		assertTrue(nick.get().isFinishing() && Host.seen(9023));
		nick.pause().stop().destroy();
		assertEquals("刚子", Global.instance().getUser().getNickname());
		assertEquals("刚子", Host.server().user("13800000003").get("nickname").getAsString());

		Host.clearCodes();
		MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		account.findViewById(R.id.account_gender_layout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sex_female_layout).performClick();
		assertTrue(Host.waitForCode(1005, 10000));
		Host.run(50);
		assertEquals("1", Global.instance().getUser().getUserExtent().getSex());
		assertEquals(account.getString(R.string.my_female), ((TextView) account.findViewById(R.id.account_gender_txt)).getText());
		assertEquals("{\"sex\":\"1\"}", Host.server().user("13800000003").get("extProp").getAsString());

		Host.clearCodes();
		HostStore.install();
		account.findViewById(R.id.account_icon_layout).performClick();
		pickFromList(0);
		Intent camera = nextActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertTrue(HostCamera.answer(account, camera));
		answerCrop(account);
		assertTrue(Host.waitForCode(1003, 10000));
		assertFalse(Host.server().user("13800000003").get("avatar").getAsString().isEmpty());
	}

	/** Log out from My account: the shell, Home and Me show nobody; the user name stays for the next login. */
	@Test
	public void logoutResetsTheShell() {
		MainActivity main = shell();
		ViewGroup cards = main.findViewById(R.id.list_layout);
		assertTrue(Host.waitFor(() -> cards.getChildCount() > 0, 10000));
		main.findViewById(R.id.indicator_me).performClick();
		Host.run(100);
		MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		account.findViewById(R.id.logout_btn).performClick();
		confirmDialog();
		assertTrue(Host.waitForCode(1001, 5000));
		Host.run(100);
		assertFalse(Global.instance().isSaveLogin());
		assertFalse(MessageManager.instance().isConnected());
		assertEquals("13800000001", Global.instance().getUser().getUsername());
		assertEquals("", ((TextView) main.findViewById(R.id.name_txt)).getText().toString());
		assertEquals(main.getString(R.string.me_login), ((TextView) main.findViewById(R.id.me_login_txt)).getText().toString());
		assertEquals(0, cards.getChildCount());
		User saved = new User();
		saved.setUsername("13800000001");
		DBUtil.getInstance().loadUser(saved);
		assertEquals("", saved.getPassword());
	}

	/** The start screen of a connected app signs in to the mall again (MallSessIdTask): a new session id. */
	@Test
	public void mallSessionFromTheStartScreen() {
		assertTrue(Host.login("13800000001", "123456"));
		assertTrue(Host.waitForCode(9035, 10000));
		String first = Global.instance().getSessionId();
		Host.clearCodes();
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertTrue(Host.waitForCode(9035, 10000));
		assertFalse(TextUtils.isEmpty(Global.instance().getSessionId()));
		assertNotEquals(first, Global.instance().getSessionId());
	}

	/** The password rule of register and find password: 6-16 characters of at least two kinds. */
	@Test
	public void passwordRule() {
		assertTrue(Util.checkPassWord("abc123") && Util.checkPassWord("12345!") && Util.checkPassWord("ab-cd!"));
		assertFalse(Util.checkPassWord("abcdef") || Util.checkPassWord("123456") || Util.checkPassWord("ab1"));
		assertFalse(Util.checkPassWord("abcdefgh12345678x"));
	}

	// ------------------------------------------------------------------ host helpers

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The shell after a saved login (ViewManager.init is the start screen's part). */
	private static MainActivity shell() {
		assertTrue(Host.login("13800000001", "123456"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewManager.init(main);
		return main;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The next activity the app started (waiting for it while the app's tasks run). */
	private static Intent nextActivity() {
		Intent[] next = new Intent[1];
		assertTrue(Host.waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null, 10000));
		return next[0];
	}

	private static void confirmDialog() {
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
	}

	private static void pickFromList(int position) {
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview);
		list.performItemClick(null, position, position);
	}

	/** The host's crop screen answers with a square picture in "data". */
	private static void answerCrop(Activity a) throws Exception {
		Intent crop = nextActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertTrue(HostCamera.answer(a, crop));
	}

	/** The code screen of register step 1 for NEW_PHONE. */
	private static RegConfirmActivity confirmScreen() {
		return Robolectric.buildActivity(RegConfirmActivity.class, new Intent().putExtra("mobilePhone", NEW_PHONE)
				.putExtra("oper_type", RegisterActivity.REGISTER)).setup().get();
	}

	/** The code the app asked the server to text to the phone (the stand-in keeps the last one). */
	private static String sentCode(String phone) {
		assertTrue(Host.waitFor(() -> Host.server().lastValcode(phone) != null, 10000));
		return Host.server().lastValcode(phone);
	}

	/** The server's error texts, loaded as the start screen loads them. */
	private static void waitForErrorTexts() {
		Errors.instance().initErrors();
		assertTrue(Host.waitFor(() -> Errors.instance().getError("10002") != null, 10000));
	}
}
