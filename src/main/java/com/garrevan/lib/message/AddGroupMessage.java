/*
 * Builds an addGroup request from a name, a JSON array of device ids and the message id. When the
 * reply arrives, handle lets the base class decide success, stores the group id from the reply,
 * and broadcasts success or failure through Global with this message attached.
 */
package com.garrevan.lib.message;

import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddGroupMessage extends Message {
    private String name;
    private int id;
    private JSONArray dids;

    @Override
    public String getJson() {
        return Util.getJsonString(new String[]{"cmd", "name", "dids", "mid"}, new Object[]{"addGroup", name, dids, mid});
    }

    @Override
    public boolean handle(JSONObject object) throws JSONException {
        boolean handled = super.handle(object);
        if (handled) {
            // A reply judged successful but missing "id" throws here, so neither broadcast is sent
            // and the exception leaves handle.
            setId(object.getInt("id"));
            Global.instance().sendMsg(ID.ADD_DEVICE_GROUP_SUCCESS, this);
        } else {
            Global.instance().sendMsg(ID.ADD_DEVICE_GROUP_FAIL, this);
        }

        return handled;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


    public void setDids(JSONArray dids) {
        this.dids = dids;
    }

    public JSONArray getDids() {
        return dids;
    }

}
