/*
 * Runs the app's start-up for id "1", then waits until the error texts and the product catalogue
 * it downloads are present and readable.
 */
package com.garrevan.lib.service;

import com.garrevan.lib.util.Errors;
import com.garrevan.lib.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.host.Host;
import standin.host.HostApp;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class AppManagerTest {

	/** Start-up downloads the error texts and the product catalogue, which the app then reads. */
	@Test
	public void errorTextsAndCatalogueAreDownloadedAndUsed() {
		assertTrue(AppManager.init("1"));
		// Polls for up to 10000 ms until all three hold: code 10001 maps to the expected text,
		// products/1.json exists, and loading it gives a non-empty device-type list.
		assertTrue(Host.waitFor(() -> "用户名或密码错误".equals(Errors.instance().getError("10001"))
				&& FileUtil.sdcardFileExist("products", "1.json") && FileUtil.loadDeviceTypes("1.json").length() > 0, 10000));
	}
}
