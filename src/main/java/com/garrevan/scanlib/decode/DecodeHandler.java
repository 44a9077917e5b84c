/*
 * Handler on the decode thread, built by CaptureHandler with that thread's looper. It decodes each
 * frame it receives with one reusable reader and replies with a message to the handler it was
 * given.
 */
package com.garrevan.scanlib.decode;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garrevan.scanlib.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * 解码线程的Handler：R.id.decode 带一帧预览数据(YUV, arg1 宽, arg2 高)，解出的文字以
 * R.id.decode_succeeded 交给扫描界面的Handler，解不出时回 R.id.decode_failed；R.id.quit 结束线程。
 */
public class DecodeHandler extends Handler {
	private final Handler captureHandler;
	private final MultiFormatReader reader = new MultiFormatReader();

	public DecodeHandler(Looper looper, Handler captureHandler) {
		super(looper);
		this.captureHandler = captureHandler;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == R.id.decode) {
			byte[] data = (byte[]) msg.obj;
			int width = msg.arg1, height = msg.arg2;
			// 整帧取亮度(Y)平面解码，二维码与条形码都可识别
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			try {
				// decodeWithState keeps the reader's setup between frames instead of rebuilding it
				// on each call.
				Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
				captureHandler.obtainMessage(R.id.decode_succeeded, result.getText()).sendToTarget();
			} catch (ReaderException e) {
				captureHandler.sendEmptyMessage(R.id.decode_failed);
			} finally {
				// Reset after every attempt, success or failure, so nothing carries over to the
				// next frame.
				reader.reset();
			}
		} else if (msg.what == R.id.quit) {
			// Stops this thread's loop; messages still queued behind the quit are not handled.
			getLooper().quit();
		}
	}
}
