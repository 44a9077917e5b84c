/*
 * Holds one firmware update offer for a device, covering both the cloud and module versions.
 * handle treats the offer as pushed and runs only when login is saved; handleCheck treats it as a
 * check result. Both take the id from "did" or "gid" and reject unknown devices or any OTA status
 * other than 0. Both then fill the fields through getDidOrGid and parseJson, set style, attach
 * this object to the device and post it through Global. getJson turns the offer into a "pushrom"
 * request carrying the new versions and the did/to pair.
 */
package com.garrevan.lib.message;

import com.garrevan.lib.domain.Device;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Util;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ModuleUpdateMessage extends Message implements Serializable {
	public static final String TAG = ModuleUpdateMessage.class.getSimpleName();
	private static final long serialVersionUID = -8940058166696216842L;

	private String cloudVersion;
	private String newCloudVersion;
	private String moduleVersion;
	private String newModuleVersion;
	private String versionInfo;
	private String moduleVersionInfo;
	private int versionType;
	private int moduleVersionType;
	private String versionTime;
	private String moduleTime;
	private String did;
	/**
	 * to and mid are declared here and their accessors are overridden, so the request uses these
	 * fields.
	 */
	private String to;
	private String mid;
	private String name;
	private int style;

	public ModuleUpdateMessage() {
		this.cmd = "pushrom";
		// Example: if nid is 1234 and the random value is 0.567, it becomes 56, giving "123456";
		// the suffix runs from 0 to 99, so its digit count varies.
		this.mid = String.valueOf(Global.nid()) + (int) (Math.random() * 100);
	}

	public boolean handleCheck(JSONObject json) throws JSONException {
		// "did" wins over "gid"; a gid value is stored in did as well.
		if (json.has("did")) {
			this.did = json.getString("did");
		} else if (json.has("gid")) {
			did = json.getString("gid");
		}
		Device device = DeviceManager.instance().getDevice(did);
		// A rejected offer is neither attached to the device nor posted.
		if (device == null || device.getOtaStatus() != 0)
			return false;

		this.name = device.getName();
		// Must run after did is known, because it derives to from the device record.
		getDidOrGid();
		parseJson(json);
		// The style tells receivers a check result from a pushed offer, which handle tags with
		// MODEULE_UPDATE_POST.
		style = ID.MODEULE_UPDATE_CHECK;
		device.setUpgradeMsg(this);
		Global.instance().sendMsg(ID.MSG_MODULE, this);
		return true;
	}

	@Override
	public boolean handle(JSONObject json) throws JSONException {
		// Pushed offers are ignored entirely unless login is saved.
		if (!Global.instance().isSaveLogin())
			return false;
		if (json.has("did")) {
			this.did = json.getString("did");
		} else if (json.has("gid")) {
			did = json.getString("gid");
		}
		Device device = DeviceManager.instance().getDevice(did);
		if (device == null || device.getOtaStatus() != 0)
			return false;

		this.name = device.getName();
		getDidOrGid();
		parseJson(json);
		style = ID.MODEULE_UPDATE_POST;
		device.setUpgradeMsg(this);
		Global.instance().sendMsg(ID.MSG_MODULE, this);
		return true;
	}

	@Override
	public String getJson() {
		String json = Util.getJsonString(new String[] { "cmd", "mid", "version", "modVersion", "did", "to" }, new Object[] {
				"pushrom", mid, newCloudVersion, newModuleVersion, did, to });
		return json;
	}

	/**
	 * For a sub-device, to becomes the parent id and did the device's own id. Otherwise to is the
	 * device id and did is left as is. An unknown device changes neither.
	 */
	public void getDidOrGid() {
		Device device = DeviceManager.instance().getDevice(did);
		if (device != null) {
			if (device.isSubDevice()) {
				to = device.getPid();
				did = device.getId();
			} else {
				to = device.getId();
			}
		}
	}

	/**
	 * Every key is optional, and an absent key leaves the previous value. Because one try covers
	 * all keys, a type error stops the rest: a non-integer "versionPushType" leaves every later
	 * field unread.
	 */
	public void parseJson(JSONObject json) {
		try {
			if (json.has("version"))
				cloudVersion = json.getString("version");
			if (json.has("newVersion"))
				newCloudVersion = json.getString("newVersion");
			if (json.has("modVersion"))
				moduleVersion = json.getString("modVersion");
			if (json.has("newModVersion"))
				newModuleVersion = json.getString("newModVersion");
			if (json.has("versionInfo"))
				versionInfo = json.getString("versionInfo");
			if (json.has("modVersionInfo"))
				moduleVersionInfo = json.getString("modVersionInfo");
			if (json.has("versionPushType"))
				versionType = json.getInt("versionPushType");
			if (json.has("modVersionPushType"))
				moduleVersionType = json.getInt("modVersionPushType");
			if (json.has("versionUptime"))
				versionTime = json.getString("versionUptime");
			if (json.has("modVersionUptime"))
				moduleTime = json.getString("modVersionUptime");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public String getCloudVersion() {
		return cloudVersion;
	}

	public void setCloudVersion(String cloudVersion) {
		this.cloudVersion = cloudVersion;
	}

	public String getNewCloudVersion() {
		return newCloudVersion;
	}

	public void setNewCloudVersion(String newCloudVersion) {
		this.newCloudVersion = newCloudVersion;
	}

	public String getModuleVersion() {
		return moduleVersion;
	}

	public void setModuleVersion(String moduleVersion) {
		this.moduleVersion = moduleVersion;
	}

	public String getNewModuleVersion() {
		return newModuleVersion;
	}

	public void setNewModuleVersion(String newModuleVersion) {
		this.newModuleVersion = newModuleVersion;
	}

	public String getVersionInfo() {
		return versionInfo;
	}

	public void setVersionInfo(String versionInfo) {
		this.versionInfo = versionInfo;
	}

	public String getModuleVersionInfo() {
		return moduleVersionInfo;
	}

	public void setModuleVersionInfo(String moduleVersionInfo) {
		this.moduleVersionInfo = moduleVersionInfo;
	}

	public int getVersionType() {
		return versionType;
	}

	public void setVersionType(int versionType) {
		this.versionType = versionType;
	}

	public int getModuleVersionType() {
		return moduleVersionType;
	}

	public void setModuleVersionType(int moduleVersionType) {
		this.moduleVersionType = moduleVersionType;
	}

	public String getVersionTime() {
		return versionTime;
	}

	public void setVersionTime(String versionTime) {
		this.versionTime = versionTime;
	}

	public String getModuleTime() {
		return moduleTime;
	}

	public void setModuleTime(String moduleTime) {
		this.moduleTime = moduleTime;
	}

	@Override
	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did;
		// Recomputes to at once, so to always follows the latest did.
		getDidOrGid();
	}

	@Override
	public String getTo() {
		return to;
	}

	@Override
	public void setTo(String to) {
		this.to = to;
	}

	@Override
	public String getMid() {
		return mid;
	}

	@Override
	public void setMid(String mid) {
		this.mid = mid;
	}

	public int getStyle() {
		return style;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void timeout() {

	}

}
