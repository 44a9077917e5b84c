package com.garrevan.lib.domain;

import com.garrevan.lib.service.ConfigManager;
import com.garrevan.lib.util.Constant;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;

import org.json.JSONArray;

/**
 * A device model (type) and the download state of its page package: loadFinish (the unpacked
 * package is there), loading (a download runs), checkDetail (the package was checked against the
 * server's md5 since the last reset) and the download percent. Progress is announced with 2031 and
 * a finished package with 2030, both with the type as the message object.
 */
public class DeviceType {

	private String type;
	private String version;
	private boolean loadFinish;
	private boolean checkDetail;
	private boolean loading;
	private int percent;

	public DeviceType(String type, String version, boolean loadFinish, boolean loading, boolean checkDetail) {
		this.type = type;
		this.version = version;
		this.loadFinish = loadFinish;
		this.loading = loading;
		this.checkDetail = checkDetail;
	}

	public String getType() {
		return type;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean isLoadFinish() {
		return loadFinish;
	}

	public void setLoadFinish() {
		setLoadFinish(true);
	}

	/** A finished package ends the download and tells the pages to show the model (2030). */
	public void setLoadFinish(boolean loadFinish) {
		this.loadFinish = loadFinish;
		if (loadFinish) {
			loading = false;
			percent = 100;
			Global.instance().sendMsg(ID.DEVICE_LOAD_FINISHED, type);
		}
	}

	public boolean isCheckDetail() {
		return checkDetail;
	}

	public void setCheckDetail(boolean checkDetail) {
		this.checkDetail = checkDetail;
	}

	public boolean isLoading() {
		return loading;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public int getPercent() {
		return percent;
	}

	/** Download progress in percent, announced with 2031. */
	public void setPercent(int percent) {
		this.percent = percent;
		Global.instance().sendMsg(ID.DEVICE_LOADING_PERCENT, type);
	}

	/** Back to "nothing known": the next check downloads the package. */
	public void clearStatus() {
		loadFinish = false;
		loading = false;
		checkDetail = false;
		percent = 0;
	}

	/** The package is there locally; it is to be checked against the server again. */
	public void localCheck() {
		loadFinish = true;
		loading = false;
		checkDetail = false;
	}

	/** Folder of the unpacked package, firm_product_model, e.g. "GLZ_024_M01" for "300GLZ024M01". */
	public String getFolderName() {
		return type.substring(3, 6) + "_" + type.substring(6, 9) + "_" + type.substring(9);
	}

	/** The package zip, firm_product_model_version.zip. */
	public String getZipFileName() {
		return getFolderName() + "_" + version + ".zip";
	}

	public String getLoadUrl() {
		return Constant.PRODUCT_LOAD_URL + "/" + type;
	}

	/** Answers {"success":1,"md5":...} with the md5 of the newest package zip. */
	public String getLatestVersionUrl() {
		return getLoadUrl() + "/md5";
	}

	/** The dvids a scene can run as actions, from the model's config.json; null without one. */
	public JSONArray getActionDvids() {
		return ConfigManager.getDvids(type, ConfigManager.ACTIONS);
	}

	/** The dvids a scene can use as conditions, from the model's config.json; null without one. */
	public JSONArray getConditionDvids() {
		return ConfigManager.getDvids(type, ConfigManager.CONDITIONS);
	}

	public boolean isActionEmpty() {
		JSONArray array = getActionDvids();
		return array == null || array.length() == 0;
	}

	public boolean isConditionEmpty() {
		JSONArray array = getConditionDvids();
		return array == null || array.length() == 0;
	}
}
