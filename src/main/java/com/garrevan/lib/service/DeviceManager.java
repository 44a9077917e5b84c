/*
 * Keeps one shared in-memory list of the user's saved devices and a separate list of virtual
 * devices, and keeps that list, the local database (through DBUtil) and the type registry in
 * DeviceTypeManager in step. initDevice fills the list from the database for a user. addDevice,
 * remove and updateDeviceList then merge, delete or prune entries, writing each change to the
 * database. setDeviceOnline and setDeviceOffline flip a device's WAN or LAN flag, ask
 * MessageManager for its status and announce the change through Global and ActionUtil. Access to
 * the real list is mostly guarded by locking on the list object itself, which getDeviceListByName
 * also does on the list returned by getDeviceList.
 */
package com.garrevan.lib.service;

import android.content.ContentValues;

import com.garrevan.lib.data.DBUtil;
import com.garrevan.lib.domain.Device;
import com.garrevan.lib.domain.DeviceType;
import com.garrevan.lib.util.ActionUtil;
import com.garrevan.lib.util.DeviceLoadUtil;
import com.garrevan.lib.util.Global;
import com.garrevan.lib.util.ID;
import com.garrevan.lib.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Device control class
 * 
 */
public class DeviceManager {
    private static final String TAG = DeviceManager.class.getSimpleName();
    /**
     * The order of this list is the position that getDeviceByPos, getDevicePos, setDefaultDevice
     * and getDefualtDevice work with.
     */
    private ArrayList<Device> deviceList;              // 真实设备
    /**
     * Virtual devices are never written to the database and are never locked. They are reached
     * only through addVirtualDevice, getVirtualDevice, clearVirtual and releaseMemory.
     */
    private ArrayList<Device> virtualList;             // 虚拟设备
    
    /**
     * 单例
     */
    private static class SingleDeviceManager {
        /**
         * The holder class is initialised the first time instance() reads this field, so the one
         * manager is created lazily and exactly once by the JVM's class-initialisation rules.
         */
        private static DeviceManager manager = new DeviceManager();
    }
    
    private DeviceManager() {
        deviceList = new ArrayList<Device>();
        virtualList = new ArrayList<Device>();
    }
    
    public static DeviceManager instance() {
        return SingleDeviceManager.manager;
    }
    
    /**
     * 初始化已经收藏的设备
     * @param user
     */
    public void initDevice(String user) {
        Log.i(TAG, "init device...");
        
        // The return value is discarded here, so the call matters only for what it does inside
        // DBUtil. It runs before the device rows are read.
        DBUtil.getInstance().getLocalGroupList();       // 先获取本地组合
        
        synchronized (deviceList) {
            // Clearing first makes a repeated call replace the list instead of appending
            // duplicates.
            deviceList.clear();
            List<Device> devicesArray = DBUtil.getInstance().getDevice(user);
            
            for (Device device: devicesArray) {
                // Devices whose type and version fail DeviceLoadUtil.localCheck are left out of
                // memory, but nothing is deleted from the database here.
                if (DeviceLoadUtil.localCheck(device.getType(), device.getVersion())) {
                    deviceList.add(device);
                    // Each kept type gets a registry entry if none exists yet. It is built with
                    // the same flag values that addDeviceType uses when localCheck passes.
                    DeviceType deviceType = DeviceTypeManager.instance().get(device.getType());
                    if (deviceType == null) {
                        deviceType = new DeviceType(device.getType(), device.getVersion(), true, false, false);
                        DeviceTypeManager.instance().add(deviceType);
                    }
                }
            }
        }
    }
    
    public void refreshDevice(String deviceId) {
        // getDevice also accepts an id with the "_main_" prefix. An unknown id makes the whole
        // method do nothing.
        Device device = getDevice(deviceId);
        if (device != null) {
            device.setFirstShow(false);
            ContentValues value = new ContentValues();
            value.put("NEW", "0");
            DBUtil.getInstance().updateDevice(device.getId(), value);
            Global.instance().sendMsg(ID.DEVICE_LOGO_REFRESH);
        }
        
    }
    
    
    /**
     * 设置所有设备离线
     */
    public void devicesOffline() {
        synchronized (deviceList) {
            for (Device device: deviceList) {
                // setDeviceOffline locks deviceList again on the same thread, which is allowed
                // because Java monitors are reentrant. It changes only flags and never the list
                // itself, so this loop keeps iterating safely.
                setDeviceOffline(device.getId(), true);
            }
        }
    }
    
