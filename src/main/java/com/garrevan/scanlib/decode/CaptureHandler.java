/*
 * Main-looper handler tied to the preview surface. surfaceCreated opens and starts the camera and
 * a new decode thread. restart asks for a single preview frame and sends it to that thread, and
 * handleMessage reads the reply. A failed decode asks for another frame; a success passes the text
 * on and requests none, so the caller must call restart to scan again. close, reached on failure
 * or when the surface is destroyed, queues the thread's quit and releases the camera.
 */
package com.garrevan.scanlib.decode;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.garrevan.scanlib.R;

import java.io.IOException;

/**
 * 扫描界面的Handler：把扫描布局(activity_capture)放进界面的容器，预览面就绪时打开摄像头，
 * 每次取一帧预览交给解码线程(DecodeHandler)，解不出再取下一帧；解出时响一声(raw/beep)，
 * 把文字交给 ResultListener。预览面销毁时关闭摄像头和解码线程。
 */
public class CaptureHandler extends Handler implements SurfaceHolder.Callback {
	private static final String TAG = CaptureHandler.class.getSimpleName();

	public interface ResultListener {
		void onScanResult(String text);

		/** 摄像头打不开(没有摄像头或没有权限) */
		void onCameraError();
	}

	private final Context context;
	private final ResultListener listener;
	private Camera camera;
	private Camera.Size previewSize;
	private DecodeHandler decodeHandler;

	public CaptureHandler(Context context, ViewGroup container, ResultListener listener) {
		super(Looper.getMainLooper());
		this.context = context;
		this.listener = listener;
		// With attachToRoot true, inflate returns the container itself, so the preview view is
		// looked up inside it.
		View capture = LayoutInflater.from(context).inflate(R.layout.activity_capture, container, true);
		((SurfaceView) capture.findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Camera.open returns the first back-facing camera, or null when there is none.
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("没有后置摄像头");
			}
			camera.setPreviewDisplay(holder);
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "打开摄像头失败", e);
			// Releases whatever was opened before the failure, so a camera that opened but could
			// not take the surface is not left held.
			close();
			listener.onCameraError();
			return;
		}
		// 竖屏显示；解码不受方向影响
		camera.setDisplayOrientation(90);
		// Read once here and sent with each frame, because the decoder needs the frame's width and
		// height.
		previewSize = camera.getParameters().getPreviewSize();
		camera.startPreview();
		// Each new surface gets its own decode thread; close ends the previous one.
		HandlerThread thread = new HandlerThread("decode");
		thread.start();
		decodeHandler = new DecodeHandler(thread.getLooper(), this);
		restart();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		close();
	}

	/** 取下一帧预览去解码，例如识别出的内容被拒绝后继续扫描 */
	public void restart() {
		if (camera == null) {
			return;
		}
		// A one-shot callback delivers at most one frame per call, so frames are decoded one at a
		// time.
		camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] data, Camera c) {
				decodeHandler.obtainMessage(R.id.decode, previewSize.width, previewSize.height, data).sendToTarget();
			}
		});
	}

	@Override
	public void handleMessage(Message msg) {
		// 摄像头已关闭时丢弃迟到的解码结果
		if (camera == null) {
			return;
		}
		if (msg.what == R.id.decode_succeeded) {
			beep();
			listener.onScanResult((String) msg.obj);
		} else if (msg.what == R.id.decode_failed) {
			restart();
		}
	}

	private void beep() {
		MediaPlayer player = MediaPlayer.create(context, R.raw.beep);
		// 无法播放时为null，只是不响
		if (player != null) {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		}
	}

	private void close() {
		if (decodeHandler != null) {
			// The quit message is queued behind any frame already sent, so the decode thread
			// finishes that frame before it stops.
			decodeHandler.sendEmptyMessage(R.id.quit);
			decodeHandler = null;
		}
		if (camera != null) {
			// The callback is removed before the preview stops, so no frame is handed over after
			// the decode handler is dropped.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
