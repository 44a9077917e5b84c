/*
 * Holds screen metrics in static fields filled by init(Activity), and resolves a device id to one
 * of its XmlContainers. getXmlContainer picks the container by the id's prefix: "_main_" and
 * "_virtual_" ids get the main container, other ids the preview container. clearAll drops both
 * containers from every device in DeviceManager's list. The getters return 0 until init has run.
 */
package com.garrevan.lib.service;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.garrevan.lib.domain.Device;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.Util;

public class ViewManager {
	public static final String TAG = ViewManager.class.getSimpleName();

	private static int screenWidth;
	private static int screenHeight;
	private static int statusHeight;
	
	public static final int WIDTH = 720;
	public static final int HEIGHT = 1280;
	public static final int STATUS_HEIGHT = 46;

	/**
	 * An id absent from the normal list falls back to the virtual lookup only when it starts with
	 * "_virtual_". For example, "_main_x" resolves through getDevice and returns its main
	 * container; a null id or an unknown device gives null.
	 */
	public static XmlContainer getXmlContainer(String deviceId) {
		XmlContainer manager = null;
		if (deviceId != null) {
			Device device = DeviceManager.instance().getDevice(deviceId);
			if (device == null) {
				if (deviceId.startsWith("_virtual_")) {
					device = DeviceManager.instance().getVirtualDevice(deviceId);
				}
				if (device == null) {
					return null;
				}
			}
			if (deviceId.startsWith("_main_")) {
				manager = device.getMainContainer();
			} else if (deviceId.startsWith("_virtual_")) {
				manager = device.getMainContainer();
			} else {
				manager = device.getPreviewContainer();
			}
		}
		return manager;
	}
	
	public static int getStatusHeight() {
		return statusHeight;
	}
	
	private static int initStatusHeight() {
		int statusHeight = 0;  
		try {
			// Reads the status bar dimension id by reflection from the platform's internal R
			// class; any failure leaves the height at 0.
			Class<?> clazz = Class.forName("com.android.internal.R$dimen");
			Object object = clazz.newInstance();
			int height = Integer.parseInt(clazz.getField("status_bar_height").get(object).toString());
			statusHeight = Global.instance().getContext().getResources().getDimensionPixelSize(height);
		} catch (Exception e){
			e.printStackTrace();
		}
		return statusHeight;
	}
	
	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	public static void init(Activity activity) {
		WindowManager wm = activity.getWindowManager();
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		statusHeight = initStatusHeight();
		// A zero width means no usable metrics, so all three values fall back to the 720x1280
		// defaults with a 46-pixel status bar.
		if (screenWidth == 0) {
			screenWidth = WIDTH;
			screenHeight = HEIGHT;
			statusHeight = STATUS_HEIGHT;
		}
		// When the incremental build string contains "Flyme_OS", 48dp converted to pixels is
		// subtracted from the usable height.
		boolean isFlyMe = Build.VERSION.INCREMENTAL.contains("Flyme_OS");
		if (isFlyMe) {
			screenHeight -= Util.dp2px(activity, 48);
		}
	}
	
	public static void clearAll() {
		for (Device device : DeviceManager.instance().getDeviceList()) {
			device.setPreviewContainer(null);
			device.setMainContainer(null);
		}
	}
}
