// Stand-in (not app code) for the app's cloud server, with the stand-in LAN device beside it: the
// login server, the long connection and the HTTP server on 127.0.0.1, state seeded from
// stubs/data/seed.json. Tests start it in-process on free ports; main() starts it on fixed ports for
// a manual run (see README, "Stand-ins").
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import standin.device.DeviceStates;
import standin.device.StandInDevice;

public class StandInServer {
	private State state;
	private LinkServer links;
	private HttpApi http;
	private StandInDevice device;
	private int loginPort, longPort, httpPort;

	/** Starts the three servers (0 = a free port) and the stand-in device on free ports; returns {login, long, http}. */
	public int[] start(Path dataDir, int loginPort, int longPort, int httpPort) throws IOException {
		return start(dataDir, loginPort, longPort, httpPort, 0, 0, 0);
	}

	/** As above, with the device's discovery (UDP), AP provisioning (TCP) and smart-config (UDP) ports. */
	public int[] start(Path dataDir, int loginPort, int longPort, int httpPort, int searchPort, int apPort, int smartPort)
			throws IOException {
		state = new State(DeviceStates.readJson(dataDir.resolve("seed.json")));
		links = new LinkServer(state);
		state.pusher = links;
		this.longPort = links.start(longPort, false);
		this.loginPort = links.start(loginPort, true);
		http = new HttpApi(state, dataDir);
		this.httpPort = http.start(httpPort);
		state.httpBase = "http://127.0.0.1:" + this.httpPort;
		device = new StandInDevice(state.devices);
		device.server = state::lan;
		device.start(searchPort, apPort, smartPort);
		return new int[] { this.loginPort, this.longPort, this.httpPort };
	}

	public void stop() {
		if (device != null) {
			device.stop();
		}
		if (http != null) {
			http.stop();
		}
		if (links != null) {
			links.stop();
		}
	}

	public int loginPort() {
		return loginPort;
	}

	public int longPort() {
		return longPort;
	}

	public int httpPort() {
		return httpPort;
	}

	public StandInDevice device() {
		return device;
	}

	// ---------------------------------------------------------------- settings

	/** The host the login reply names for the long connection and HTTP URLs use (default 127.0.0.1; an emulator needs 10.0.2.2). */
	public void setAdvertisedHost(String host) {
		links.advertisedHost = host;
		state.httpBase = "http://" + host + ":" + httpPort;
	}

	/** How often the server sends {0} on each long connection (default 10 s). */
	public void setHeartbeatMillis(long ms) {
		links.heartbeatMillis = ms;
	}

	/** The pause between two otaPost pushes of an upgrade (default 1 s). */
	public void setOtaStepMillis(long ms) {
		state.otaStepMillis = ms;
	}

	/** Offers an app update: versioninfo answers this code (default 0 = none) and serves the APK at its url. */
	public void setAppVersion(int code, String version, String note, Path apk) {
		http.versionCode = code;
		http.versionName = version;
		http.versionNote = note;
		http.apk = apk;
	}

	// ---------------------------------------------------------------- pushes and device changes

	/** A device reports faults: a "fault" push (fids "3,5") to its users and on its LAN links. */
	public void pushFault(String did, String fids) {
		state.pushFault(did, fids);
	}

	/** Publishes an official message (type 1: content fetched by id, 2: url shown); returns its msgId. */
	public String pushOfficial(String title, String contentHtml, int type, String url) {
		return state.pushOfficial(title, contentHtml, type, url);
	}

	/** Sends the device's upgrade offer (seed.json "ota") as a pushrom push; false when it is up to date. */
	public boolean pushOffer(String did) {
		return state.pushOffer(did);
	}

	/** The device goes on or off line: online/offline push to its users; offline also drops its LAN links. */
	public void setDeviceOnline(String did, boolean online) {
		state.devices.setOnline(did, online);
	}

	/** The device itself changes a value (a post push to its users and LAN links); alarm adds "alarm":1 and keeps it offline. */
	public void setDeviceValue(String did, String dvid, String value, boolean alarm) {
		Map<String, String> v = new HashMap<>();
		v.put(dvid, value);
		state.devices.set(did, v, alarm);
	}

	/** A share code of a device, as GET /v1.0/share/{did} hands it to one of its users. */
	public String share(String username, String did) {
		return state.share(username, did);
	}

	/** Kicks an account (its phone or username) out: {"cmd":"kickout"} on its long connections, which then close. */
	public void kickOut(String usr) {
		JsonObject u = state.user(usr);
		if (u != null) {
			links.kickOut(State.str(u, "username"), null);
		}
	}

	/** Closes every long connection (the app then logs in again). */
	public void dropConnections() {
		links.dropAll();
	}

	// ---------------------------------------------------------------- reads for tests

	/** The last SMS code /v1.0/user/valcode was given for a phone. */
	public String lastValcode(String phone) {
		return state.lastValcode(phone);
	}

	public String value(String did, String dvid) {
		DeviceStates.Dev d = state.devices.get(did);
		synchronized (state.devices) {
			return d == null ? null : d.values.get(dvid);
		}
	}

	public DeviceStates.Dev deviceState(String did) {
		return state.devices.get(did);
	}

	/** username -> 1 host / 0 client; empty when unbound. */
	public Map<String, Integer> deviceUsers(String did) {
		return state.usersOf(did);
	}

	/** The dids (top-level) bound to a user. */
	public java.util.List<String> devices(String username) {
		return state.dids(username);
	}

	/** The stored account (password as md5) of a username or telephone, or null. */
	public JsonObject user(String usr) {
		return state.user(usr);
	}

	public JsonArray groups(String username) {
		return state.groups(username);
	}

	public JsonArray rules(String username) {
		return state.rules(username);
	}

	public JsonArray feedback() {
		synchronized (state) {
			return state.feedback.deepCopy();
		}
	}

	/**
	 * Runs the stand-ins for a manual run: [--data DIR] [--login 9000] [--long 9001] [--http 8080]
	 * [--search 7684] [--ap 7681] [--smart 7683] [--host 127.0.0.1].
	 */
	public static void main(String[] args) throws Exception {
		Map<String, String> a = new HashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			a.put(args[i].replaceFirst("^--", ""), args[i + 1]);
		}
		StandInServer s = new StandInServer();
		s.start(Paths.get(a.getOrDefault("data", "stubs/data")), port(a, "login", 9000), port(a, "long", 9001),
				port(a, "http", 8080), port(a, "search", 7684), port(a, "ap", 7681), port(a, "smart", 7683));
		if (a.containsKey("host")) {
			s.setAdvertisedHost(a.get("host"));
		}
		System.out.println("Stand-in server: login tcp 127.0.0.1:" + s.loginPort() + ", long tcp " + s.longPort() + ", http "
				+ s.httpPort());
		System.out.println("Stand-in device: search udp 127.0.0.1:" + s.device.searchPort() + ", AP tcp " + s.device.apPort()
				+ ", smart config udp " + s.device.smartConfigPort());
		Thread.currentThread().join();
	}

	private static int port(Map<String, String> a, String key, int def) {
		return a.containsKey(key) ? Integer.parseInt(a.get(key)) : def;
	}
}
