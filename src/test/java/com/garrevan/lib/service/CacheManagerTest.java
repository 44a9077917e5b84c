package com.garrevan.lib.service;

import android.content.Context;

import com.garrevan.lib.domain.User;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standin.host.HostApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class CacheManagerTest {

	/**
	 * After a restart the start loads the last user (pref username, USER row) with its md5
	 * password, so the background login can run; after a logout only the name comes back.
	 */
	@Test
	public void startLoadsTheSavedLogin() {
		String pwd = Util.md5("123456", 32);
		Global.instance().addOrUpdateUser("13800000001", pwd, "key1");
		restart();
		User user = Global.instance().getUser();
		assertEquals("13800000001", user.getUsername());
		assertEquals(pwd, user.getPassword());
		assertTrue(user.canLogin());

		Global.instance().updatePassword("");
		restart();
		assertEquals("13800000001", Global.instance().getUser().getUsername());
		assertFalse(Global.instance().getUser().canLogin());
	}

	/** A new process: a fresh Global over the same preferences and database. */
	private static void restart() {
		Context app = Global.instance().getContext();
		ReflectionHelpers.setStaticField(Global.class, "globalService", null);
		Global.instance().setContext(app);
		CacheManager.initCache();
	}
}
