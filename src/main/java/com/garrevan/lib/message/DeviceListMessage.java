/*
 * Asks for the device and group lists with "getDevs" and is marked for resending. handle turns
 * "devlist" into Device objects: plain devices get pid "0", gateways pid "1", and each gateway's
 * sub devices take the gateway id as pid. Each device is registered with DeviceManager and
 * collected for one updateDeviceList call. Offline messages are then fetched once, and "group"
 * entries are written to the database and given to GroupManager. A reply with neither key
 * broadcasts failure and falls back to the base handler.
 */
package com.garrevan.lib.message;

import com.garrevan.lib.data.DBUtil;
import com.garrevan.lib.domain.Device;
import com.garrevan.lib.domain.Group;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.GroupManager;
import com.garrevan.lib.service.MessageManager;
import com.garrevan.lib.util.ActionUtil;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceListMessage extends Message {

    public DeviceListMessage() {
        this.needResend = true;
        cmd = "getDevs";
    }

    @Override
    public boolean handle(JSONObject object) throws JSONException {
        if (object.has("devlist") || object.has("group")) {
            if (object.has("devlist")) {
                List<Device> list = new ArrayList<Device>();
                JSONArray jsonArray = object.getJSONArray("devlist");
                JSONObject tempObj = null;
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each element must be a JSON object; any other value throws
                    // ClassCastException, which is not caught here.
                    tempObj = (JSONObject) jsonArray.get(i);
                    // Entries lacking "online" or "model" are skipped; those with neither
                    // did/dname nor gid/gname are built but never registered.
                    if (tempObj.has("online") && tempObj.has("model")) {
                        Device device = new Device();
                        device.setType(tempObj.getString("model"));
                        device.setOnline(tempObj.getBoolean("online"));
                        // A missing "version" throws and aborts the whole parse: devices already
                        // passed to addDevice stay registered, but updateDeviceList is not called.
                        device.setVersion(tempObj.getString("version"));
                        // Message id is Global.nid() followed by a random 0 to 99; if nid gave
                        // "123" and random gave 0.456, the result is "12345".
                        device.setMsgId(new StringBuilder().append(Global.nid()).append((int) (Math.random() * 100)).toString());

                        if (tempObj.has("did") && tempObj.has("dname")) {
                            device.setId(tempObj.getString("did"));
                            device.setName(tempObj.getString("dname"));
                            device.setPid("0");
                            DeviceManager.instance().addDevice(device);
                            list.add(device);
                        } else if (tempObj.has("gid") && tempObj.has("gname")) {
                            // a gateway entry; its sub devices carry the gateway id as pid
                            device.setId(tempObj.getString("gid"));
                            device.setName(tempObj.getString("gname"));
                            device.setPid("1");
                            DeviceManager.instance().addDevice(device);
                            list.add(device);

                            if (tempObj.has("devs")) {
                                JSONArray jsonArray2 = tempObj.getJSONArray("devs");
                                for (int j = 0; j < jsonArray2.length(); j++) {
                                    device = new Device();
                                    JSONObject tempObj2 = (JSONObject) jsonArray2.get(j);
                                    // Sub devices need all four keys; others are silently left
                                    // out.
                                    if (tempObj2.has("online") && tempObj2.has("model") && tempObj2.has("did") && tempObj2.has("dname")) {
                                        device.setType(tempObj2.getString("model"));
                                        device.setOnline(tempObj2.getBoolean("online"));
                                        device.setVersion(tempObj2.getString("version"));
                                        device.setMsgId(new StringBuilder().append(Global.nid()).append((int) (Math.random() * 100)).toString());
                                        device.setId(tempObj2.getString("did"));
                                        device.setName(tempObj2.getString("dname"));
                                        // The parent's gid becomes the pid, so isSubDevice is true
                                        // unless that gid is "0" or "1".
                                        device.setPid(tempObj.getString("gid"));
                                        DeviceManager.instance().addDevice(device);
                                        list.add(device);
                                    }
                                }
                            }
                        }
                    }
                }

                DeviceManager.instance().updateDeviceList(list);

                // Offline messages are requested only while the flag is still false; setting it
                // afterwards makes later list replies skip this.
                if (!Global.instance().isGetOffline()) {
                    MessageManager.instance().getOffLineMessage();
                    Global.instance().setGetOffline(true);
                }
            }

            if (object.has("group")) {
                ArrayList<Group> groups = new ArrayList<Group>();
                JSONArray array = object.getJSONArray("group");
                JSONObject tempObj = null;
                for (int i = 0; i < array.length(); i++) {
                    tempObj = array.getJSONObject(i);
                    Group group = new Group();
                    if (tempObj.has("id")) {
                        group.setGroupId(tempObj.getInt("id"));
                    }
                    if (tempObj.has("name")) {
                        group.setName(tempObj.getString("name"));
                    }
                    if (tempObj.has("dids")) {
                        HashSet<String> dids = new HashSet<String>();
                        JSONArray deviceArray = tempObj.getJSONArray("dids");
                        for (int j = 0; j < deviceArray.length(); j++) {
                            // The HashSet drops repeats: ["a","a","b"] gives two ids.
                            dids.add(deviceArray.getString(j));
                        }
                        group.setDids(dids);
                    }

                    // Each group's device mapping is written as it is parsed, before the full
                    // group list is saved and passed to GroupManager.
                    DBUtil.getInstance().insertMapSetData(group.getGroupId(), group.getDids());
                    groups.add(group);
                }

                DBUtil.getInstance().updateAllGroup(groups);
                GroupManager.instance().updateGroupList(groups);
            }

            Global.instance().sendMsg(ID.GET_DEVICE_LIST_OK);

        } else {
            // Failure is broadcast before the base handler runs, and the base handler decides the
            // return value.
            Global.instance().sendMsg(ID.GET_DEVICE_LIST_FAIL);
            return super.handle(object);
        }
        return true;
    }

    @Override
    public void timeout() {
        // Reacts only while sendCount is at most 1; later timeouts produce no dialog close or
        // broadcast.
        if (sendCount <= 1) {
            ActionUtil.closeDialog();
            Global.instance().sendMsg(ID.GET_DEVICE_LIST_TIMEOUT);
        }
    }

}
