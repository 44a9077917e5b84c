/*
 * Models one device: identity, type-derived codes, cloud and LAN online flags, a JSON status
 * document and two XML layout containers. setType splits a validated type string into symbol,
 * firm, product and model, which getZipFileName and getFolderName join into names. setStatus
 * stores the status and appends locally computed entries, updateStatus then overwrites entries by
 * dvid, and getValueByDvid reads them. setStatus has to come first: before it, updateStatus only
 * logs and getValueByDvid returns null.
 */
package com.garrevan.lib.domain;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.garrevan.lib.data.DBUtil;
import com.garrevan.lib.message.ModuleUpdateMessage;
import com.garrevan.lib.service.ConfigManager;
import com.garrevan.lib.service.XmlContainer;
import com.garrevan.lib.util.FileUtil;
import com.garrevan.lib.util.Log;
import com.garrevan.lib.util.ProductCatalog;
import com.garrevan.lib.util.TYPE;
import com.garrevan.lib.util.Util;
import com.garrevan.lib.widget.Config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;

public class Device {

    private static final String TAG = Device.class.getSimpleName();

    private String id;
    private String type;
    private String name;//设备昵称
    private String version;
    private boolean online;
    private String pin;
    private boolean lanOnline;
    private String firm;
    private String product;
    private String model;
    private String symbol;
    private boolean isDefault = false;
    /**
     * "0" marks a standalone device and "1" a gateway; any other value is a parent gateway id,
     * which isSubDevice treats as a sub device.
     */
    private String pid = "0";
    private boolean noPreview = false;
    private boolean needReQuery;
    private ModuleUpdateMessage upgradeMsg = null;
    private String msgId;
    private int otaStatus;
    private Node mainRoot;
    private Node previewRoot;
    private JSONObject status;
    /**
     * Starts true and is cleared only by setStatus, so a device whose status never arrived reads
     * as failed.
     */
    private boolean queryFailed = true;
    private boolean host = false;

    private XmlContainer previewContainer;
    private XmlContainer mainContainer;

