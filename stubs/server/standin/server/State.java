// Stand-in (not app code): the in-memory state of the stand-in cloud server (accounts, who owns which
// device, groups, scenes, messages, share codes, upgrades), seeded from stubs/data/seed.json. Both the
// long connection (LinkServer) and HTTP (HttpApi) read and change it, and the stand-in device's LAN
// link passes pushrom and delDev to it (lan); replies come from it.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.device.DeviceStates;
import standin.device.DeviceStates.Dev;

public class State implements DeviceStates.Listener {

	/** Sends a push to every long connection of a user; keepOffline queues it for getOffMsgs when the user has none. */
	public interface Pusher {
		void push(String username, JsonObject msg, boolean keepOffline);
	}

	/** A refused request: its errorcode goes into the reply. */
	public static class Fail extends RuntimeException {
		final String code;

		Fail(String code) {
			super(code);
			this.code = code;
		}
	}

	private static final SecureRandom RANDOM = new SecureRandom();

	final DeviceStates devices;
	volatile Pusher pusher = (u, m, k) -> {
	};
	volatile String httpBase = "http://127.0.0.1:8080";
	volatile long otaStepMillis = 1000;

	private final Map<String, JsonObject> users = new LinkedHashMap<>();
	/** did -> (username -> 1 host / 0 client), in binding order. */
	private final Map<String, LinkedHashMap<String, Integer>> owners = new HashMap<>();
	private final Map<Integer, JsonObject> groups = new LinkedHashMap<>();
	private final Map<String, JsonObject> rules = new LinkedHashMap<>();
	private final Map<String, JsonObject> officials = new LinkedHashMap<>();
	private final Map<String, List<JsonObject>> offline = new HashMap<>();
	private final Map<String, String> shares = new HashMap<>();
	private final Map<String, String> apikeys = new HashMap<>();
	private final Map<String, String> valcodes = new HashMap<>();
	private final Map<String, Deque<JsonObject>> history = new HashMap<>();
	final Map<String, byte[]> avatars = new HashMap<>();
	final JsonArray feedback = new JsonArray();
	private final JsonObject ota;
	private int nextId = 100;
	private int ruleDepth;

