// Stand-in (not app code): the state of the simulated smart-home devices, shared by the stand-in
// cloud server and the stand-in LAN device, so a control through either changes the same values.
package standin.device;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceStates {

	/** One device: bound ones belong to users (kept by the server), unbound ones wait in the factory pool. */
	public static class Dev {
		public final String did;
		public final String model;
		public String pin;
		public String name;
		public String version;
		public String modVersion;
		/** Gateway did of a sub-device, null otherwise. */
		public String parent;
		public boolean gateway;
		public boolean online = true;
		public boolean bound;
		/** The WiFi a provisioning run handed to the device: ssid, pwd, auth. */
		public JsonObject wifi;
		public final LinkedHashMap<String, String> values = new LinkedHashMap<>();

		Dev(String did, String model) {
			this.did = did;
			this.model = model;
		}

		public JsonArray valuesJson() {
			return toValues(values);
		}
	}

	/** Told of every value and online change, outside the lock. */
	public interface Listener {
		void changed(Dev dev, Map<String, String> changes, boolean alarm);

		void online(Dev dev);

		/** A push the device raises besides value changes (fault, otaPost). */
		default void reported(Dev dev, JsonObject push) {
		}
	}

	private final Map<String, Dev> devs = new LinkedHashMap<>();
	private final JsonObject models;
	private final List<Listener> listeners = new CopyOnWriteArrayList<>();

	private DeviceStates(JsonObject models) {
		this.models = models;
	}

	public static JsonObject readJson(Path file) throws IOException {
		return JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	/** Reads the models, the bound devices (with their sub-devices) and the factory pool of seed.json. */
	public static DeviceStates load(JsonObject seed) {
		DeviceStates s = new DeviceStates(seed.getAsJsonObject("models"));
		for (JsonElement e : seed.getAsJsonArray("devices")) {
			JsonObject o = e.getAsJsonObject();
			Dev d = s.add(o, true, null);
			if (o.has("subs")) {
				for (JsonElement sub : o.getAsJsonArray("subs")) {
					s.add(sub.getAsJsonObject(), true, d.did);
				}
			}
		}
		for (JsonElement e : seed.getAsJsonArray("factory")) {
			s.add(e.getAsJsonObject(), false, null);
		}
		return s;
	}

	private Dev add(JsonObject o, boolean bound, String parent) {
		Dev d = new Dev(o.get("did").getAsString(), o.get("model").getAsString());
		JsonObject model = models.getAsJsonObject(d.model);
		d.pin = str(o, "pin", null);
		d.name = str(o, "name", model == null ? d.model : model.get("name").getAsString());
		d.version = str(o, "version", "1.0");
		d.modVersion = str(o, "modVersion", "1.0");
		d.online = !o.has("online") || o.get("online").getAsBoolean();
		d.gateway = model != null && model.has("gateway") && model.get("gateway").getAsInt() == 1;
		d.parent = parent;
		d.bound = bound;
		if (model != null && model.has("values")) {
			for (Map.Entry<String, JsonElement> v : model.getAsJsonObject("values").entrySet()) {
				d.values.put(v.getKey(), v.getValue().getAsString());
			}
		}
		if (o.has("values")) {
			for (Map.Entry<String, JsonElement> v : o.getAsJsonObject("values").entrySet()) {
				d.values.put(v.getKey(), v.getValue().getAsString());
			}
		}
		devs.put(d.did, d);
		return d;
	}

	static String str(JsonObject o, String key, String def) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : def;
	}

	/** The "post" push of a device's changed values (alarm: 1 when a change is an alarm). */
	public static JsonObject post(String did, Map<String, String> changes, boolean alarm) {
		JsonObject post = new JsonObject();
		post.addProperty("cmd", "post");
		post.addProperty("from", did);
		post.addProperty("did", did);
		post.add("values", toValues(changes));
		if (alarm) {
			post.addProperty("alarm", 1);
		}
		return post;
	}

	public static JsonArray toValues(Map<String, String> values) {
		JsonArray a = new JsonArray();
		for (Map.Entry<String, String> v : values.entrySet()) {
			JsonObject o = new JsonObject();
			o.addProperty("dvid", Integer.valueOf(v.getKey()));
			o.addProperty("value", v.getValue());
			a.add(o);
		}
		return a;
	}

	/** The name of a model (seed.json "models"), or the model itself. */
	public String modelName(String model) {
		JsonObject m = models.getAsJsonObject(model);
		return m == null ? model : m.get("name").getAsString();
	}

	public void addListener(Listener l) {
		listeners.add(l);
	}

	public synchronized Dev get(String did) {
		return did == null ? null : devs.get(did);
	}

	public synchronized List<Dev> all() {
		return new ArrayList<>(devs.values());
	}

	public synchronized List<Dev> subs(String gatewayDid) {
		List<Dev> list = new ArrayList<>();
		for (Dev d : devs.values()) {
			if (gatewayDid.equals(d.parent)) {
				list.add(d);
			}
		}
		return list;
	}

	/** The device a provisioning run hands out: the wanted one (bound too: its owner re-configures its WiFi), else the first unbound one. */
	public synchronized Dev factory(String wanted) {
		Dev d = get(wanted);
		if (d != null) {
			return d;
		}
		for (Dev f : devs.values()) {
			if (!f.bound && f.parent == null) {
				return f;
			}
		}
		return null;
	}

	/** Applies values (dvid to value) to a device and tells the listeners; returns the device's values after it. */
	public JsonArray set(String did, Map<String, String> changes, boolean alarm) {
		Dev d;
		JsonArray after;
		synchronized (this) {
			d = devs.get(did);
			if (d == null) {
				return null;
			}
			d.values.putAll(changes);
			after = d.valuesJson();
		}
		for (Listener l : listeners) {
			l.changed(d, changes, alarm);
		}
		return after;
	}

	/**
	 * A request addressed to the device itself (relayed by the server or over the LAN link): getStatus
	 * reads the values; any other cmd carrying "dvid" (and "value") or "values" is a control. Returns the
	 * reply without cmd/mid.
	 */
	public JsonObject request(String did, JsonObject req) {
		Dev d = get(did);
		JsonObject r = new JsonObject();
		if (d == null || !d.online) {
			r.addProperty("success", 0);
			r.addProperty("errorcode", d == null ? "20001" : "20007");
			return r;
		}
		String cmd = str(req, "cmd", "");
		Map<String, String> changes = new LinkedHashMap<>();
		if (req.has("values") && req.get("values").isJsonArray()) {
			for (JsonElement e : req.getAsJsonArray("values")) {
				JsonObject v = e.getAsJsonObject();
				changes.put(v.get("dvid").getAsString(), v.get("value").getAsString());
			}
		} else if (req.has("dvid") && req.has("value") && !req.get("value").isJsonNull()) {
			changes.put(req.get("dvid").getAsString(), req.get("value").getAsString());
		}
		if (!"getStatus".equals(cmd) && changes.isEmpty() && !req.has("dvid")) {
			r.addProperty("success", 0);
			r.addProperty("errorcode", "30002");
			return r;
		}
		JsonArray values;
		if (changes.isEmpty()) {
			synchronized (this) {
				values = d.valuesJson();
			}
		} else {
			values = set(did, changes, false);
		}
		r.addProperty("success", 1);
		r.addProperty("from", did);
		r.addProperty("did", did);
		r.add("values", values);
		return r;
	}

	/** Tells the listeners of a push the device raises (the LAN device writes it on the device's links). */
	public void report(Dev d, JsonObject push) {
		for (Listener l : listeners) {
			l.reported(d, push);
		}
	}

	public void setOnline(String did, boolean online) {
		Dev d = get(did);
		if (d == null || d.online == online) {
			return;
		}
		d.online = online;
		for (Listener l : listeners) {
			l.online(d);
		}
	}
}
