// Stand-in (not app code) for the cloud's HTTP server: account calls, scenes, sharing, official
// messages, feedback, mall login, and the files the app downloads (error texts, product catalogue,
// device packages zipped at serve time from stubs/data or, for the virtual demo models, the app's
// assets, intro and avatar images, start-page ad, APK).
// Paths: shared/protocol.md §6 and stubs/PROTOCOL-CHOICES.md.
package standin.server;

import com.google.gson.JsonArray;
import standin.device.DeviceStates;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class HttpApi {
	private static final String JSON = "application/json;charset=UTF-8";

	private final State state;
	private final Path data;
	private HttpServer server;
	volatile int versionCode;
	volatile String versionName = "1.0";
	volatile String versionNote = "";
	volatile Path apk;

	HttpApi(State state, Path data) {
		this.state = state;
		this.data = data;
	}

	int start(int port) throws IOException {
		// Listens only on the loopback address, so unlike the cloud's public server, it can be
		// reached only from this machine.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-http");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::exchange);
		server.start();
		return server.getAddress().getPort();
	}

	void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** A reply: JSON, a file (saved by the app under its name) or an HTML page. */
	private static class Reply {
		int status = 200;
		String type = JSON;
		String fileName;
		byte[] body;

		static Reply json(JsonObject o) {
			Reply r = new Reply();
			r.body = o.toString().getBytes(StandardCharsets.UTF_8);
			return r;
		}

		static Reply file(byte[] b, String type, String name) {
			Reply r = new Reply();
			r.body = b;
			r.type = type;
			r.fileName = name;
			return r;
		}

		static Reply html(String title, String body) {
			Reply r = new Reply();
			r.type = "text/html;charset=UTF-8";
			r.body = ("<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title + "</h3>"
					+ body + "</body></html>").getBytes(StandardCharsets.UTF_8);
			return r;
		}

		static Reply notFound() {
			Reply r = json(State.fail("30001"));
			r.status = 404;
			return r;
		}
	}

	private static JsonObject ok(String key, JsonElement value) {
		JsonObject o = State.ok();
		o.add(key, value);
		return o;
	}

	private static Map<String, String> form(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
				m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	private void exchange(HttpExchange ex) throws IOException {
		Reply reply;
		String method = ex.getRequestMethod().toUpperCase();
		String path = ex.getRequestURI().getPath();
		try {
			Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			form.putAll(form(ex.getRequestURI().getRawQuery()));
			// the "params" field is JSON, or JSON-like with single quotes (XML-driven calls): Gson reads both leniently
			JsonObject params = form.containsKey("params") && !form.get("params").isEmpty()
					? JsonParser.parseString(form.get("params")).getAsJsonObject() : new JsonObject();
			reply = route(method, path, params, form, ex.getRequestHeaders().getFirst("APIKey"));
		} catch (State.Fail f) {
			reply = Reply.json(State.fail(f.code));
		} catch (RuntimeException e) {
			System.out.println("[server] HTTP " + method + " " + path + ": " + e);
			reply = Reply.json(State.fail("10006"));
		}
		if (reply == null) {
			reply = Reply.notFound();
		}
		System.out.println("[server] HTTP " + method + " " + path + " -> " + reply.status
				+ (reply.fileName != null ? " file " + reply.fileName : ""));
		ex.getResponseHeaders().set("Content-Type", reply.type);
		if (reply.fileName != null) {
			ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + reply.fileName);
		}
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(reply.body);
		}
	}

	private static Matcher match(String regex, String path) {
		Matcher m = Pattern.compile(regex).matcher(path);
		return m.matches() ? m : null;
	}

	private Reply route(String method, String path, JsonObject p, Map<String, String> form, String apikey) throws IOException {
		boolean get = method.equals("GET"), post = method.equals("POST");
		Matcher m;
		// ---- files and reference data (no APIKey)
		if (get && path.matches("/v1\\.0/app/versioninfo/[^/]+/android")) {
			JsonObject o = State.ok();
			o.addProperty("code", versionCode);
			o.addProperty("version", versionName);
			o.addProperty("note", versionNote);
			o.addProperty("url", state.httpBase + "/v1.0/app/download/" + (apk != null ? apk.getFileName() : "cloudwindow.apk"));
			return Reply.json(o);
		}
		if (get && (m = match("/v1\\.0/app/download/([^/]+\\.apk)", path)) != null) {
			Path a = apk;
			return a != null && a.getFileName().toString().equals(m.group(1))
					? Reply.file(Files.readAllBytes(a), "application/vnd.android.package-archive", m.group(1)) : Reply.notFound();
		}
		if (get && path.equals("/v1.1/app/gplus/registration-agreement")) {
			// Returns a fixed test page instead of a real registration agreement; the page says it
			// is served by a test server for development only.
			return Reply.html("用户注册协议", "<p>本页面由测试服务器提供，仅用于开发测试。</p>");
		}
		if (get && path.matches("/v1\\.0/startpage/app/[^/]+")) {
			return image(data.resolve("images/startpage.png"));
		}
		if (get && (m = match("/v1\\.0/errorcodes/cloudwindow/([A-Za-z_]+)(/md5)?", path)) != null) {
			Path f = data.resolve("errors/cloudwindow_" + m.group(1) + ".properties");
			byte[] b = Files.readAllBytes(Files.exists(f) ? f : data.resolve("errors/cloudwindow_zh_CN.properties"));
			return m.group(2) != null ? Reply.json(ok("md5", str(State.md5(b))))
					: Reply.file(b, "application/octet-stream", "cloudwindow_" + m.group(1) + ".properties");
		}
		if (get && (m = match("/v1\\.0/devicetypes/([^/]+)(/zip)?(/md5)?", path)) != null) {
			Path catalog = data.resolve("catalog");
			if (!Files.exists(catalog.resolve(m.group(1) + ".json")) || (m.group(3) != null && m.group(2) == null)) {
				return Reply.notFound();
			}
			if (m.group(2) == null) {
				JsonObject tree = JsonParser.parseString(Files.readString(catalog.resolve(m.group(1) + ".json"))).getAsJsonObject();
				return Reply.json(ok("data", tree.get("data")));
			}
			byte[] zip = zip(catalog);
			return m.group(3) != null ? Reply.json(ok("md5", str(State.md5(zip))))
					: Reply.file(zip, "application/zip", m.group(1) + ".zip");
		}
		if (get && (m = match("/v1\\.0/deviceintro/images/([^/]+)", path)) != null) {
			return image(data.resolve("intro/images").resolve(m.group(1)));
		}
		if (get && (m = match("/v1\\.0/deviceintro/([^/]+)(/2)?", path)) != null) {
			Path f = data.resolve("intro/" + m.group(1) + ".json");
			JsonObject intro = JsonParser.parseString(Files.readString(Files.exists(f) ? f : data.resolve("intro/default.json")))
					.getAsJsonObject();
			String name = state.devices.modelName(m.group(1));
			JsonArray out = new JsonArray();
			for (JsonElement e : intro.getAsJsonArray(m.group(2) != null ? "hand" : "smart")) {
				JsonObject o = new JsonObject();
				o.addProperty("desc", e.getAsJsonObject().get("desc").getAsString().replace("{name}", name));
				o.addProperty("image", state.httpBase + "/v1.0/deviceintro/images/" + e.getAsJsonObject().get("image").getAsString());
				out.add(o);
			}
			return Reply.json(ok("data", out));
		}
		if (post && path.equals("/v1.0/appconfig/products/md5s")) {
			JsonArray md5s = new JsonArray();
			for (String model : State.str(p, "models").split(",")) {
				byte[] zip = packageZip(model.trim());
				md5s.add(zip == null ? "" : State.md5(zip));
			}
			return Reply.json(ok("models", md5s));
		}
		if (get && (m = match("/v1\\.0/appconfig/products/zip/[^/]+/([1-5]00[A-Za-z0-9]{9})(/md5)?", path)) != null) {
			String model = m.group(1);
			byte[] zip = packageZip(model);
			if (zip == null) {
				return Reply.json(State.fail("30001"));
			}
			if (m.group(2) != null) {
				return Reply.json(ok("md5", str(State.md5(zip))));
			}
			String user = null;
			try {
				user = state.userByKey(apikey);
			} catch (State.Fail ignored) {
				// the zip name falls back to the newest version of the model
			}
			return Reply.file(zip, "application/zip", folder(model) + "_" + state.packageVersion(model, user) + ".zip");
		}
		if (get && (m = match("/v1\\.0/avatar/([^/]+)", path)) != null) {
			byte[] b;
			synchronized (state) {
				b = state.avatars.get(m.group(1));
			}
			return b != null ? Reply.file(b, "image/png", m.group(1)) : image(data.resolve("avatars").resolve(m.group(1)));
		}
		if (get && (m = match("/v1\\.0/official/([^/]+)/page", path)) != null) {
			JsonObject o = state.official(m.group(1));
			return Reply.html(State.str(o, "title"), State.str(o, "content"));
		}
		if (get && (m = match("/v1\\.0/official/([^/]+)", path)) != null) {
			JsonObject o = state.official(m.group(1)), r = State.ok();
			r.add("title", o.get("title"));
			r.add("content", o.get("content"));
			return Reply.json(r);
		}
		if (post && path.equals("/mall/login")) {
			JsonObject inner = new JsonObject();
			JsonObject account = state.account(form.get("username"));
			inner.addProperty("success", account == null ? 0 : 1);
			if (account != null) {
				inner.addProperty("session_id", State.randomCode(26));
			}
			JsonObject r = new JsonObject();
			r.add("response", inner);
			return Reply.json(r);
		}
		// ---- account calls before login
		if (post && path.equals("/v1.0/user/checkphone")) {
			return Reply.json(state.phoneFree(State.str(p, "telephone")) ? State.ok() : State.fail("10002"));
		}
		if (post && path.equals("/v1.0/user/valcode")) {
			state.valcode(State.str(p, "telephone"), State.str(p, "code"), State.str(p, "type"));
			return Reply.json(State.ok());
		}
		if (post && path.equals("/v1.0/user/register")) {
			String username = state.register(p);
			JsonObject r = State.ok();
			r.addProperty("APIKey", state.apikey(username));
			r.add("user", state.userJson(username));
			return Reply.json(r);
		}
		if (post && path.equals("/v1.0/user/findpwd")) {
			state.findPwd(p);
			return Reply.json(State.ok());
		}
		// ---- calls of a logged-in user (APIKey header)
		if (!path.startsWith("/v1.0/")) {
			return null;
		}
		String user = state.userByKey(apikey);
		if (post && path.equals("/v1.0/user/password")) {
			state.editPassword(user, p);
			return Reply.json(State.ok());
		}
		if (path.equals("/v1.0/user/info")) {
			if (post) {
				state.editInfo(user, p);
			}
			return Reply.json(ok("user", state.userJson(user)));
		}
		if (post && path.equals("/v1.0/official/subscribe")) {
			state.subscribe(user, State.str(p, "subscribe"));
			return Reply.json(State.ok());
		}
		if (post && (m = match("/v1\\.0/feedback/(app|module)", path)) != null) {
			state.feedback(m.group(1), user, p);
			return Reply.json(State.ok());
		}
		if (get && path.equals("/v1.0/rules")) {
			return Reply.json(ok("data", state.rules(user)));
		}
		if (post && path.equals("/v1.0/rules/add")) {
			return Reply.json(ok("id", str(state.addRule(user, p))));
		}
		if ((m = match("/v1\\.0/rules/([^/]+)", path)) != null) {
			if (post) {
				state.editRule(user, m.group(1), p);
			} else if (method.equals("DELETE")) {
				state.deleteRule(user, m.group(1));
			} else {
				return null;
			}
			return Reply.json(State.ok());
		}
		if (get && (m = match("/v1\\.0/share/([^/]+)", path)) != null) {
			return Reply.json(ok("sk", str(state.share(user, m.group(1)))));
		}
		if (post && (m = match("/v1\\.0/devices/([^/]+)/name", path)) != null) {
			JsonObject req = new JsonObject();
			req.addProperty("cmd", "modDev");
			req.addProperty("did", m.group(1));
			req.add("name", p.get("name"));
			return Reply.json(state.handle(user, req));
		}
		if (get && (m = match("/v1\\.0/devices/([^/]+)/history", path)) != null) {
			JsonArray h = state.history(user, m.group(1), form.get("dvid"));
			if (!"chart".equals(form.get("format"))) {
				return Reply.json(ok("data", h));
			}
			// the XML chart's series (keys="y"): numeric changes oldest first, at most 20, else the current value
			JsonArray y = new JsonArray();
			for (int i = h.size() - 1; i >= 0 && y.size() < 20; i--) {
				addPoint(y, h.get(i).getAsJsonObject().get("value").getAsString());
			}
			if (y.size() == 0) {
				DeviceStates.Dev d = state.devices.get(m.group(1));
				synchronized (state.devices) {
					addPoint(y, d == null ? null : d.values.get(form.get("dvid")));
				}
			}
			return Reply.json(ok("y", y));
		}
		if (get && (m = match("/v1\\.0/ota/([^/]+)", path)) != null) {
			JsonObject r = state.offer(user, m.group(1));
			r.addProperty("success", 1);
			return Reply.json(r);
		}
		return null;
	}

	private static void addPoint(JsonArray y, String value) {
		try {
			JsonObject o = new JsonObject();
			o.addProperty("v", (int) Math.round(Double.parseDouble(value) * 100));
			y.add(o);
		} catch (NumberFormatException | NullPointerException e) {
			// non-numeric values are left out
		}
	}

	private static JsonElement str(String s) {
		return new com.google.gson.JsonPrimitive(s);
	}

	private static Reply image(Path f) throws IOException {
		if (!Files.isRegularFile(f)) {
			return Reply.notFound();
		}
		return Reply.file(Files.readAllBytes(f), "image/png", f.getFileName().toString());
	}

	static String folder(String model) {
		return model.substring(3, 6) + "_" + model.substring(6, 9) + "_" + model.substring(9);
	}

	private byte[] packageZip(String model) throws IOException {
		if (model.length() != 12) {
			return null;
		}
		Path dir = data.resolve("packages").resolve(folder(model));
		if (!Files.isDirectory(dir)) {
			dir = data.resolve("../../src/main/assets").resolve(folder(model));
		}
		return Files.isDirectory(dir) ? zip(dir) : null;
	}

	/** Zips a folder's files (no directory entries, paths relative to it, fixed times so the md5 is stable). */
	static byte[] zip(Path dir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		List<Path> files;
		try (Stream<Path> s = Files.walk(dir)) {
			files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (Path f : files) {
				ZipEntry e = new ZipEntry(dir.relativize(f).toString().replace('\\', '/'));
				e.setTime(1577836800000L);
				zip.putNextEntry(e);
				zip.write(Files.readAllBytes(f));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}
}
