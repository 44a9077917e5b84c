// Host harness (not app code): the phone's WiFi, for tests and the start command (Robolectric's
// WifiManager/ConnectivityManager). onRouter(): the phone is on the router ROUTER (address
// 192.168.128.23, so smart config sends a byte 128) and the scan shows the router and a device's
// hotspot AP. network(false/true): the phone loses its network (the server's connections drop) and
// gets the router back, with Android's connectivity broadcast. The shadow: joining the hotspot
// (reconnect) drops the server's connections, as a real phone loses them on a network without
// internet. Use it with @Config(shadows = HostWifi.class).
package standin.host;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.garrevan.lib.service.MessageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

@Implements(WifiManager.class)
public class HostWifi extends ShadowWifiManager {
	public static final String ROUTER = "HomeWiFi", AP = "CloudAP_3A7F1";

	@Implementation
	protected boolean reconnect() {
		boolean joined = super.reconnect();
		if (getConnectionInfo().getSSID().contains(AP)) {
			Host.server().dropConnections();
			// a phone's join takes seconds, long after its cloud link broke: it ends once the app saw that
			long end = System.currentTimeMillis() + 5000;
			while (MessageManager.instance().isConnected() && System.currentTimeMillis() < end) {
				Host.sleep(10);
			}
		}
		return joined;
	}

	/** The phone on the router, with the router and the device's hotspot in the scan. */
	public static void onRouter() {
		Context app = RuntimeEnvironment.getApplication();
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		ShadowWifiManager wifi = shadowOf(wm);
		wifi.setScanResults(Arrays.asList(ShadowScanResult.newInstance(ROUTER, "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", -40, 2412),
				ShadowScanResult.newInstance(AP, "00:11:22:33:44:66", "[ESS]", -50, 2437)));
		WifiConfiguration saved = new WifiConfiguration();
		saved.SSID = "\"" + ROUTER + "\"";
		wm.addNetwork(saved);
		connect(true);
	}

	/**
	 * WiFi off (false): the phone has no network and its links to the server break (the server's
	 * connections drop); on (true): the phone is on the router again. Android's connectivity
	 * broadcast follows.
	 */
	public static void network(boolean on) {
		connect(on);
		if (!on) {
			Host.server().dropConnections();
		}
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI))
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
	}

	/** The WiFi on and connected to the router (address 192.168.128.23), or off with no network. */
	private static void connect(boolean on) {
		Context app = RuntimeEnvironment.getApplication();
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(on);
		WifiInfo info = ShadowWifiInfo.newInstance();
		if (on) {
			shadowOf(info).setSSID(ROUTER);
			try {
				shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] { (byte) 192, (byte) 168, (byte) 128, 23 }));
			} catch (UnknownHostException e) {
				throw new IllegalStateException(e);
			}
		}
		shadowOf(wm).setConnectionInfo(info);
		NetworkInfo net = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(on ? net : null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
	}
}