    private boolean isFirstShow = true;

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        // An invalid type changes nothing, and the derived fields keep their earlier values, which
        // are null on a new Device.
        if (Util.validateDeviceType(type)) {
            this.type = type;
            // Fixed slices: for "ABCDEFGHIJK" symbol is "ABC", firm "DEF", product "GHI" and model
            // "JK".
            symbol = type.substring(0, 3);
            firm = type.substring(3, 6);
            product = type.substring(6, 9);
            model = type.substring(9);
        }
    }

    public String getModel() {
        return model;
    }

    public String getType() {
        return type;
    }

    public String getSymbol() {
        return symbol;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    /**
     * Using the slices above with version "1.2", this gives "DEF_GHI_JK_1.2.zip"; if setType never
     * succeeded, StringBuilder writes "null" in each missing place.
     */
    public String getZipFileName() {
        return new StringBuilder().append(firm).append("_")
                .append(product).append("_").append(model).append("_")
                .append(version).append(".zip").toString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProduct() {
        return product;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getId() {
        return id;
    }

    public boolean isLanOnline() {
        return lanOnline;
    }

    public void setLanOnline(boolean lanOnline) {
        this.lanOnline = lanOnline;
    }

    public boolean isFirstShow() {
        return isFirstShow;
    }

    public void setFirstShow(boolean isFirst) {
        this.isFirstShow = isFirst;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getFolderName() {
        return new StringBuilder().append(firm).append("_")
                .append(product).append("_").append(model).toString();
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public ModuleUpdateMessage getUpgradeMsg() {
        return upgradeMsg;
    }

    public void setUpgradeMsg(ModuleUpdateMessage upgradeMsg) {
        this.upgradeMsg = upgradeMsg;
    }

    public int getOtaStatus() {
        return otaStatus;
    }

    public void setOtaStatus(int otaStatus) {
        this.otaStatus = otaStatus;
    }

    public Drawable getConfigIcon() {
        Config config = ConfigManager.getConfig(type);
        if (config != null && config.getLogo() != null) {
            // A logo is loaded only when a Config exists for this type and names one; otherwise
            // the result is null.
            return FileUtil.loadImgFromCache(id, config.getLogo());
        }

        return null;
    }

    public Drawable getModelIcon() {
        return ProductCatalog.instance().getIcon(type);
    }

    public Bitmap getModelBitmap() {
        return ProductCatalog.instance().getIconBitmap(type);
    }

    public boolean isSubDevice() {
        // Gives "5" true, "0" and "1" false; pid must not be null because equals is called on it.
        if (!pid.equals("0") && !pid.equals("1")) {
            return true;
        }

        return false;
    }

    public boolean isQueryFailed() {
        return queryFailed;
    }

    public void setQueryFailed(boolean queryFailed) {
        this.queryFailed = queryFailed;
    }

    public void setStatus(JSONObject status) {
        this.status = status;
        // Cleared even when the new status is null, so a null status still counts as not failed.
        queryFailed = false;
        try {
            if (this.status != null) {
                // The array is taken from the stored object, so the entries below are appended
                // inside the caller's JSONObject. A missing "values" key throws, is caught, and
                // nothing is appended.
                JSONArray array = this.status.getJSONArray("values");
                if (array != null) {
                    // append local-only entries: LAN state, unread count, reachability and LAN-only state
                    JSONObject object = new JSONObject();
                    // The four entries are computed from the flags at this moment; set online and
                    // lanOnline before calling, because later flag changes are not reflected until
                    // another setStatus or updateStatus.
                    if (isLanOnline()) {
                        object.put("dvid", String.valueOf(TYPE.DVID_LAN_CHANGE));
                        object.put("value", "1");
                    } else {
                        object.put("dvid", String.valueOf(TYPE.DVID_LAN_CHANGE));
                        object.put("value", "0");
                    }
                    array.put(object);

                    object = new JSONObject();
                    // Unread count comes from the local database for this device id.
                    int count = DBUtil.getInstance().getUnReadMsgCount(id);
                    object.put("dvid", String.valueOf(TYPE.DVID_NOTIFY_CHANGE));
                    object.put("value", String.valueOf(count));
                    array.put(object);

                    object = new JSONObject();
                    // Reachable if either path is up: online false and lanOnline true gives 1 here
                    // and 1 for the LAN-only entry below.
                    if (isOnline() || isLanOnline()) {
                        object.put("dvid", String.valueOf(TYPE.DVID_ONLINE_CHANGE));
                        object.put("value", "1");
                    } else {
                        object.put("dvid", String.valueOf(TYPE.DVID_ONLINE_CHANGE));
                        object.put("value", "0");
                    }
                    array.put(object);

                    object = new JSONObject();
                    if (!isOnline() && isLanOnline()) {
                        object.put("dvid", String.valueOf(TYPE.DVID_ONLY_LAN_ONLINE));
                        object.put("value", "1");
                    } else {
                        object.put("dvid", String.valueOf(TYPE.DVID_ONLY_LAN_ONLINE));
                        object.put("value", "0");
                    }
                    array.put(object);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Incoming entries only replace existing ones: an update whose dvid is not already present is
     * dropped, not appended.
     */
    public void updateStatus(JSONObject status) {
        if (this.status == null) {
            // Without a prior setStatus the update is ignored apart from this log.
            Log.e(TAG, "device status not return");
        } else {
            if (status.has("values")) {
                try {
                    JSONArray updateArray = status.getJSONArray("values");
                    JSONObject updateState = null;
                    JSONObject oldState = null;
                    for (int i = 0; i < updateArray.length(); i++) {
                        updateState = updateArray.getJSONObject(i);
                        JSONArray oldArray = this.status.getJSONArray("values");
                        for (int j = 0; j < oldArray.length(); j++) {
                            oldState = oldArray.getJSONObject(j);

                            // dvids are compared as integers through getInt, which also reads
                            // numeric strings, so "7" matches 7; only the first match is replaced.
                            if (updateState.getInt("dvid") == oldState
                                    .getInt("dvid")) {
                                oldArray.put(j, updateState);
                                break;
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A bad entry stops the loop, but replacements already made stay in place.
                    e.printStackTrace();
                }
            }
        }
    }

    public JSONObject getStatus() {
        return status;
    }

    /**
     * Searches the "values" array of status for the first entry with a matching dvid. A missing
     * key throws, is caught, and null is returned.
     */
    public String getValueByDvid(String dvid) {
        String value = null;

        if (status == null) {
            Log.e(TAG, "device status not set");
            return null;
        }

        try {
            JSONArray array = status.getJSONArray("values");
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                // Unlike updateStatus, this match is by string, so "07" does not find an entry
                // stored as "7".
                if (entry.optString("dvid").equals(dvid)) {
                    value = entry.getString("value");
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (value == null) {
            Log.e(TAG, "no such dvid:" + dvid);
        }

        return value;
    }

    public boolean isNoPreview() {
        return noPreview;
    }

    public void setNoPreview(boolean noPreview) {
        this.noPreview = noPreview;
    }

    public XmlContainer getPreviewContainer() {
        return previewContainer;
    }

    public void setPreviewContainer(XmlContainer previewContainer) {
        // Passing null clears the old container before dropping it; passing a new one replaces the
        // old one without clearing it.
        if (previewContainer == null && this.previewContainer != null) {
            this.previewContainer.clear();
            this.previewContainer = null;
        } else {
            this.previewContainer = previewContainer;
        }
    }

    public XmlContainer getMainContainer() {
        return mainContainer;
    }

    public void setMainContainer(XmlContainer mainContainer) {
        // Same rule as the preview container: only a null argument triggers clear() on the
        // existing main container.
        if (mainContainer == null && this.mainContainer != null) {
            this.mainContainer.clear();
            this.mainContainer = null;
        } else {
            this.mainContainer = mainContainer;
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Device [id=").append(id).append(", name=")
                .append(name).append(", type=").append(type)
                .append(", isFirstShow=").append(isFirstShow).append("]");
        return builder.toString();
    }

    public Node getMainRoot() {
        return mainRoot;
    }

    public void setMainRoot(Node mainRoot) {
        this.mainRoot = mainRoot;
    }

    public Node getPreviewRoot() {
        return previewRoot;
    }

    public void setPreviewRoot(Node previewRoot) {
        this.previewRoot = previewRoot;
    }

    public boolean isNeedReQuery() {
        return needReQuery;
    }

    public void setNeedReQuery(boolean needReQuery) {
        this.needReQuery = needReQuery;
    }

    public boolean isHost() {
        return host;
    }

    public void setHost(boolean host) {
        this.host = host;
    }
}
