// Host harness (not app code): the phone's camera and its picture screens, for tests and the start command.
// - The shadow keeps the camera whose preview the app started; show(text) hands it a preview frame
//   with a QR code of text (NV21 at its preview size), as a camera pointed at the code would.
// - surfaces(root, created): the window system's part: a screen's preview surfaces are created
//   when it shows and destroyed when it hides.
// - answer(activity, intent): the camera, gallery and crop screens the app starts for a result
//   answer with a placeholder picture (the camera writes its shot where the app asked).
// Use it with @Config(shadows = HostCamera.class).
package standin.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.FileOutputStream;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

@Implements(Camera.class)
public class HostCamera extends ShadowCamera {
	private static Camera started;
	@RealObject
	private Camera real;

	@Implementation
	protected void startPreview() {
		super.startPreview();
		started = real;
	}

	@Implementation
	protected void stopPreview() {
		super.stopPreview();
		if (started == real) {
			started = null;
		}
	}

	/** The SurfaceViews under root get their surface (created) or lose it, as their window shows or hides. */
	public static void surfaces(View root, boolean created) {
		if (root instanceof SurfaceView) {
			SurfaceHolder holder = ((SurfaceView) root).getHolder();
			for (SurfaceHolder.Callback c : shadowOf((SurfaceView) root).getFakeSurfaceHolder().getCallbacks()) {
				if (created) {
					c.surfaceCreated(holder);
				} else {
					c.surfaceDestroyed(holder);
				}
			}
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				surfaces(((ViewGroup) root).getChildAt(i), created);
			}
		}
	}

	/** The camera's next preview frame shows a QR code of text; false when no preview runs. */
	public static boolean show(String text) throws Exception {
		Camera camera = started;
		if (camera == null) {
			return false;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height / 2, size.height / 2);
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 0xff);
		int left = (size.width - code.getWidth()) / 2, top = (size.height - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				if (code.get(x, y)) {
					frame[(top + y) * size.width + left + x] = 0;
				}
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		return true;
	}

	/**
	 * The host's camera (ACTION_IMAGE_CAPTURE: a 320x240 shot saved to EXTRA_OUTPUT), gallery
	 * (ACTION_GET_CONTENT/ACTION_PICK: the media store's picture 1) or crop screen (a 150x150 picture
	 * in "data") answers the intent from started for a result; false for any other intent.
	 */
	public static boolean answer(Activity from, Intent intent) throws Exception {
		String action = String.valueOf(intent.getAction());
		Intent result;
		if (action.equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
			Uri shot = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			if (shot != null) {
				try (FileOutputStream out = new FileOutputStream(shot.getPath())) {
					picture(320, 240).compress(Bitmap.CompressFormat.PNG, 100, out);
				}
			}
			result = null;
		} else if (action.equals(Intent.ACTION_GET_CONTENT) || action.equals(Intent.ACTION_PICK)) {
			result = new Intent().setData(Uri.parse("content://media/external/images/media/1"));
		} else if (action.equals("com.android.camera.action.CROP")) {
			result = new Intent().putExtra("data", picture(150, 150));
		} else {
			return false;
		}
		shadowOf(from).receiveResult(intent, Activity.RESULT_OK, result);
		return true;
	}

	private static Bitmap picture(int width, int height) {
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFF1E88E5);
		return picture;
	}
}
