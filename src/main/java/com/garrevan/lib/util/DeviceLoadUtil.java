/*
 * Fetches, checks and unpacks per-device configuration zip archives under Constant.SOFT_PATH, then
 * hands the unpacked device to I18nManager and ConfigManager. The static checks work from disk
 * alone. Instance methods send HttpManager requests with this object as callback, and onSuccess
 * and onFailure route the replies by request code. An MD5 reply leads to compareMd5, which either
 * starts a fresh download or re-extracts the existing archive; a file reply leads to unZipConfig,
 * which ends in loadFinished. load, loadMd5, check, checkDetail and their callbacks read
 * deviceType, so they need the one-argument constructor.
 */
package com.garrevan.lib.util;

import com.google.gson.Gson;
import com.garrevan.lib.core.ICallback;
import com.garrevan.lib.domain.DeviceType;
import com.garrevan.lib.domain.HttpParam;
import com.garrevan.lib.message.ResponseMessage;
import com.garrevan.lib.service.ConfigManager;
import com.garrevan.lib.service.HttpManager;
import com.garrevan.lib.service.I18nManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceLoadUtil implements ICallback<String> {
	private static final String TAG = DeviceLoadUtil.class.getSimpleName();

	/**
	 * Device whose archive this instance loads; it also receives the progress and finish flags.
	 */
	private DeviceType deviceType;
	/**
	 * Devices from the last checkAllDetail call; the batch MD5 reply is matched to this list by
	 * index.
	 */
	private ArrayList<DeviceType> deviceTypes = null;

	/**
	 * Leaves deviceType null, so of the request methods only checkAllDetail can be used.
	 */
	public DeviceLoadUtil() {

	}

	public DeviceLoadUtil(DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	public void load() {
		// The reply arrives in onSuccess with FILE_REQ_CODE, which unzips the archive it names.
		HttpManager.load(new HttpParam(deviceType.getLoadUrl(), TYPE.FILE_REQ_CODE, this));
	}

	public void loadMd5() {
		// The server hash comes back to onSuccess and is compared with the local archive in
		// compareMd5.
		HttpManager.load(new HttpParam(deviceType.getLatestVersionUrl(), TYPE.MD5_REQ_CODE, this));
	}

	/**
	 * 检测某个的设备是否已经有详情文件。
	 */
	public static boolean checkFile(String modelNo, String version) {
		// The folder name is built from modelNo from index 3 onward, split 3, 3 and the rest:
		// "ABC123456XY" gives "123_456_XY", and version "2" gives "123_456_XY_2.zip". A modelNo
		// shorter than 9 characters throws StringIndexOutOfBoundsException.
		String versionFolderName = modelNo.substring(3, 6) + "_" + modelNo.substring(6, 9) + "_" + modelNo.substring(9);
		String zipFolderName = versionFolderName + "_" + version + ".zip";
		File file = new File(Constant.SOFT_PATH + File.separator + zipFolderName);
		if (!file.exists()) {
			return false;
		} else {
			ZipFile zipFile = null;
			try {
				zipFile = new ZipFile(file);
				long zipFileCount = zipFile.size();
				long fileCount = FileUtil.getFileCount(new File(Constant.SOFT_PATH + File.separator + versionFolderName), false);
				Log.i(TAG, "zipFileCount=" + zipFileCount + " fileCount=" + fileCount);
				// The unpacked folder counts as complete only when its file count equals the
				// number of zip entries.
				if (zipFileCount == fileCount) {
					return true;
				} else {
					return false;
				}
			} catch (ZipException e) {
				Log.e(TAG, "zip文件已损坏，或不是zip文件");
				return false;
			} catch (IOException e) {
				Log.e(TAG, "读取zip文件出错");
				return false;
			} finally {
				// Closing in finally releases the zip handle on every return and catch path.
				if (zipFile != null) {
					try {
						zipFile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * 本地检测，不涉及到与服务器交互的部分。
	 * 
	 * @param modelNo
	 *            设备型号
	 * @param version
	 *            版本号
	 * @return 是否本地已加载现成的配置，如果为false，则需要在线加载配置信息。
	 */

	public static boolean localCheck(final String modelNo, String version) {
		boolean result = false;
		Log.i(TAG, "localCheck...");
		final String versionFolderName = modelNo.substring(3, 6) + "_" + modelNo.substring(6, 9) + "_" + modelNo.substring(9);
		final String zipFolderName = versionFolderName + "_" + version + ".zip";
		File file = new File(Constant.SOFT_PATH + File.separator + zipFolderName);
		if (!file.exists()) {
			return false;
		}
		final DeviceType dtype = new DeviceType(modelNo, version, true, false, false);
		// A complete folder is loaded at once on the calling thread.
		if (checkFile(modelNo, version)) {
			I18nManager.loadResource(dtype);
			ConfigManager.loadConfig(dtype);
			result = true;
		} else {
			// Otherwise the archive is extracted on a background thread and true is returned at
			// once, so resources and config are loaded only after that thread ends; an extraction
			// IOException is only logged.
			if (FileUtil.sdcardFileExist("", zipFolderName)) {
				new Thread("UnzipThread") {
					@Override
					public void run() {
						try {
							String pathName = Constant.SOFT_PATH + File.separator + zipFolderName;
							String file = Constant.SOFT_PATH + File.separator + versionFolderName;
							ZipUtil.unZipFolder(pathName, file);
							I18nManager.loadResource(dtype);
							ConfigManager.loadConfig(dtype);
							Log.i(TAG, "设备配置压缩包解压完成！");
						} catch (IOException e) {
							Log.e(TAG, e.getMessage());
						}
					}
				}.start();
				result = true;
			}
		}

		return result;
	}

	/**
	 * 检测该设备的详信信息是否完整。
	 */
	public boolean check() {
		Log.i(TAG, "localCheck...");
		// A missing or incomplete folder starts a download, and false means that download has only
		// been started.
		if (!checkFile(deviceType.getType(), deviceType.getVersion())) {
			Log.e(TAG, "设备的配置信息不存在，直接下载！" + deviceType.getFolderName());
			load();
			return false;
		}

		return true;
	}

	/**
	 * 检测整个配置文件包是否完整
	 */
	public void checkDetail() {
		// 获取配置包的md5信息，看看内容是否有更新
		if (!FileUtil.sdcardFileExist("", deviceType.getZipFileName())) {
			// With no local archive there is nothing to hash, so it is downloaded; otherwise
			// loadMd5 lets compareMd5 decide.
			Log.e(TAG, "设备的配置压缩包不存在，直接下载！" + deviceType.getZipFileName());
			load();
		} else {
			loadMd5();
		}
	}

	/**
	 * Sends one POST with all model types joined by commas: types "A1" and "B2" give
	 * {"models":"A1,B2"}. A null or empty list sends nothing.
	 */
	public void checkAllDetail(ArrayList<DeviceType> models) {
		this.deviceTypes = models;
		if (models == null || models.size() == 0) {
			return;
		}
		StringBuffer mds = new StringBuffer();
		for (DeviceType dt : models) {
			mds.append(dt.getType()).append(",");
		}
		// The list is non-empty here, so there is always a trailing comma to drop.
		mds.deleteCharAt(mds.length() - 1);

		HttpParam httpParam = new HttpParam(Constant.GET_ALL_MD5_URL, TYPE.MD5S_REQ_CODE, this);
		httpParam.setMethod("post");
		JSONObject jo = new JSONObject();
		try {
			jo.put("models", mds.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		httpParam.setJsonParams(jo.toString());
		HttpManager.load(httpParam);
	}

	/**
	 * On failure, the checkDetail and loading flags are cleared instead of marking the device
	 * finished.
	 */
	private void loadFinished(boolean success) {
		if (success) {
			I18nManager.loadResource(deviceType);
			ConfigManager.loadConfig(deviceType);
			deviceType.setLoadFinish(true);
		} else {
			deviceType.setCheckDetail(false);
			deviceType.setLoading(false);
		}
	}

	/**
	 * Hashes the archive of the given device, which in a batch is not this.deviceType. A mismatch
	 * downloads through a new instance bound to that device, so its callbacks update that device.
	 * A match re-extracts only when the unpacked folder is incomplete.
	 */
	private void compareMd5(DeviceType deviceType, String md5fromServer) {
		File file = new File(Constant.SOFT_PATH + File.separator + deviceType.getZipFileName());
		String fileMd5 = Util.md5(file);
		if (!fileMd5.equals(md5fromServer)) {
			Log.e(TAG, "设备[" + deviceType.getType() + "]的配置信息有有变动，需要重新下载！" + fileMd5 + "   " + md5fromServer);
			DeviceLoadUtil util = new DeviceLoadUtil(deviceType);
			util.load();
		} else {
			// 如果一致，只需检查解压后的文件是否完整。
			if (DeviceLoadUtil.checkFile(deviceType.getType(), deviceType.getVersion())) {
				Log.i(TAG, "设备[" + deviceType.getType() + "]的配置信息与服务器保持一致，无需重新下载！");
			} else {
				Log.e(TAG, "设备[" + deviceType.getType() + "]文件缺失，尝试解压旧的配置文件！");
				new DeviceLoadUtil(deviceType).unZipConfig(deviceType.getZipFileName());
			}
		}
	}

	@Override
	public void onSuccess(String resultJson, int callCode) {
		// Parsed for every request code; the batch branch also reparses the raw JSON for its
		// models array.
		ResponseMessage result = new Gson().fromJson(resultJson, ResponseMessage.class);
		if (callCode == TYPE.MD5_REQ_CODE) {
			if (result != null && result.getSuccess() == 1) {
				compareMd5(deviceType, result.getMd5());
			} else {
				Log.e(TAG, "设备[" + deviceType.getType() + "]请求md5失败，使用旧的配置文件！");
			}
		} else if (callCode == TYPE.FILE_REQ_CODE) {
			// 如果不成功，直接从sdcard加载。
			if (result.getSuccess() == 1) {
				Log.i(TAG, "文件下载成功，准备解压...");
			} else {
				Log.i(TAG, "文件下载失败，如果有旧的则使用旧的.");
			}
			// Unzipping runs whether or not the download succeeded, so an archive already on disk
			// under that name is used. If none exists, unZipConfig reports failure through
			// loadFinished.
			unZipConfig(result.getFileName());
		} else if (callCode == TYPE.MD5S_REQ_CODE) {
			if (deviceTypes == null || deviceTypes.size() <= 0) {
				return;
			}
			if (result != null && result.getSuccess() == 1) {
				try {
					JSONObject jo = new JSONObject(resultJson);
					if (jo.has("models")) {
						JSONArray jsonArray = jo.getJSONArray("models");
						if (jsonArray != null && jsonArray.length() > 0) {
							// Hashes are paired with deviceTypes by position, so a length mismatch
							// skips all comparisons.
							if (jsonArray.length() != deviceTypes.size()) {
								Log.e(TAG, "请求与返回结果的MD5大小不同");
							} else {
								for (int i = 0; i < deviceTypes.size(); i++) {
									compareMd5(deviceTypes.get(i), jsonArray.getString(i));
								}
							}
						}
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}

			} else {
				Log.e(TAG, "查询多个设备的MD5值失败.");
			}
		}
	}

	@Override
	public void onFailure(String result, int callCode) {
		switch (callCode) {
		// The existing files are kept, and deviceType flags are left unchanged.
		case TYPE.MD5_REQ_CODE:
			Log.e(TAG, "获取设备[" + deviceType.getType() + "]的压缩包的MD5失败！使用旧的配置文件");
			break;

		case TYPE.FILE_REQ_CODE:
			Log.e(TAG, "设备[" + deviceType.getType() + "]的配置信息下载失败！");
			loadFinished(false);
			break;

		default:
			break;
		}
	}

	@Override
	public void onProgress(String result, int callCode) {
		// The progress text is parsed as an integer percent; non-numeric text throws
		// NumberFormatException.
		deviceType.setPercent(Integer.parseInt(result));
	}

	/**
	 * Compares canonical paths, so a name with ".." segments that resolves outside SOFT_PATH
	 * returns false, as do null and IOException. The trailing separator on the prefix makes base
	 * "/data/soft" reject "/data/softx/a.zip".
	 */
	private static boolean isInSoftPath(String name) {
		if (name == null) {
			return false;
		}
		try {
			String base = new File(Constant.SOFT_PATH + File.separator).getCanonicalPath();
			String target = new File(Constant.SOFT_PATH + File.separator + name).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	private void unZipConfig(String zipFolderName) {
		// zipFolderName is relative to SOFT_PATH and comes from a server reply or from deviceType.
		if (!isInSoftPath(zipFolderName) || !FileUtil.sdcardFileExist("", zipFolderName)) {
			Log.e(TAG, deviceType.getType() + ":设备暂无配置信息！");
			loadFinished(false);
			return;
		}
		String versionFolderName = deviceType.getFolderName();
		try {

			if (FileUtil.sdcardFileExist("", deviceType.getFolderName())) {
				// An existing folder is replaced only after extraction into "<folder>_bak"
				// finishes, so if extraction throws, the old folder stays in place.
				ZipUtil.unZipFolder(Constant.SOFT_PATH + File.separator + zipFolderName, Constant.SOFT_PATH + File.separator + versionFolderName + "_bak");
				Log.i(TAG, "解压完成。");
				FileUtil.deleteSdcardFolder("", versionFolderName);
				Log.i(TAG, "删除原文件。");
				FileUtil.renameFolder("", versionFolderName + "_bak", versionFolderName);
				Log.i(TAG, "移动文件。");
			} else {
				long time = System.currentTimeMillis();
				// The first extraction goes straight into the target folder and is timed for the
				// log.
				ZipUtil.unZipFolder(Constant.SOFT_PATH + File.separator + zipFolderName, Constant.SOFT_PATH + File.separator + versionFolderName);
				Log.i(TAG, "设备[" + deviceType.getType() + "]配置压缩包解压完成！用时：" + (System.currentTimeMillis() - time) + "ms");
			}
			loadFinished(true);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "设备[" + deviceType.getType() + "]的配置压缩包解压失败！");
			loadFinished(false);
			return;
		}
	}
}