    /**
     * 设置单个设备离线
     * @param did
     * @param isWan         true:外网离线  false:局域网离线
     */
    public void setDeviceOffline(String did, boolean isWan) {
        Device device = getDevice(did);
        if (device != null) {                               // 存在
            // In the WAN case only the online flag changes. In the LAN case
            // ActionUtil.deviceLanChange is also told. Each flag is changed and logged only when
            // it was set before.
            if( isWan ) {
                if( device.isOnline() ) {
                    device.setOnline(false);
                    Log.i(TAG, "Device ["+did+"] 在外网下线" );
                }
            }
            else {
                if( device.isLanOnline() ) {
                    device.setLanOnline(false);
                    ActionUtil.deviceLanChange(did, false);
                    Log.i(TAG, "Device ["+did+"] 在局域网下线" );
                }
            }
            // A device whose pid is "1" is treated as a parent: every device whose pid equals its
            // id gets the same flag cleared and its own DEVICE_OFFLINE message. For example,
            // taking "G1" (pid "1") offline also drops a device with pid "G1". getPid() must not
            // return null here.
            if (device.getPid().equals("1")) {
                synchronized (deviceList) {
                    for (Device tmp : deviceList) {
                        if (tmp.getPid().equals(did)) {
                             if( isWan) {
                                 tmp.setOnline(false);
                             }
                             else {
                                 tmp.setLanOnline(false);
                             }
                            Global.instance().sendMsg(ID.DEVICE_OFFLINE, tmp.getId());
                            ActionUtil.deviceOnlineChange(tmp.getId());
                        }
                    }
                }
            }
            
            // The message for the device itself is sent on every call, even when its flag was
            // already cleared, so repeated calls repeat the broadcast.
            Global.instance().sendMsg(ID.DEVICE_OFFLINE, did);
            ActionUtil.deviceOnlineChange(device.getId());
            
        }
    }
    
    /**
     * 设置单个设备在线
     * @param did
     * @param isWan          true:外网上线  false:局域网上线
     */
    public void setDeviceOnline(String did, boolean isWan) {
        Device device = getDevice(did);                     // 查找设备
        if (device != null) {
            if (isWan) {                                    // 外网上线
                // For WAN, a status query is sent when there is no status yet, when the last query
                // failed, or when the device is not yet WAN-online. For LAN, a query is always
                // sent.
                if (device.getStatus()==null ||  (device.isQueryFailed()) ) {
                    MessageManager.instance().queryDeviceStatus(did);
                }
                else {
                    if (!device.isOnline() && isWan)
                        MessageManager.instance().queryDeviceStatus(did);
                }
                
            }
            else {
                MessageManager.instance().queryDeviceStatus(did);
            }
            
            // The flag is set only after the query decision above, because that decision reads
            // isOnline(). Setting it earlier would stop the query for a device coming back online.
            if (isWan) {                                 // 外网上线
                if (!device.isOnline()) {
                    device.setOnline(true);
                    Log.i(TAG, "Device ["+did+"] 在外网上线", true);
                }
            }
            else {                                       // 局域网上线
                if (!device.isLanOnline()) {
                    device.setLanOnline(true);
                    ActionUtil.deviceLanChange(did, true);
                    Log.i(TAG, "Device ["+did+"] 在局域网上线", true);
                }
            }
            
            // These notifications are sent on every call for a known device, whether or not a flag
            // actually changed.
            Global.instance().sendMsg(ID.DEVICE_ONLINE, did);   // 发送上线消息
            ActionUtil.deviceOnlineChange(device.getId());
            ActionUtil.onlyLanOnlineChange(device.getId());
        }
    }
    
