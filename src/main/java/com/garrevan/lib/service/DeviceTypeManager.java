/*
 * Keeps a registry of DeviceType entries, looked up by type string, that records whether each
 * type's configuration files are loading, finished or detail-checked, and starts DeviceLoadUtil
 * work when needed. DeviceManager registers types through add and addDeviceType. checkDevice,
 * checkAllDevice and reCheckDevice then move each type forward: an unfinished type that is not
 * loading gets load() and is marked loading, and a finished type gets one detail check, recorded
 * with setCheckDetail(true). The status queries return false or 0 for a null device or an
 * unregistered type.
 */
package com.garrevan.lib.service;

import com.garrevan.lib.domain.Device;
import com.garrevan.lib.domain.DeviceType;
import com.garrevan.lib.util.DeviceLoadUtil;
import com.garrevan.lib.util.FileUtil;
import com.garrevan.lib.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DeviceTypeManager {
    private static final String TAG = DeviceTypeManager.class.getSimpleName();
    /**
     * The list is guarded by locking on itself, and getDeviceTypeList hands out the live list.
     */
    private List<DeviceType> deviceTypeList;
    
    private DeviceTypeManager() {
        deviceTypeList = new ArrayList<DeviceType>();
    }
    
    private static class SingleDeviceTypeManager {
        /**
         * Lazy singleton holder: the manager is created once, on the first call to instance().
         */
        private static DeviceTypeManager manager = new DeviceTypeManager();
    }
    
    public static DeviceTypeManager instance() {
        return SingleDeviceTypeManager.manager;
    }
    
    /**
     * 根据机型获取设备类型
     * @param type 机型
     * @return 设备类型
     */
    public DeviceType get(String type) {
        // A null or empty type returns null without scanning. Otherwise the first entry with an
        // equal type wins.
        if (type == null || type.length() == 0) {
            return null;
        }
        
        synchronized (deviceTypeList) {
            for (DeviceType deviceType : deviceTypeList) {
                if (deviceType.getType().equals(type)) {
                    return deviceType;
                }
            }
        }
        
        return null;
    }
    
    /**
     * 获取设备类型列表
     * @return 设备类型列表
     */
    public List<DeviceType> getDeviceTypeList() {
        return deviceTypeList;
    }
    
    /**
     * 增加设备类型
     * @param deviceType 设备类型
     */
    public void add(DeviceType deviceType) {
        synchronized (deviceTypeList) {
            // There is no duplicate check; the callers in these files call get first and add only
            // when it returns null.
            deviceTypeList.add(deviceType);
        }
    }
    
    /**
     * 增加设备机型
     * @param device 设备
     */
    public void addDeviceType(Device device) {
        DeviceType deviceType = get(device.getType());
        if (deviceType == null) {                               // 机型不存在
            // For an unregistered type, localCheck decides. When it passes, the type is built with
            // flags (true, false, false) and its language resources and config are loaded at once.
            // Otherwise it is built with (false, false, true) and nothing is loaded here.
            if (DeviceLoadUtil.localCheck(device.getType(), device.getVersion())) {
                deviceType = new DeviceType(device.getType(), device.getVersion(), true, false, false);
                I18nManager.loadResource(deviceType);
                ConfigManager.loadConfig(deviceType);
            }
            else {
                deviceType = new DeviceType(device.getType(), device.getVersion(), false, false, true);
            }
            
            add(deviceType);
        }
        // The stored version follows the latest device seen, including for types that were already
        // registered.
        deviceType.setVersion(device.getVersion());
    }
    
    /**
     * 检查设备状态（单个设备）
     * @param device 设备
     */
    public void checkDevice(Device device) {
        DeviceType deviceType = get(device.getType());      // 获取机型
        
        if (deviceType != null) {                           // 机型存在
            deviceType.setVersion(device.getVersion());
            
            // A finished type gets its detail check once. An unfinished type that is not already
            // loading starts a load and is then marked loading, so a second call does not start
            // another.
            if (deviceType.isLoadFinish()) {                // 下载已经完成
                if (!deviceType.isCheckDetail()) {      // 未检查详情
                    DeviceLoadUtil util = new DeviceLoadUtil(deviceType);
                    util.checkDetail();
                    deviceType.setCheckDetail(true);
                }
            } else {
                if (!deviceType.isLoading()) {          // 不在加载中
                    new DeviceLoadUtil(deviceType).load();
                    deviceType.setLoading(true);
                }
            }
        } else {
            // For an unregistered type, check() decides. When it passes, the resources are loaded,
            // the details are checked and the type is marked finished at once. Otherwise it is
            // only marked loading, and load() is not called on this path.
            deviceType = new DeviceType(device.getType(), device.getVersion(), false, false, true);
            
            DeviceLoadUtil util = new DeviceLoadUtil(deviceType);
            if (util.check()) {
                I18nManager.loadResource(deviceType);
                ConfigManager.loadConfig(deviceType);
                util.checkDetail();
                deviceType.setLoadFinish();
            } else {
                deviceType.setLoading(true);
            }
            add(deviceType);
        }
    }
    
    /**
     * 检查所有设备信息文件
     */
    public void checkAllDevice() {
        ArrayList<DeviceType> localModels = new ArrayList<DeviceType>();
        synchronized (deviceTypeList) {
            for (DeviceType deviceType: deviceTypeList) {
                // A finished type not yet checked is downloaded again when its zip is missing from
                // the sdcard, or else queued for the batch check below. Either way it is marked
                // checked so the next pass skips it.
                if (deviceType.isLoadFinish()) {
                    if (!deviceType.isCheckDetail()) {  
                        if( !FileUtil.sdcardFileExist("", deviceType.getZipFileName())) {
                            Log.e( TAG, "设备的配置压缩包不存在，直接下载！"+deviceType.getZipFileName() );
                            DeviceLoadUtil util = new DeviceLoadUtil(deviceType);
                            util.load();
                        }
                        else {
                            localModels.add(deviceType);
                        }
                        deviceType.setCheckDetail(true);
                    }
                } else {                                // 未加载完成
                    if (!deviceType.isLoading()) {      // 未加载
                        DeviceLoadUtil util = new DeviceLoadUtil(deviceType);
                        util.load();
                        deviceType.setLoading(true);
                    }
                }
            }
        }
        
        // The batch detail check runs outside the lock, over the collected types. The list may be
        // empty.
        DeviceLoadUtil loadUtil = new DeviceLoadUtil();
        loadUtil.checkAllDetail(localModels);
    }
    
    /**
     * 重新检查设备信息文件
     */
    public void reCheckDeviceTypes() {
        synchronized (deviceTypeList) {
            for (DeviceType deviceType: deviceTypeList) {
                // Types that are loading are left alone. For the others, localCheck chooses
                // between localCheck() and clearStatus(), and checkAllDevice then acts on the new
                // state.
                if (!deviceType.isLoading()) {           // 不在加载中
                    if (DeviceLoadUtil.localCheck(deviceType.getType(), deviceType.getVersion())) {
                        deviceType.localCheck();
                    }
                    else {
                        deviceType.clearStatus();
                    }
                }
            }
        }
        
        checkAllDevice();
    }
    
    /**
     * 重新检查单个设备配置文件版本
     * @param type 机型
     */
    public void reCheckDevice(DeviceType type) {
        // This follows the same steps as checkDevice's registered-type branch, but on a given type
        // and without updating its version.
        if (type.isLoadFinish()) {
            if (!type.isCheckDetail()) {            // 未检查详情
                DeviceLoadUtil util = new DeviceLoadUtil(type);
                util.checkDetail();
                type.setCheckDetail(true);
            }
        } else {
            if (!type.isLoading()) {                
                DeviceLoadUtil deviceUtil = new DeviceLoadUtil(type);
                deviceUtil.load();
                type.setLoading(true);
            }
        }
    }
    
    /**
     * 设备配置文件是否加载完成
     * @param device 设备
     * @return 完成标识
     */
    public boolean isLoadFinished(Device device) {
        if (device != null) {
            DeviceType deviceType = get(device.getType());
            if (deviceType != null) {
                return deviceType.isLoadFinish();
            }
        }
        
        return false;
    }
    
    /**
     * 是否正在加载
     * @param device 设备
     * @return
     */
    public boolean isLoading(Device device) {
        if (device != null) {
            DeviceType deviceType = get(device.getType());
            if (deviceType != null) {
                return deviceType.isLoading();
            }
        }
        
        return false;
    }
    
    /**
     * 设置是否加载
     * @param type 设备类型
     * @param isLoading 加载标识
     */
    public void setLoading(String type, boolean isLoading) {
        // An unknown type is ignored.
        DeviceType deviceType = get(type);
        if (deviceType != null) {
            deviceType.setLoading(isLoading);
        }
    }
    
    /**
     * 配置文件加载进度
     * @param device 设备
     * @return 进度
     */
    public int getPercent(Device device) {
        if (device != null) {
            DeviceType deviceType = this.get(device.getType());
            if (deviceType != null) {
                return deviceType.getPercent();
            }
        }
        // A null device or an unregistered type reports 0.
        return 0;
    }
    
    /**
     * 清空机型列表
     */
    public void clear() {
        synchronized (deviceTypeList) {
            deviceTypeList.clear();
        }
    }
}
