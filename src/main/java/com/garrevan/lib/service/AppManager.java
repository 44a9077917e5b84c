package com.garrevan.lib.service;

import com.garrevan.lib.util.Constant;
import com.garrevan.lib.util.Errors;
import com.garrevan.lib.util.FileUtil;
import com.garrevan.lib.util.Log;
import com.garrevan.lib.util.ProductCatalog;

import java.io.File;

/**
 * App start-up initialisation: the app's folders on external storage and its reference data
 * (error texts and the product catalogue of catalogue id tid, loaded locally and refreshed from
 * the server in the background).
 */
public class AppManager {

	private static final String TAG = AppManager.class.getSimpleName();

	/** Folders under SOFT_PATH: start-page ad, add-device guide pictures, catalogue, log. */
	private static final String[] FOLDERS = { "AdPic", "AddPic", "products", "log" };

	/** False only when the app's storage cannot be used. */
	public static boolean init(String tid) {
		if (!FileUtil.initSdcard()) {
			Log.e(TAG, "存储卡不可用，无法创建应用目录:" + Constant.SOFT_PATH);
			return false;
		}
		for (String folder : FOLDERS) {
			File f = new File(Constant.SOFT_PATH, folder);
			if (!f.isDirectory() && !f.mkdirs()) {
				Log.e(TAG, "创建目录失败:" + f);
				return false;
			}
		}
		Errors.instance().initErrors();
		ProductCatalog.instance().initCatalog(tid);
		return true;
	}
}