    /**
     * 列表设备中是否有局域网在线的设备
     * @return
     */
    public boolean hasOnlineInLan() {
        synchronized(deviceList) {
            // Returns on the first LAN-online device; an empty list gives false.
            for (Device device : deviceList) {
                if (device.isLanOnline()) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * 重新加载所有设备缓存
     */
    public void reloadAllDevice() {
        // Dropping the cached containers and roots of each device makes them be built again. The
        // language resources are then cleared and reloaded for every registered type.
        for (Device device: deviceList) {
            device.setPreviewContainer(null);
            device.setMainContainer(null);
            device.setMainRoot(null);
            device.setPreviewRoot(null);
        }
        
        I18nManager.clear();
        for (DeviceType deviceType: DeviceTypeManager.instance().getDeviceTypeList()) {
            I18nManager.loadResource(deviceType);
        }
    }
    
    /**
     * 添加设备
     * @param device 设备
     */
    public void addDevice(Device device) {
        synchronized (deviceList) {
            // Devices are merged by id. An existing entry keeps its own object and online state,
            // and only its name, version and pid are copied from the incoming device.
            Device old = getDevice(device.getId());
            if (old != null) {
                // The database is written only when the name or version differ. The pid is updated
                // in memory only.
                if (!old.getName().equals(device.getName()) || !old.getVersion().equals(device.getVersion())) {
                    ContentValues value = new ContentValues();
                    value.put("NAME", device.getName());
                    value.put("VERSION", device.getVersion());
                    DBUtil.getInstance().updateDevice(old.getId(), value);
                }
                
                old.setName(device.getName());
                old.setVersion(device.getVersion());
                old.setPid(device.getPid());
            }
            else {
                // A new device is appended to the end of the list and stored under the current
                // user's username.
                deviceList.add(device);
                DBUtil.getInstance().addDevice(device, Global.instance().getUser().getUsername());
            }
            
            /*
             * 如果设备在线
             */
            if (device.isOnline()) {                         // 设备在线
                // The incoming object's online flag decides this branch. A new online device only
                // gets a status query and is not announced. An existing one goes through
                // setDeviceOnline, which acts on the stored entry.
                if (old == null) {                              // 设备为新增
                    MessageManager.instance().queryDeviceStatus(device.getId());    // 查询设备状态
                }
                else {                                      // 设备存在
                    setDeviceOnline(device.getId(), true);      // 设备状态在线
                }
            }
            else {                                          // 设备离线
                // A new offline device needs nothing more. An existing one is marked WAN-offline,
                // which also announces it.
                if (old != null)                                // 设备存在
                    setDeviceOffline(device.getId(), true);     // 设置设备外网不在线
            }
            
            // This may start loading the type's resources and always refreshes the stored type
            // version.
            DeviceTypeManager.instance().addDeviceType(device);          // 增加机型状态
        }
    }
    
    /**
     * 加入设备到虚拟设备列表
     * @param device
     */
    public void addVirtualDevice(Device device) {
        // There is no duplicate check: adding the same id twice keeps both, and getVirtualDevice
        // returns the first.
        virtualList.add(device);
    }
    
    /**
     * 清空虚拟设备
     */
    public void clearVirtual() {
        // Only the preview and main containers are released here; the roots are cleared in
        // releaseMemory and reloadAllDevice.
        for (Device device : virtualList) {
            device.setPreviewContainer(null);
            device.setMainContainer(null);
        }
        virtualList.clear();
    }
    
    /**
     * 获得虚拟设备
     * @param deviceId
     * @return
     */
    public Device getVirtualDevice(String deviceId) {
        for (Device device: virtualList) {
            // This is an exact id match with no "_main_" prefix handling, unlike getDevice.
            if (device.getId().equals(deviceId)) {
                return device;
            }
        }
        return null;
    }
    
    /**
     * 删除设备
     * @param deviceId
     */
    public void remove(String deviceId) {
        if (deviceId == null)
            return;
        
        synchronized (deviceList) {
            for (Device device: deviceList) {
                if (device.getId().equals(deviceId)) {
                    // The database row for the current user is deleted before the entry leaves the
                    // list. An id not in the list changes nothing.
                    DBUtil.getInstance().delDevice(device.getId(), Global.instance().getUser().getUsername());
                    deviceList.remove(device);          // 将设备移除列表
                    // Leaving the loop right after removing is what avoids a
                    // ConcurrentModificationException from the for-each iterator.
                    break;
                }
            }
        }
    }
    
    /**
     * 清空设备列表
     */
    public void clear() {
        // The device-type registry is emptied too, while deviceList is still locked. The database
        // is left untouched.
        synchronized (deviceList) {
            for (Device device: deviceList) {
                device.setPreviewContainer(null);
                device.setMainContainer(null);
            }
            deviceList.clear();
            
            DeviceTypeManager.instance().clear();
        }
    }

    /**
     * 释放界面对象
     */
    public void releaseMemory() {
        // Devices stay in the list; only their four UI references are released. Virtual devices
        // are then dropped entirely.
        synchronized (deviceList) {
            for (Device device : deviceList) {
                device.setPreviewContainer(null);
                device.setMainContainer(null);
                device.setMainRoot(null);
                device.setPreviewRoot(null);
            }
        }
        
        clearVirtual();
    }

    /**
     * 获得设备列表
     * @return
     */
    public ArrayList<Device> getDeviceList() {
        // This returns the live list, not a copy. Callers that iterate it should lock on it, as
        // the methods here do.
        return deviceList;
    }
    
    /**
     * 获取列表设备
     * @param deviceName
     * @return
     */
    public ArrayList<Device> getDeviceList(String deviceName) {
        // Matching is by exact name. The result is a new list, which is empty when nothing
        // matches.
        ArrayList<Device> arrayList = new ArrayList<Device>();
        synchronized (deviceList) {
            for (Device device : deviceList) {
                if (device.getName().equals(deviceName)) {
                    arrayList.add(device);
                }
            }
        }
        return arrayList;
    }
    
    /**
     * 获取名称包含在语音识别结果中的设备
     * @param speechResult
     * @return
     */
    public List<Device> getDeviceListByName(String speechResult) {
        List<Device> arrayList = new ArrayList<Device>();
        // This refers to the same singleton list as the field, since the constructor is private
        // and instance() returns this manager.
        ArrayList<Device> deviceList = DeviceManager.instance().getDeviceList();
        synchronized (deviceList) {
            for (Device device : deviceList) {
                // A device matches when its whole name occurs in the recognised text. For example,
                // "turn on lamp" matches a device named "lamp". A device with an empty name would
                // match any text.
                if (speechResult.contains(device.getName()))
                    arrayList.add(device);
            }
        }
        return arrayList;
    }
    
    /**
     * 设备列表是否为空
     * @return
     */
    public boolean empty() {
        synchronized (deviceList) {
            return deviceList == null || deviceList.size() == 0;
        }
    }
    
    /**
     * 根据ID获取设备，ID可能带有"_main_"前缀
     * @param id
     * @return
     */
    public Device getDevice(String id) {
        if (id == null) {
            return null;
        }
        
        String tmpId = id;
        // Only one leading "_main_" is removed: "_main_A1" becomes "A1". "_main__main_A1" becomes
        // "_main_A1" and will not match.
        if (id.startsWith("_main_")) {
            tmpId = id.substring("_main_".length());
        }
          
        synchronized (deviceList) {
            for (Device aDeviceList : deviceList) {
                if (aDeviceList.getId().equals(tmpId)) {
                    return aDeviceList;
                }
            }
        }
        
        return null;
    }
    
    /**
     * 获取指定位置处的设备
     * @param i 设备位置
     * @return
     */
    public Device getDeviceByPos(int i) {
        synchronized (deviceList) {
            // An index outside the list, for example -1 or size(), gives null instead of throwing.
            if (i < 0 || i >= deviceList.size()) {
                return null;
            }
            return deviceList.get(i);
        }
    }
    
    /**
     * 获取设备的位置
     * @param dst 设备
     * @return 设备的位置,-1 没有找到设备
     */
    public int getDevicePos(Device dst) {
        synchronized (deviceList) {
            // Entries are compared by id, not by object identity, so a different Device object
            // with the same id is found. The first match wins.
            for (int i = 0; i < deviceList.size(); i++) {
                Device src = deviceList.get(i);
                if (src.getId().equals(dst.getId())) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * 是否存在指定类型的设备
     * @param deviceType
     * @return
     */
    public boolean queryDeviceByType(String deviceType) {
        synchronized (deviceList) {
            for (Device device: deviceList) {
                // This returns true as soon as any device has the given type; device types must
                // not be null.
                if (device.getType().equals(deviceType)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * 根据最新接受到的列表更新设备列表
     * @param list 接受到的设备列表
     */
    public void updateDeviceList(List<Device> list) {
        // When the counts are equal, the list is not compared at all and only the type check runs.
        // So an incoming list with the same count but different ids removes nothing.
        if (list.size() == deviceList.size()) {
            DeviceTypeManager.instance().checkAllDevice();
        } else {
            // 删除本地已经取消收藏的设备  
            List<Device> delDevice = new ArrayList<Device>();                    // 在此循环中，不能进行删除设备的操作
            synchronized (deviceList) {
                for (Device device : deviceList) {
                    boolean isExist = false;
                    for (Device newDevice : list) {
                        // A local device whose id is absent from the incoming list is collected
                        // and its database row is deleted for the current user.
                        if (newDevice.getId().equals(device.getId())) {           // 云端收藏列表包含此设备
                            isExist = true;
                            break;
                        }
                    }
                    
                    if (!isExist) {
                        delDevice.add(device);
                        DBUtil.getInstance().delDevice(device.getId(), Global.instance().getUser().getUsername());
                    }
                }
                deviceList.removeAll(delDevice);                          // 移除已经取消收藏的设备
            }
            // The type check runs on both branches, after any pruning.
            DeviceTypeManager.instance().checkAllDevice();
        }
    }
    
    /**
     * 设置默认设备
     * @param pos 设备位置
     */
    public void setDefaultDevice(int pos) {
        synchronized (deviceList) {
            for (int i = 0; i < deviceList.size(); i++) {
                Device device = deviceList.get(i);
                // Each device that is no longer chosen has its default flag and ISDEFAULT column
                // cleared. The chosen one is written even if it was already default. For example,
                // pos 2 with a default at 0 writes "0" for device 0 and "1" for device 2. A pos
                // outside the list clears all defaults and sets none.
                if (pos == i) {
                    device.setDefault(true);
                    ContentValues value = new ContentValues();
                    value.put("ISDEFAULT", "1");
                    DBUtil.getInstance().updateDevice(device.getId(), value);
                    Log.e(TAG, "Default device is " + device.getId() + "-" + device.getName());
                } else if (device.isDefault()) {
                    device.setDefault(false);
                    ContentValues value = new ContentValues();
                    value.put("ISDEFAULT", "0");
                    DBUtil.getInstance().updateDevice(device.getId(), value);
                }
            }
        }
    }
    
    /**
     * 获取第一个默认设备
     * 
     * @return 默认设备位置 , -1无设备
     */
    public int getDefualtDevice() {
        int defPos = 0;
        synchronized (deviceList) {
            // The result is the index of the first device marked default.
            for (defPos = 0; defPos < deviceList.size(); defPos++) {
                if (deviceList.get(defPos).isDefault()) {
                    return defPos;
                }
            }
        }
        
        // When no device is marked, a non-empty list falls back to position 0 and an empty list
        // gives -1. Nothing is written back as default.
        if (deviceList.size() > 0) {
            defPos = 0;
            Log.e(TAG, "没有默认设置，选择第一个设备作为默认设备.");
        } else {
            defPos = -1;
        }
        return defPos;
    }
    
    /**
     * 查询所有设备状态
     */
    public void queryAllDevStatus() {
        synchronized(deviceList) {
            for (Device d : deviceList) {
                // Only WAN-online devices are queried.
                if( d.isOnline() ) {
                    MessageManager.instance().queryDeviceStatus(d.getId());
                }
            }
        }
    }
}