	State(JsonObject seed) {
		devices = DeviceStates.load(seed);
		devices.addListener(this);
		for (JsonElement e : seed.getAsJsonArray("users")) {
			JsonObject u = e.getAsJsonObject().deepCopy();
			u.addProperty("password", md5(u.get("password").getAsString()));
			users.put(u.get("username").getAsString(), u);
		}
		for (JsonElement e : seed.getAsJsonArray("devices")) {
			LinkedHashMap<String, Integer> o = new LinkedHashMap<>();
			for (JsonElement u : e.getAsJsonObject().getAsJsonArray("users")) {
				o.put(u.getAsJsonObject().get("username").getAsString(), u.getAsJsonObject().get("host").getAsInt());
			}
			owners.put(e.getAsJsonObject().get("did").getAsString(), o);
		}
		for (JsonElement e : seed.getAsJsonArray("groups")) {
			groups.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject().deepCopy());
		}
		for (JsonElement e : seed.getAsJsonArray("rules")) {
			rules.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject().deepCopy());
		}
		for (JsonElement e : seed.getAsJsonArray("official")) {
			officials.put(e.getAsJsonObject().get("msgId").getAsString(), e.getAsJsonObject().deepCopy());
		}
		for (JsonElement e : seed.getAsJsonArray("offline")) {
			JsonObject o = e.getAsJsonObject();
			offline.computeIfAbsent(o.get("username").getAsString(), k -> new ArrayList<>()).add(o.getAsJsonObject("msg"));
		}
		ota = seed.getAsJsonObject("ota");
	}

	// ---------------------------------------------------------------- helpers

	static String md5(String s) {
		return md5(s.getBytes(StandardCharsets.UTF_8));
	}

	static String md5(byte[] b) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(b)) {
				sb.append(String.format("%02x", x));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String randomCode(int n) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
		}
		return sb.toString();
	}

	static String str(JsonObject o, String key) {
		return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	static JsonObject ok() {
		JsonObject r = new JsonObject();
		r.addProperty("success", 1);
		return r;
	}

	/** A failed reply: success 0 with the error code. */
	static JsonObject fail(String code) {
		JsonObject r = new JsonObject();
		r.addProperty("success", 0);
		r.addProperty("errorcode", code);
		return r;
	}

	private static String need(JsonObject o, String key) {
		String v = str(o, key);
		if (v == null || v.isEmpty()) {
			throw new Fail("10006");
		}
		return v;
	}

	private String now() {
		return String.valueOf(System.currentTimeMillis());
	}

	// ---------------------------------------------------------------- accounts

	/** The account of a login name: the username or the telephone. */
	synchronized JsonObject account(String usr) {
		if (usr == null) {
			return null;
		}
		JsonObject u = users.get(usr);
		if (u != null) {
			return u;
		}
		for (JsonObject x : users.values()) {
			if (usr.equals(str(x, "telephone"))) {
				return x;
			}
		}
		return null;
	}

	/** Checks a login (pwd = md5 of the plain password) and returns the account's username. */
	synchronized String login(String usr, String pwd) {
		JsonObject u = account(usr);
		if (u == null || pwd == null || !pwd.equalsIgnoreCase(str(u, "password"))) {
			throw new Fail("10001");
		}
		return str(u, "username");
	}

	synchronized String apikey(String username) {
		for (Map.Entry<String, String> e : apikeys.entrySet()) {
			if (e.getValue().equals(username)) {
				return e.getKey();
			}
		}
		String key = randomCode(32);
		apikeys.put(key, username);
		return key;
	}

	/** The username an APIKey header stands for; a missing or unknown key fails with 10005. */
	synchronized String userByKey(String key) {
		String u = key == null ? null : apikeys.get(key);
		if (u == null) {
			throw new Fail("10005");
		}
		return u;
	}

	synchronized JsonObject userJson(String username) {
		JsonObject u = users.get(username).deepCopy();
		u.remove("password");
		String avatar = str(u, "avatar");
		u.remove("avatar");
		if (avatar != null && !avatar.isEmpty()) {
			u.addProperty("avatar", httpBase + "/v1.0/avatar/" + avatar);
		}
		u.addProperty("APIkey", apikey(username));
		return u;
	}

	synchronized boolean phoneFree(String phone) {
		return account(phone) == null;
	}

	synchronized void valcode(String phone, String code, String type) {
		valcodes.put(phone, code);
		System.out.println("[server] SMS code for " + phone + " (type " + type + "): " + code);
	}

	synchronized String lastValcode(String phone) {
		return valcodes.get(phone);
	}

	synchronized String register(JsonObject p) {
		String phone = need(p, "telephone");
		String username = str(p, "username") != null ? str(p, "username") : phone;
		if (!phoneFree(phone) || account(username) != null) {
			throw new Fail("10002");
		}
		JsonObject u = new JsonObject();
		u.addProperty("username", username);
		u.addProperty("telephone", phone);
		u.addProperty("password", md5(need(p, "password")));
		u.addProperty("nickname", str(p, "nickname") != null ? str(p, "nickname") : phone);
		u.addProperty("email", "");
		u.addProperty("extProp", "");
		u.addProperty("userType", p.has("userType") ? p.get("userType").getAsInt() : 6);
		u.addProperty("subscribe", "1");
		users.put(username, u);
		setPhoto(u, p);
		return username;
	}

	private void setPhoto(JsonObject u, JsonObject p) {
		String photo = str(p, "headPhoto");
		if (photo == null || photo.isEmpty()) {
			return;
		}
		String photoName = str(p, "photoName");
		String ext = photoName != null && photoName.contains(".") ? photoName.substring(photoName.lastIndexOf('.')) : ".png";
		String name = str(u, "username") + "_" + (nextId++) + ext;
		avatars.put(name, Base64.getMimeDecoder().decode(photo));
		u.addProperty("avatar", name);
	}

	synchronized void findPwd(JsonObject p) {
		JsonObject u = account(need(p, "telephone"));
		if (u == null) {
			throw new Fail("10003");
		}
		u.addProperty("password", md5(need(p, "password")));
	}

	synchronized void editPassword(String username, JsonObject p) {
		JsonObject u = users.get(username);
		if (!md5(need(p, "oldPassword")).equals(str(u, "password"))) {
			throw new Fail("10004");
		}
		u.addProperty("password", md5(need(p, "newPassword")));
	}

	synchronized void editInfo(String username, JsonObject p) {
		JsonObject u = users.get(username);
		String phone = str(p, "telephone");
		if (phone != null && !phone.equals(str(u, "telephone"))) {
			if (!phoneFree(phone)) {
				throw new Fail("10002");
			}
			u.addProperty("telephone", phone);
		}
		for (String key : new String[] { "nickname", "extProp", "email" }) {
			if (str(p, key) != null) {
				u.addProperty(key, str(p, key));
			}
		}
		setPhoto(u, p);
	}

	synchronized void subscribe(String username, String flag) {
		users.get(username).addProperty("subscribe", "1".equals(flag) ? "1" : "0");
	}

	synchronized void feedback(String kind, String username, JsonObject p) {
		JsonObject f = p.deepCopy();
		f.addProperty("kind", kind);
		f.addProperty("username", username);
		f.addProperty("time", now());
		feedback.add(f);
		System.out.println("[server] feedback: " + f);
	}

	// ---------------------------------------------------------------- devices and ownership

	/** Users of a device (a sub-device's are its gateway's); empty when unbound. */
	synchronized Map<String, Integer> usersOf(String did) {
		Dev d = devices.get(did);
		if (d != null && d.parent != null) {
			did = d.parent;
		}
		Map<String, Integer> o = owners.get(did);
		return o == null ? new LinkedHashMap<>() : new LinkedHashMap<>(o);
	}

	private Dev access(String username, String did) {
		Dev d = devices.get(did);
		if (d == null) {
			throw new Fail("20001");
		}
		if (!usersOf(did).containsKey(username)) {
			throw new Fail("20003");
		}
		return d;
	}

	private Dev host(String username, String did) {
		Dev d = access(username, did);
		if (usersOf(did).get(username) != 1) {
			throw new Fail("20004");
		}
		return d;
	}

	private List<Dev> devicesOf(String username) {
		List<Dev> list = new ArrayList<>();
		for (Dev d : devices.all()) {
			if (d.parent == null && owners.containsKey(d.did) && owners.get(d.did).containsKey(username)) {
				list.add(d);
			}
		}
		return list;
	}

	private void notify(String type, Dev d, String actor, Iterable<String> to) {
		JsonObject n = new JsonObject();
		n.addProperty("cmd", "notify");
		n.addProperty("type", type);
		n.addProperty("did", d.did);
		n.addProperty("dname", d.name);
		n.addProperty("username", actor);
		n.addProperty("nickName", str(users.get(actor), "nickname"));
		n.addProperty("time", now());
		for (String u : to) {
			if (!u.equals(actor)) {
				pusher.push(u, n, true);
			}
		}
	}

	private void dropFromGroups(String username, String did) {
		for (JsonObject g : groups.values()) {
			if (username.equals(str(g, "owner"))) {
				JsonArray dids = new JsonArray();
				for (JsonElement e : g.getAsJsonArray("dids")) {
					if (!e.getAsString().equals(did)) {
						dids.add(e);
					}
				}
				g.add("dids", dids);
			}
		}
	}

	/** Handles one request of the long connection; returns the reply without cmd/mid. */
	synchronized JsonObject handle(String username, JsonObject req) {
		String cmd = str(req, "cmd");
		String did = str(req, "did");
		JsonObject r = ok();
		switch (cmd == null ? "" : cmd) {
		case "getDevs": {
			JsonArray list = new JsonArray();
			for (Dev d : devicesOf(username)) {
				JsonObject o = devJson(d, d.gateway ? "gid" : "did", d.gateway ? "gname" : "dname");
				if (d.gateway) {
					JsonArray subs = new JsonArray();
					for (Dev s : devices.subs(d.did)) {
						subs.add(devJson(s, "did", "dname"));
					}
					o.add("devs", subs);
				}
				list.add(o);
			}
			r.add("devlist", list);
			JsonArray gs = new JsonArray();
			for (JsonObject g : groups.values()) {
				if (username.equals(str(g, "owner"))) {
					JsonObject o = g.deepCopy();
					o.remove("owner");
					gs.add(o);
				}
			}
			r.add("group", gs);
			return r;
		}
		case "getOffMsgs": {
			JsonArray msgs = new JsonArray();
			List<JsonObject> kept = offline.remove(username);
			if (kept != null) {
				kept.forEach(msgs::add);
			}
			r.add("msgs", msgs);
			return r;
		}
		case "getUsers": {
			access(username, did);
			JsonArray list = new JsonArray();
			for (Map.Entry<String, Integer> e : usersOf(did).entrySet()) {
				JsonObject u = userJson(e.getKey());
				JsonObject o = new JsonObject();
				o.addProperty("username", e.getKey());
				o.addProperty("isHost", e.getValue());
				o.addProperty("nickName", str(u, "nickname"));
				o.addProperty("telephone", str(u, "telephone"));
				if (u.has("avatar")) {
					o.addProperty("avatarUrl", str(u, "avatar"));
				}
				list.add(o);
			}
			r.add("users", list);
			return r;
		}
		case "modDev":
			access(username, did).name = need(req, "name");
			r.addProperty("did", did);
			return r;
		case "addGroup": {
			JsonObject g = new JsonObject();
			int id = nextId++;
			g.addProperty("id", id);
			g.addProperty("owner", username);
			g.addProperty("name", need(req, "name"));
			g.add("dids", req.has("dids") ? req.getAsJsonArray("dids") : new JsonArray());
			groups.put(id, g);
			r.addProperty("id", id);
			return r;
		}
		case "modGroup":
			group(username, req).addProperty("name", need(req, "name"));
			return r;
		case "delGroup":
			groups.remove(group(username, req).get("id").getAsInt());
			return r;
		case "saveGroup":
			group(username, req).add("dids", req.has("dids") ? req.getAsJsonArray("dids") : new JsonArray());
			return r;
		case "bind":
			r.addProperty("did", bind(username, req));
			return r;
		case "unbind":
			unbind(username, req);
			r.addProperty("did", did);
			return r;
		case "transfer": {
			Dev d = host(username, did);
			String to = need(req, "username");
			if (!owners.get(d.did).containsKey(to)) {
				throw new Fail("20003");
			}
			owners.get(d.did).put(to, 1);
			owners.get(d.did).put(username, 0);
			notify("transfer", d, username, owners.get(d.did).keySet());
			r.addProperty("did", did);
			return r;
		}
		case "delDev":
			r.addProperty("did", delDev(username, req));
			return r;
		case "getOta": {
			JsonArray data = new JsonArray();
			for (Dev d : devicesOf(username)) {
				addOffer(data, d);
				for (Dev s : devices.subs(d.did)) {
					addOffer(data, s);
				}
			}
			r.add("data", data);
			return r;
		}
		case "pushrom":
			r.addProperty("did", pushrom(access(username, did), req));
			return r;
		case "report":
			return r;
		default: {
			// getStatus and controls go to the device
			String target = did != null ? did : str(req, "to");
			access(username, target);
			return devices.request(target, req);
		}
		}
	}

	/** delDev: the sub-device leaves its gateway (to); username null: asked on the gateway's LAN link. */
	private String delDev(String username, JsonObject req) {
		Dev sub = devices.get(str(req, "did"));
		String gateway = str(req, "to") != null ? str(req, "to") : sub == null ? null : sub.parent;
		if (sub == null || gateway == null || !gateway.equals(sub.parent)) {
			throw new Fail("20001");
		}
		if (username != null) {
			host(username, gateway);
		}
		sub.parent = null;
		sub.bound = false;
		return sub.did;
	}

	/** pushrom: starts the upgrade to the asked (else the offered) versions; its otaPost pushes follow. */
	private String pushrom(Dev d, JsonObject req) {
		JsonObject offer = d == null ? null : offer(d);
		if (offer == null) {
			throw new Fail(d == null ? "20001" : "20009");
		}
		String version = str(req, "version") != null ? str(req, "version") : str(offer, "newVersion");
		String modVersion = str(req, "modVersion") != null ? str(req, "modVersion") : str(offer, "newModVersion");
		Thread t = new Thread(() -> upgrade(d, version, modVersion), "standin-ota-" + d.did);
		t.setDaemon(true);
		t.start();
		return d.did;
	}

	/** pushrom and delDev that a device's LAN link passes on: the same as a user's, without the user's rights. */
	synchronized JsonObject lan(JsonObject req) {
		try {
			JsonObject r = ok();
			r.addProperty("did", "delDev".equals(str(req, "cmd")) ? delDev(null, req) : pushrom(devices.get(str(req, "did")), req));
			return r;
		} catch (Fail f) {
			return fail(f.code);
		}
	}

	private JsonObject devJson(Dev d, String idKey, String nameKey) {
		JsonObject o = new JsonObject();
		o.addProperty("online", d.online);
		o.addProperty("model", d.model);
		o.addProperty("version", d.version);
		o.addProperty("modVersion", d.modVersion);
		o.addProperty(idKey, d.did);
		o.addProperty(nameKey, d.name);
		return o;
	}

	private JsonObject group(String username, JsonObject req) {
		JsonObject g = req.has("id") ? groups.get(req.get("id").getAsInt()) : null;
		if (g == null || !username.equals(str(g, "owner"))) {
			throw new Fail("20006");
		}
		return g;
	}

	private String bind(String username, JsonObject req) {
		Dev d;
		String sk = str(req, "sk");
		if (sk != null) {
			d = devices.get(shares.get(sk));
			if (d == null || !d.bound) {
				throw new Fail("20005");
			}
		} else {
			d = devices.get(need(req, "did"));
			if (d == null) {
				throw new Fail("20001");
			}
			if (d.pin == null || !d.pin.equals(str(req, "dpin"))) {
				throw new Fail("20002");
			}
			if (!d.bound) {
				d.bound = true;
				LinkedHashMap<String, Integer> o = new LinkedHashMap<>();
				o.put(username, 1);
				owners.put(d.did, o);
				return d.did;
			}
			if (!owners.get(d.did).containsKey(username)) {
				throw new Fail("20008");
			}
		}
		if (!owners.get(d.did).containsKey(username)) {
			owners.get(d.did).put(username, 0);
			notify("bind", d, username, owners.get(d.did).keySet());
		}
		return d.did;
	}

	private void unbind(String username, JsonObject req) {
		String did = need(req, "did");
		String type = str(req, "type");
		Dev d = access(username, did);
		LinkedHashMap<String, Integer> o = owners.get(d.did);
		if (o == null) {
			throw new Fail("20001"); // a sub-device leaves through delDev
		}
		boolean isHost = o.get(username) == 1;
		if (type != null) {
			if (!isHost) {
				throw new Fail("20004");
			}
			String other = need(req, "username");
			if ("client".equals(type)) {
				if (o.remove(other) == null) {
					throw new Fail("20003");
				}
				dropFromGroups(other, did);
				notify("unbind", d, username, List.of(other));
			} else {
				o.put(other, 1);
				o.remove(username);
				dropFromGroups(username, did);
				notify("transfer", d, username, o.keySet());
			}
		} else if (isHost) {
			// the host's unbind frees the device: every user loses it and it returns to the factory pool
			List<String> others = new ArrayList<>(o.keySet());
			owners.remove(d.did);
			d.bound = false;
			shares.values().removeIf(did::equals);
			for (String u : others) {
				dropFromGroups(u, did);
			}
			notify("unbind", d, username, others);
		} else {
			o.remove(username);
			dropFromGroups(username, did);
		}
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
			int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
			if (p != q) {
				return Integer.compare(p, q);
			}
		}
		return 0;
	}

	/** The upgrade offer for a device (the keys of the pushrom push), or null when it is up to date. */
	synchronized JsonObject offer(Dev d) {
		JsonObject o = ota.has(d.model) ? ota.getAsJsonObject(d.model) : null;
		if (o == null || (compareVersions(str(o, "version"), d.version) <= 0
				&& compareVersions(str(o, "modVersion"), d.modVersion) <= 0)) {
			return null;
		}
		JsonObject r = new JsonObject();
		r.addProperty("did", d.did);
		r.addProperty("version", d.version);
		r.addProperty("newVersion", str(o, "version"));
		r.addProperty("modVersion", d.modVersion);
		r.addProperty("newModVersion", str(o, "modVersion"));
		for (String k : new String[] { "versionInfo", "modVersionInfo", "versionPushType", "modVersionPushType",
				"versionUptime", "modVersionUptime" }) {
			if (o.has(k)) {
				r.add(k, o.get(k));
			}
		}
		return r;
	}

	private void addOffer(JsonArray data, Dev d) {
		JsonObject o = offer(d);
		if (o != null) {
			data.add(o);
		}
	}

	/** GET /v1.0/ota/{did}: the offer, or for a device that is up to date its versions without new ones. */
	synchronized JsonObject offer(String username, String did) {
		Dev d = access(username, did);
		JsonObject o = offer(d);
		if (o == null) {
			o = new JsonObject();
			o.addProperty("did", d.did);
			o.addProperty("version", d.version);
			o.addProperty("modVersion", d.modVersion);
		}
		return o;
	}

	/**
	 * Runs a firmware upgrade: otaPost status 1, 2 (progress), 3, 5, 6 (progress), 7, paced; then the new versions.
	 * A device that goes off line meanwhile fails it: status 4 while downloading, 8 while upgrading.
	 */
	private void upgrade(Dev d, String version, String modVersion) {
		int[][] steps = { { 1, 0 }, { 2, 25 }, { 2, 50 }, { 2, 75 }, { 2, 100 }, { 3, 100 }, { 5, 0 }, { 6, 25 }, { 6, 50 },
				{ 6, 75 }, { 6, 100 }, { 7, 100 } };
		for (int[] s : steps) {
			try {
				Thread.sleep(otaStepMillis);
			} catch (InterruptedException e) {
				return;
			}
			boolean failed = !d.online;
			if (failed) {
				s = new int[] { s[0] <= 3 ? 4 : 8, s[1] };
			}
			if (s[0] == 7) {
				synchronized (this) {
					if (version != null) {
						d.version = version;
					}
					if (modVersion != null) {
						d.modVersion = modVersion;
					}
				}
			}
			JsonObject p = new JsonObject();
			p.addProperty("cmd", "otaPost");
			p.addProperty("did", d.did);
			p.addProperty("from", d.did);
			p.addProperty("status", s[0]);
			p.addProperty("progress", s[1]);
			report(d, p);
			if (failed) {
				return;
			}
		}
	}

	/** Sends the upgrade offer of a device as a pushrom push to its users (the server's trigger). */
	synchronized boolean pushOffer(String did) {
		Dev d = devices.get(did);
		JsonObject o = d == null ? null : offer(d);
		if (o == null) {
			return false;
		}
		o.addProperty("cmd", "pushrom");
		for (String u : usersOf(did).keySet()) {
			pusher.push(u, o, false);
		}
		return true;
	}

	synchronized void pushFault(String did, String fids) {
		JsonObject f = new JsonObject();
		f.addProperty("cmd", "fault");
		f.addProperty("did", did);
		f.addProperty("from", did);
		f.addProperty("fids", fids);
		report(devices.get(did), f);
	}

	/** A push the device raises (fault, otaPost): to its users, and on its LAN links the way posts are. */
	private void report(Dev d, JsonObject push) {
		for (String u : usersOf(d.did).keySet()) {
			pusher.push(u, push, false);
		}
		devices.report(d, push);
	}

	// ---------------------------------------------------------------- device changes (from any side)

	@Override
	public synchronized void changed(Dev d, Map<String, String> changes, boolean alarm) {
		Deque<JsonObject> h = history.computeIfAbsent(d.did, k -> new ArrayDeque<>());
		for (Map.Entry<String, String> c : changes.entrySet()) {
			JsonObject o = new JsonObject();
			o.addProperty("time", now());
			o.addProperty("dvid", Integer.valueOf(c.getKey()));
			o.addProperty("value", c.getValue());
			h.addFirst(o);
			if (h.size() > 200) {
				h.removeLast();
			}
		}
		JsonObject post = DeviceStates.post(d.did, changes, alarm);
		for (String u : usersOf(d.did).keySet()) {
			pusher.push(u, post, alarm);
		}
		runRules(d, changes);
	}

	@Override
	public synchronized void online(Dev d) {
		JsonObject o = new JsonObject();
		o.addProperty("cmd", d.online ? "online" : "offline");
		o.addProperty("did", d.did);
		o.addProperty("from", d.did);
		for (String u : usersOf(d.did).keySet()) {
			pusher.push(u, o, false);
		}
	}

	synchronized JsonArray history(String username, String did, String dvid) {
		access(username, did);
		JsonArray a = new JsonArray();
		for (JsonObject o : history.getOrDefault(did, new ArrayDeque<>())) {
			if (dvid == null || dvid.equals(o.get("dvid").getAsString())) {
				a.add(o);
			}
		}
		return a;
	}

	// ---------------------------------------------------------------- scenes (rules)

	private static boolean holds(String actual, int opt, String wanted) {
		if (actual == null) {
			return false;
		}
		try {
			double a = Double.parseDouble(actual), w = Double.parseDouble(wanted);
			switch (opt) {
			case 1: return a > w;
			case 2: return a < w;
			case 4: return a >= w;
			case 5: return a <= w;
			default: return a == w;
			}
		} catch (NumberFormatException e) {
			return opt == 3 && actual.equals(wanted);
		}
	}

	/** An enabled scene whose conditions name a changed value and all hold carries out its actions. */
	private void runRules(Dev d, Map<String, String> changes) {
		if (ruleDepth > 3) {
			return;
		}
		ruleDepth++;
		try {
			for (JsonObject rule : new ArrayList<>(rules.values())) {
				if (rule.get("enable").getAsInt() != 1) {
					continue;
				}
				boolean touched = false, all = true;
				for (JsonElement e : rule.getAsJsonArray("fromData")) {
					JsonObject c = e.getAsJsonObject();
					Dev cd = devices.get(str(c, "did"));
					touched |= d.did.equals(str(c, "did")) && changes.containsKey(str(c, "dvid"));
					all &= cd != null && holds(cd.values.get(str(c, "dvid")), c.has("opt") ? c.get("opt").getAsInt() : 3, str(c, "value"));
				}
				if (touched && all) {
					for (JsonElement e : rule.getAsJsonArray("toData")) {
						JsonObject a = e.getAsJsonObject();
						Dev ad = devices.get(str(a, "did"));
						if (ad != null && ad.online) {
							devices.set(ad.did, Map.of(str(a, "dvid"), str(a, "value")), false);
						}
					}
				}
			}
		} finally {
			ruleDepth--;
		}
	}

	synchronized JsonArray rules(String username) {
		JsonArray a = new JsonArray();
		for (JsonObject r : rules.values()) {
			if (username.equals(str(r, "owner"))) {
				JsonObject o = r.deepCopy();
				o.remove("owner");
				a.add(o);
			}
		}
		return a;
	}

	synchronized String addRule(String username, JsonObject p) {
		JsonObject r = new JsonObject();
		String id = String.valueOf(nextId++);
		r.addProperty("id", id);
		r.addProperty("owner", username);
		r.addProperty("name", need(p, "name"));
		r.addProperty("enable", p.has("enable") ? p.get("enable").getAsInt() : 1);
		r.add("fromData", p.has("fromData") ? p.getAsJsonArray("fromData") : new JsonArray());
		r.add("toData", p.has("toData") ? p.getAsJsonArray("toData") : new JsonArray());
		rules.put(id, r);
		return id;
	}

	private JsonObject rule(String username, String id) {
		JsonObject r = rules.get(id);
		if (r == null || !username.equals(str(r, "owner"))) {
			throw new Fail("20010");
		}
		return r;
	}

	synchronized void editRule(String username, String id, JsonObject p) {
		JsonObject r = rule(username, id);
		for (String k : new String[] { "name", "enable", "fromData", "toData" }) {
			if (p.has(k)) {
				r.add(k, p.get(k));
			}
		}
	}

	synchronized void deleteRule(String username, String id) {
		rules.remove(rule(username, id).get("id").getAsString());
	}

	// ---------------------------------------------------------------- sharing, official messages, packages

	synchronized String share(String username, String did) {
		access(username, did);
		String code = randomCode(32);
		shares.put(code, did);
		return code;
	}

	synchronized void keepOffline(String username, JsonObject msg) {
		offline.computeIfAbsent(username, k -> new ArrayList<>()).add(msg);
	}

	synchronized JsonObject official(String msgId) {
		JsonObject o = officials.get(msgId);
		if (o == null) {
			throw new Fail("30001");
		}
		return o;
	}

	/** Publishes an official message: a "message" push to every subscribed user (kept for those not connected). */
	synchronized String pushOfficial(String title, String content, int type, String url) {
		String id = String.valueOf(nextId++);
		JsonObject o = new JsonObject();
		o.addProperty("msgId", id);
		o.addProperty("title", title);
		o.addProperty("content", content);
		o.addProperty("type", type);
		if (type == 2) {
			o.addProperty("url", url != null ? url : httpBase + "/v1.0/official/" + id + "/page");
		}
		o.addProperty("time", now());
		officials.put(id, o);
		JsonObject push = o.deepCopy();
		push.remove("content");
		push.addProperty("cmd", "message");
		for (JsonObject u : users.values()) {
			if ("1".equals(str(u, "subscribe"))) {
				pusher.push(str(u, "username"), push, true);
			}
		}
		return id;
	}

	/** The version a device package zip is named with: the highest version among the asking user's devices of the model, else among all. */
	synchronized String packageVersion(String model, String username) {
		String best = null, mine = null;
		for (Dev d : devices.all()) {
			if (d.model.equals(model)) {
				if (best == null || compareVersions(d.version, best) > 0) {
					best = d.version;
				}
				if (username != null && usersOf(d.did).containsKey(username) && (mine == null || compareVersions(d.version, mine) > 0)) {
					mine = d.version;
				}
			}
		}
		return mine != null ? mine : best != null ? best : "1.0";
	}

	// ---------------------------------------------------------------- read access for tests

	synchronized JsonObject user(String username) {
		JsonObject u = account(username);
		return u == null ? null : u.deepCopy();
	}

	synchronized JsonArray groups(String username) {
		JsonArray a = new JsonArray();
		for (JsonObject g : groups.values()) {
			if (username.equals(str(g, "owner"))) {
				a.add(g.deepCopy());
			}
		}
		return a;
	}

	synchronized List<String> dids(String username) {
		List<String> l = new ArrayList<>();
		for (Dev d : devicesOf(username)) {
			l.add(d.did);
		}
		return l;
	}
}
