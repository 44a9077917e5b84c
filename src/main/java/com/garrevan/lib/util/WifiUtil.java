package com.garrevan.lib.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Wifi scan, state and connection helper over WifiManager. SSIDs are handled without the quotes
 * Android puts around them. Cipher index (checkWifiCipherIndex, sent to a device as "auth"):
 * 0 open, 1 WEP, 2 WPA-PSK, 3 WPA2-PSK, -1 network not in the last scan.
 */
@SuppressWarnings("deprecation")
public class WifiUtil {

	private static final String TAG = WifiUtil.class.getSimpleName();

	public static final int CIPHER_UNKNOWN = -1;
	public static final int CIPHER_NONE = 0;
	public static final int CIPHER_WEP = 1;
	public static final int CIPHER_WPA = 2;
	public static final int CIPHER_WPA2 = 3;

	/** How long isConnectWifiSuccess waits for the network, in ms. */
	private static final long CONNECT_WAIT = 20000;

	private WifiManager wifiManager;

	public WifiUtil(Context context) {
		this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public boolean isWifiEnable() {
		return wifiManager.isWifiEnabled();
	}

	public void openWifi() {
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
	}

	public void startScan() {
		wifiManager.startScan();
	}

	/** The networks of the last scan, strongest first, each name once. */
	public ArrayList<String> getmWifiSSIDList() {
		List<ScanResult> results = scanResults();
		Collections.sort(results, new Comparator<ScanResult>() {
			@Override
			public int compare(ScanResult a, ScanResult b) {
				return b.level - a.level;
			}
		});
		ArrayList<String> list = new ArrayList<String>();
		for (ScanResult result : results) {
			if (result.SSID != null && result.SSID.length() > 0 && !list.contains(result.SSID)) {
				list.add(result.SSID);
			}
		}
		return list;
	}

	private List<ScanResult> scanResults() {
		List<ScanResult> results = wifiManager.getScanResults();
		return results == null ? new ArrayList<ScanResult>() : new ArrayList<ScanResult>(results);
	}

	/** The saved networks; removing one from this list forgets it on the phone. */
	public List<WifiConfiguration> getConfiguration() {
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		List<WifiConfiguration> list = new ArrayList<WifiConfiguration>() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean remove(Object o) {
				if (o instanceof WifiConfiguration && super.remove(o)) {
					wifiManager.removeNetwork(((WifiConfiguration) o).networkId);
					wifiManager.saveConfiguration();
					return true;
				}
				return false;
			}

			/** Also the path of an iterator's remove. */
			@Override
			public WifiConfiguration remove(int index) {
				WifiConfiguration config = super.remove(index);
				wifiManager.removeNetwork(config.networkId);
				wifiManager.saveConfiguration();
				return config;
			}
		};
		if (configs != null) {
			list.addAll(configs);
		}
		return list;
	}

	public WifiInfo getCurrWifiInfo() {
		return wifiManager.getConnectionInfo();
	}

	/** The network the phone is on, or null. */
	public String getCurrentSSID() {
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info == null || info.getSSID() == null) {
			return null;
		}
		String ssid = unquote(info.getSSID());
		return ssid.length() == 0 || "<unknown ssid>".equals(ssid) ? null : ssid;
	}

	public int checkWifiCipherIndex(String ssid) {
		for (ScanResult result : scanResults()) {
			if (ssid != null && ssid.equals(result.SSID)) {
				String cap = result.capabilities == null ? "" : result.capabilities;
				if (cap.contains("WPA2") || cap.contains("RSN")) {
					return CIPHER_WPA2;
				} else if (cap.contains("WPA")) {
					return CIPHER_WPA;
				} else if (cap.contains("WEP")) {
					return CIPHER_WEP;
				}
				return CIPHER_NONE;
			}
		}
		return CIPHER_UNKNOWN;
	}

	/** The saved network of this name, or null. */
	public WifiConfiguration isExsits(String ssid) {
		if (ssid == null) {
			return null;
		}
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		if (configs != null) {
			for (WifiConfiguration config : configs) {
				if (config.SSID != null && ssid.equals(unquote(config.SSID))) {
					return config;
				}
			}
		}
		return null;
	}

	/**
	 * Starts joining the network: with a password it is saved anew (secured as the scan shows, WPA
	 * when unknown), with null the saved network is used. True when the phone took the request;
	 * isConnectWifiSuccess waits for the link.
	 */
	public boolean connect(String ssid, String password) {
		if (ssid == null) {
			return false;
		}
		openWifi();
		int networkId;
		WifiConfiguration old = isExsits(ssid);
		if (password == null) {
			if (old == null) {
				Log.e(TAG, "没有保存的网络:" + ssid);
				return false;
			}
			networkId = old.networkId;
		} else {
			if (old != null) {
				wifiManager.removeNetwork(old.networkId);
			}
			networkId = wifiManager.addNetwork(createConfig(ssid, password, checkWifiCipherIndex(ssid)));
			if (networkId == -1) {
				Log.e(TAG, "添加网络失败:" + ssid);
				return false;
			}
			wifiManager.saveConfiguration();
		}
		boolean enabled = wifiManager.enableNetwork(networkId, true);
		wifiManager.reconnect();
		return enabled;
	}

	private WifiConfiguration createConfig(String ssid, String password, int cipher) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		if (cipher == CIPHER_NONE) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (cipher == CIPHER_WEP) {
			config.wepKeys[0] = "\"" + password + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		} else {
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		}
		return config;
	}

	/** Waits (up to 20 s) until the phone is on the network and has an address. */
	public boolean isConnectWifiSuccess(String ssid) {
		long end = System.currentTimeMillis() + CONNECT_WAIT;
		while (System.currentTimeMillis() < end) {
			WifiInfo info = wifiManager.getConnectionInfo();
			if (ssid != null && ssid.equals(getCurrentSSID()) && info != null && info.getIpAddress() != 0) {
				return true;
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return false;
	}

	private static String unquote(String ssid) {
		if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			return ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}
}
