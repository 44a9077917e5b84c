/*
 * Exercises the About screen and device sharing: the version text, the QR code drawn for the
 * download URL, and the share dialog for the app and for a device. The share helper taps a grid
 * item in the latest dialog and returns the single post that UMSocialService records, after
 * resetting the record so earlier shares do not count. The device test shares twice, once with the
 * product catalogue on disk and once after deleting it, and expects the same target link both
 * times.
 */
package com.ixtero.view;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.TextView;

import com.garrevan.lib.service.AppManager;
import com.garrevan.lib.util.Constant;
import com.garrevan.lib.util.FileUtil;
import com.garrevan.lib.util.Global;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import standin.host.Host;
import standin.host.HostApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class AboutShareTest {
	/** The codes are drawn images, not photos: the reader's own detector misses about one content in thirty. */
	static final Map<DecodeHintType, Object> PURE = Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE);

	/** Taps the share dialog's item of a platform (the dialog lists them in share_media_name order). */
	private static UMSocialService.Post share(int position) {
		// Clears the recorded posts so the size check below sees only this tap's post.
		UMSocialService.hostReset();
		Dialog dialog = ShadowDialog.getLatestDialog();
		GridView grid = (GridView) dialog.findViewById(R.id.dialog_grid_view);
		// The item view comes from the adapter so the click handler gets a real row; the position
		// also serves as the row id.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		// The tap must close the dialog.
		assertTrue(!dialog.isShowing());
		List<UMSocialService.Post> posts = UMSocialService.hostShared();
		// Exactly one post, so a tap that shared twice or not at all fails here.
		assertEquals(1, posts.size());
		return posts.get(0);
	}

	/** About shows the version and the QR code of the stand-in's download URL; sharing the app posts the store link. */
	@Test
	public void aboutShowsVersionAndQrAndSharesTheApp() throws Exception {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals(about.getString(R.string.me_version) + "1.0",
				((TextView) about.findViewById(R.id.about_version_txt)).getText().toString());
		// The QR bitmap is the TextView's top compound drawable; index 1 is top in the order left,
		// top, right, bottom.
		Bitmap code = ((BitmapDrawable) ((TextView) about.findViewById(R.id.about_code_img)).getCompoundDrawables()[1]).getBitmap();
		// Copies the ARGB pixels row by row into width*height ints, the layout RGBLuminanceSource
		// expects.
		int[] pixels = new int[code.getWidth() * code.getHeight()];
		code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels))), PURE).getText();
		assertTrue(text, text.startsWith(Constant.HTTP_SERVER + "/v1.0/app/gplus/download?"));
		// The decoded URL is built on Constant.HTTP_SERVER, which here points at Host's local HTTP
		// port.
		assertEquals("http://127.0.0.1:" + Host.server().httpPort(), Constant.HTTP_SERVER);

		about.findViewById(R.id.btn_share).performClick();
		UMSocialService.Post post = share(0);
		assertEquals(SHARE_MEDIA.WEIXIN, post.platform);
		assertEquals(about.getString(R.string.share_content_app, "http://a.app.qq.com/o/simple.jsp?pkgname=com.ixtero.view"), post.text);
		assertEquals(about.getString(R.string.app_name), post.title);
	}

	/** The device menu's "shareFriend" (2034) shares the device with the shop link. */
	@Test
	public void shareDeviceFromItsMenu() {
		// init starts the catalogue download, awaited below, so the first share finds
		// products/1.json on disk.
		assertTrue(AppManager.init("1"));
		assertTrue(Host.login("13800000001", "123456"));
		assertTrue(Host.waitFor(() -> FileUtil.sdcardFileExist("products", "1.json"), 10000));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceActivity.class).putExtra("deviceId", "024M01000000000001");
		Robolectric.buildActivity(DeviceActivity.class, intent).setup();
		// Message 2034 with the device id opens the share dialog; Host.run(100) lets it be handled
		// before the dialog is read.
		Global.instance().sendMsg(2034, "024M01000000000001");
		Host.run(100);
		UMSocialService.Post post = share(0);
		assertEquals(SHARE_MEDIA.WEIXIN, post.platform);
		assertEquals("http://shop.example/", post.targetUrl);
		assertTrue(post.text, post.text.endsWith("http://shop.example/"));

		// without the cached catalogue the device is still shared
		assertTrue(new File(Constant.SOFT_PATH, "products/1.json").delete());
		// The same message again, now with products/1.json removed; delete() returning true above
		// confirms the file was there.
		Global.instance().sendMsg(2034, "024M01000000000001");
		Host.run(100);
		assertEquals("http://shop.example/", share(0).targetUrl);
	}
}
