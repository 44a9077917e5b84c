package com.ixtero.view;

import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.lib.service.CacheManager;
import com.garrevan.lib.service.MessageManager;
import com.garrevan.lib.util.Constant;
import com.garrevan.lib.widget.CustomViewPager;
import com.garrevan.lib.widget.FloatView;
import com.garrevan.lib.widget.custom.SlidingMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import standin.host.Host;
import standin.host.HostApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class StartScreensTest {

	/** The start-page ad comes from the stand-in and shows; 2 s later the guide on first use, then Main. */
	@Test
	public void splashShowsAdThenGuideOnceThenMain() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ImageView ad = splash.findViewById(R.id.ad_img);
		assertTrue(Host.waitForCode(9014, 10000));
		String adFile = CacheManager.getString("adFileName", null);
		assertTrue(new File(Constant.SOFT_PATH + "/AdPic", adFile).isFile());
		assertNotNull(((BitmapDrawable) ad.getDrawable()).getBitmap());
		assertTrue(new File(Constant.SOFT_PATH, "products").isDirectory());
		assertTrue(MessageManager.instance().isAlive());

		assertTrue(Host.waitFor(splash::isFinishing, 3000));
		assertEquals(GuideActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(Host.waitFor(again::isFinishing, 3000));
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	/** With the server unreachable the ad request fails (9015, a toast) and the splash still moves on. */
	@Test
	public void splashWithoutServerStillStarts() {
		Constant.HTTP_SERVER = "http://127.0.0.1:1";
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(Host.waitForCode(9015, 10000));
		Host.run(50);
		assertEquals(splash.getString(R.string.tip_server_unconnect), ShadowToast.getTextOfLatestToast());
		assertTrue(Host.waitFor(splash::isFinishing, 3000));
	}

	/** The guide loops its sound, turns to the next picture and text, and "enter" opens Main. */
	@Test
	public void guidePagesSoundAndEnter() {
		// the host has no audio decoder: the shadow player gets a length for the sound, longer than
		// the test, since the shadow spins when a looping sound restarts
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// the guide animates without end: frames run only as the clock moves
		ShadowChoreographer.setPaused(true);
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		TextView txt1 = guide.findViewById(R.id.txt_guide1);
		TextView txt2 = guide.findViewById(R.id.txt_guide2);
		assertEquals(guide.getString(R.string.guide_txt_1), txt1.getText().toString());
		MediaPlayer sound = ReflectionHelpers.getField(guide, "mp");
		assertTrue(sound.isPlaying() && sound.isLooping());

		// after the first 4 s cycle: the second picture and text
		assertTrue(Host.waitFor(() -> txt2.getVisibility() == View.VISIBLE, 8000));
		assertEquals(View.GONE, txt1.getVisibility());

		guide.findViewById(R.id.btn_enter).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());
		assertFalse(sound.isPlaying());
	}

	/** "Enter" leaves the guide through stop and destroy with no illegal player call (a real player throws on one). */
	@Test
	public void guideEnterStopsAndReleasesTheSoundCleanly() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowChoreographer.setPaused(true);
		ActivityController<GuideActivity> c = Robolectric.buildActivity(GuideActivity.class).setup();
		MediaPlayer sound = ReflectionHelpers.getField(c.get(), "mp");
		shadowOf(sound).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		c.get().findViewById(R.id.btn_enter).performClick();
		assertFalse(sound.isPlaying());
		c.pause().stop().destroy(); // a player paused after stop() throws on a phone
	}

	/** Five tabs over five pages, the drawers with the user's groups and scenes, the voice button, the nickname. */
	@Test
	public void mainShellTabsDrawersAndHeader() {
		assertTrue(Host.login("13800000001", "123456"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView name = main.findViewById(R.id.name_txt);
		assertTrue(Host.waitFor(() -> "小明".contentEquals(name.getText()), 10000));

		CustomViewPager pager = main.findViewById(R.id.id_viewpager);
		assertEquals(5, pager.getAdapter().getCount());
		int[] tabs = { R.id.indicator_home, R.id.indicator_community, R.id.indicator_mall, R.id.indicator_service,
				R.id.indicator_me };
		Class<?>[] pages = { HomeFragment.class, CommunityFragment.class, MallFragment.class, ServiceFragment.class,
				MeFragment.class };
		assertTrue(main.findViewById(tabs[0]).isSelected());
		for (int i = tabs.length - 1; i >= 0; i--) {
			main.findViewById(tabs[i]).performClick();
			Host.run(50);
			assertEquals(i, pager.getCurrentItem());
			assertEquals(pages[i], ReflectionHelpers.<java.util.List<?>>getField(main, "mTabs").get(i).getClass());
			for (int j = 0; j < tabs.length; j++) {
				assertEquals(i == j, main.findViewById(tabs[j]).isSelected());
			}
		}

		// the floating voice button is on the window while the home page shows; it opens voice control
		FloatView voice = ReflectionHelpers.getField(main, "floatView");
		assertTrue(voice.isShown());
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(SpeechControlActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		SlidingMenu drawers = main.findViewById(R.id.slide_menu);
		ListView groups = main.findViewById(R.id.group_list);
		ListView scenes = main.findViewById(R.id.scene_list);
		main.findViewById(R.id.smart_scene_img).performClick();
		assertTrue(Host.waitFor(() -> drawers.getScrollX() == 0, 3000));
		assertEquals(Host.server().groups("13800000001").size() + 1, groups.getAdapter().getCount());
		main.findViewById(R.id.smart_scene_img).performClick();
		assertFalse(drawers.isDrawerOpen());
		main.findViewById(R.id.scene_button).performClick();
		assertTrue(drawers.isDrawerOpen());
		assertTrue(Host.waitFor(() -> scenes.getAdapter() != null
				&& scenes.getAdapter().getCount() == Host.server().rules("13800000001").size(), 10000));
	}

	/** Back in Main: closes an open drawer first; leaves only when pressed twice within 2 s. */
	@Test
	public void backTwiceWithinTwoSecondsLeaves() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.openLeftDrawerLayout();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(main.isDrawerOpen());

		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(main.getString(R.string.tip_exit_double_click), ShadowToast.getTextOfLatestToast());
		Host.run(2100);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
	}
}
