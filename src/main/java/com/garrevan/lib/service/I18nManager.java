/*
 * Keeps one translation table per device type, read from properties files, and looks up text for a
 * device id and key. loadResource() rebuilds the cache from the DeviceTypeManager type list, and
 * loadResource(DeviceType) replaces a single entry. getString maps a real device id to its type
 * through DeviceManager and reads only what is already cached. Ids prefixed "_virtual_" are loaded
 * lazily from app assets instead. Every file is named after the current locale, with zh_CN as the
 * fallback, and all methods share the one static map.
 */
package com.garrevan.lib.service;

import android.util.Log;

import com.garrevan.lib.domain.Device;
import com.garrevan.lib.domain.DeviceType;
import com.garrevan.lib.util.FileUtil;
import com.garrevan.lib.util.Global;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class I18nManager {
	private final static String TAG = I18nManager.class.getSimpleName();
    /**
     * Real devices are keyed by their type string and virtual devices by their full "_virtual_..."
     * id, both in this single map.
     */
    private static Map<String, Properties> propertiesMap = new HashMap<String, Properties>();

    /**
     * A cached virtual-device table alone is enough to make this true.
     */
    public static boolean loaded() {
        return(null != propertiesMap && 0 != propertiesMap.size());
    }

    /**
     * Returns null when the device, its table, the key or the translation is missing, so callers
     * must handle null.
     */
    public static String getString(String did, String keyWord) {
        String str = null;
        Properties properties = null;
        if (did.startsWith("_virtual_")) {
            // 虚拟设备model的国际化文件放在assets中
            properties = propertiesMap.get(did);
            if (null == properties) {
                // Strips the prefix, so "_virtual_abc" loads "abc/resources/<locale>.properties"
                // from assets.
                properties = loadVirtualPropertie(did.substring("_virtual_".length()));
                if (properties != null) {
                    // Only a non-null table is cached, so a virtual id with no table is looked up
                    // again on every call.
                    propertiesMap.put(did, properties);
                }
            }
        } else {
            // Real devices are never loaded here: their type must already be cached by
            // loadResource, or the result is null.
            Device device = DeviceManager.instance().getDevice(did);
            if (null == device || null == propertiesMap || (null == (properties = propertiesMap.get(device.getType())))
                    || (null == keyWord)) {
                return str;
            }
        }

        if (null == properties || null == keyWord) {
            return str;
        }
        // The first character of the key is dropped, e.g. "$name" reads property "name"; an empty
        // keyWord makes substring throw.
        String temp = properties.getProperty(keyWord.substring(1));
        if (null != temp) {
            try {
                // Properties.load(InputStream) reads bytes as ISO-8859-1, so turning the chars
                // back into those bytes and decoding them as UTF-8 restores text saved in UTF-8;
                // on failure str stays null.
                str = new String(temp.getBytes("ISO-8859-1"), "utf-8");
            } catch (UnsupportedEncodingException e) {
            }
        }

        return str;
    }

    public static void loadResource() {
        // Also drops the cached virtual-device tables, which are reloaded from assets on their
        // next lookup.
        propertiesMap.clear();
        for (DeviceType deviceType : DeviceTypeManager.instance().getDeviceTypeList()) {
            // When a type appears twice in the list, the first successful load is kept.
            if (propertiesMap.containsKey(deviceType.getType())) {
                continue;
            }
            Properties properties = loadProperties(deviceType);
            // Types without a readable file get no entry, and getString returns null for them.
            if (null != properties) {
                propertiesMap.put(deviceType.getType(), properties);
            }

        }
        Log.i(TAG, "国际化文件加载完成.");
    }

    public static boolean loadResource(DeviceType device) {
        if (null == propertiesMap) {
            propertiesMap = new HashMap<String, Properties>();
        }

        Properties properties = loadProperties(device);
        if (properties == null) {
            return false;
        } else {
            // The old entry for this type is replaced only on success; when loading fails, the
            // previous table stays cached.
            propertiesMap.remove(device.getType());
            propertiesMap.put(device.getType(), properties);
            Log.i(TAG, "Device type " + device.getType() + " i18n info loaded.");
            return true;
        }
    }

    /**
     * Reads "<folder>/resources/<locale>.properties" from the sdcard, e.g. locale en_US gives
     * "en_US.properties", and falls back to zh_CN.properties; returns null when neither opens.
     */
    private static Properties loadProperties(DeviceType deviceType) {
        Properties properties = new Properties();
        InputStream in = null;
        String fileName = null;
        try {
            fileName = Global.instance().getLocale().toString() + ".properties";
            in = FileUtil.readSdcardFile(deviceType.getFolderName() + File.separator + "resources",
                    fileName);
            if (null == in) {
                Log.e(TAG, "Device i18n[" + Global.instance().getLocale().toString() + "] load fail. Try load zh_CN");
                fileName = "zh_CN" + ".properties";
                in = FileUtil.readSdcardFile(deviceType.getFolderName() + File.separator + "resources", fileName);
            }

            if (null != in) {
                properties.load(in);
                return properties;
            } else {
                return null;
            }
        } catch (Exception e) {
            // When loading throws, the stream is closed and the same file (locale or zh_CN,
            // whichever was chosen) is reopened and loaded into the same table; a second failure
            // returns null.
            try {
                if (in != null) {
                    in.close();
                    in = null;
                }
                in = FileUtil.readSdcardFile(deviceType.getFolderName() + File.separator + "resources", fileName);
                properties.load(in);
            } catch (Exception e1) {
                e1.printStackTrace();
                return null;
            }
        }
        finally {
            // Runs on every exit path, including the return at 108, so the stream is closed after
            // load.
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return properties;
    }

    /**
     * Reads "<subKey>/resources/<locale>.properties" from the app assets and falls back to
     * zh_CN.properties.
     */
    private static Properties loadVirtualPropertie(String subKey) {
        Properties properties = new Properties();
        InputStream in = null;
        try {
            String fileName = subKey + "/resources/" + Global.instance().getLocale().toString() + ".properties";
            in = Global.instance().getContext().getAssets().open(fileName);
            if (null == in) {
                Log.e(TAG, "Device i18n[" + Global.instance().getLocale().toString() + "] load fail. Try load zh_CN");
                fileName = subKey + "/resources/" + "zh_CN.properties";
                in = Global.instance().getContext().getAssets().open(fileName);
            }
            if (null != in) {
                properties.load(in);
            } else {
                return null;
            }
        } catch (Exception e) {
            // AssetManager.open throws when the asset is missing, leaving in null, so the zh_CN
            // fallback for a missing locale file runs here; a failure after opening returns null
            // instead.
            if (in == null) {
                Log.e(TAG, "Device i18n[" + Global.instance().getLocale().toString() + "] load fail. Try load zh_CN");
                String fileName = subKey + "/resources/" + "zh_CN.properties";
                try {
                    in = Global.instance().getContext().getAssets().open(fileName);
                    if (null != in) {
                        properties.load(in);
                    } else {
                        return null;
                    }
                } catch (IOException e1) {
                    // When the zh_CN asset is also missing, the empty table is still returned, so
                    // getString caches it and returns null for every key.
                    e1.printStackTrace();
                }
            } else {
                e.printStackTrace();
                return null;
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return properties;
    }

    public static void clear() {
        // Empties both real and virtual entries, after which loaded() is false.
        propertiesMap.clear();
    }
}
