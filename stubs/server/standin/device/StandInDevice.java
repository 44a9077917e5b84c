// Stand-in (not app code) for the smart-home devices on the phone's LAN, all on 127.0.0.1:
// discovery (UDP "search"), the LAN device link (TCP lines), AP provisioning (stands for
// 192.168.4.1:7681) and smart config (stands for the 255.255.255.255:7683 broadcast).
// Formats: stubs/PROTOCOL-CHOICES.md, section LAN.
package standin.device;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

public class StandInDevice implements DeviceStates.Listener {
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	private final DeviceStates states;
	private final List<AutoCloseable> closeables = new CopyOnWriteArrayList<>();
	private final Map<String, ServerSocket> lanServers = new ConcurrentHashMap<>();
	/** Open LAN links: the did each stands for, and its output. */
	private final Map<Socket, String> links = new ConcurrentHashMap<>();
	/** Posts raised while a link's request is handled go out after its reply. */
	private final Map<Socket, List<String>> held = new ConcurrentHashMap<>();
	private DatagramSocket search;
	private ServerSocket ap;
	private DatagramSocket smart;
	private volatile String offered;
	private volatile JsonObject lastWifi;
	private volatile boolean running;
	/** The server's code for the pushrom and delDev a LAN link passes on (set by StandInServer); null: answered 30002. */
	public volatile UnaryOperator<JsonObject> server;

	public StandInDevice(DeviceStates states) {
		this.states = states;
		states.addListener(this);
	}

	/** Opens discovery (UDP), AP provisioning (TCP) and smart config (UDP) on 127.0.0.1; 0 = a free port. */
	public void start(int searchPort, int apPort, int smartPort) throws IOException {
		running = true;
		search = new DatagramSocket(new InetSocketAddress(LOOPBACK, searchPort));
		ap = new ServerSocket(apPort, 50, LOOPBACK);
		smart = new DatagramSocket(new InetSocketAddress(LOOPBACK, smartPort));
		closeables.addAll(Arrays.asList(search, ap, smart));
		thread("device-search", this::searchLoop);
		thread("device-ap", () -> accept(ap, this::provision));
		thread("device-smart", this::smartLoop);
	}

	public int searchPort() {
		return search.getLocalPort();
	}

	public int apPort() {
		return ap.getLocalPort();
	}

	public int smartConfigPort() {
		return smart.getLocalPort();
	}

	/** The LAN link port of a device (opened on first use). */
	public synchronized int lanPort(String did) throws IOException {
		ServerSocket s = lanServers.get(did);
		if (s == null) {
			ServerSocket server = new ServerSocket(0, 50, LOOPBACK);
			lanServers.put(did, server);
			closeables.add(server);
			thread("device-lan-" + did, () -> accept(server, sock -> link(sock, did)));
			s = server;
		}
		return s.getLocalPort();
	}

	/** The device the next AP or smart-config runs hand out, also a bound one (WiFi re-configured); null: the first unbound one. */
	public void offer(String did) {
		offered = did;
	}

	/** The WiFi (ssid, pwd, auth) the last provisioning run gave a device, or null. */
	public JsonObject lastWifi() {
		return lastWifi;
	}

	public void stop() {
		running = false;
		for (AutoCloseable c : closeables) {
			try {
				c.close();
			} catch (Exception ignored) {
			}
		}
		for (Socket s : links.keySet()) {
			close(s);
		}
	}

	private void thread(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private interface Conn {
		void run(Socket s) throws IOException;
	}

	private void accept(ServerSocket server, Conn conn) {
		while (running) {
			try {
				Socket s = server.accept();
				thread("device-conn", () -> {
					try {
						conn.run(s);
					} catch (IOException ignored) {
					} finally {
						close(s);
					}
				});
			} catch (IOException e) {
				return;
			}
		}
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException ignored) {
		}
	}

	private static void send(Socket s, String line) throws IOException {
		OutputStream out = s.getOutputStream();
		synchronized (s) {
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
	}

	// ---- discovery: {"cmd":"search"} -> one {"cmd":"search","did","model","ip","port"} per online bound device
	private void searchLoop() {
		byte[] buf = new byte[1024];
		while (running) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				search.receive(p);
				JsonObject req = JsonParser.parseString(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8)).getAsJsonObject();
				if (!"search".equals(DeviceStates.str(req, "cmd", ""))) {
					continue;
				}
				for (DeviceStates.Dev d : states.all()) {
					if (d.bound && d.online && d.parent == null) {
						JsonObject r = new JsonObject();
						r.addProperty("cmd", "search");
						r.addProperty("did", d.did);
						r.addProperty("model", d.model);
						r.addProperty("ip", LOOPBACK.getHostAddress());
						r.addProperty("port", lanPort(d.did));
						byte[] b = r.toString().getBytes(StandardCharsets.UTF_8);
						search.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
					}
				}
			} catch (IOException e) {
				if (!running) {
					return;
				}
			} catch (RuntimeException e) {
				System.out.println("[device] bad search datagram: " + e);
			}
		}
	}

	// ---- LAN link: plaintext lines; {0} -> {1}; getStatus, controls, pushrom and delDev answered with the request's mid
	private void link(Socket s, String did) throws IOException {
		links.put(s, did);
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.equals("{0}")) {
					send(s, "{1}");
					continue;
				}
				if (line.isEmpty() || line.equals("{1}")) {
					continue;
				}
				JsonObject req;
				try {
					req = JsonParser.parseString(line).getAsJsonObject();
				} catch (RuntimeException e) {
					System.out.println("[device] bad line from app: " + line);
					continue;
				}
				// a gateway's link also carries its sub-devices' requests
				String target = did;
				DeviceStates.Dev sub = states.get(DeviceStates.str(req, "did", null));
				if (sub != null && did.equals(sub.parent)) {
					target = sub.did;
				}
				held.put(s, new ArrayList<>());
				String cmd = DeviceStates.str(req, "cmd", "");
				JsonObject r = server != null && (cmd.equals("pushrom") || cmd.equals("delDev")) ? server.apply(req) : states.request(target, req);
				JsonObject reply = new JsonObject();
				reply.addProperty("cmd", "resp");
				if (req.has("mid")) {
					reply.add("mid", req.get("mid"));
				}
				r.entrySet().forEach(e -> reply.add(e.getKey(), e.getValue()));
				synchronized (s) {
					send(s, reply.toString());
					for (String post : held.remove(s)) {
						send(s, post);
					}
				}
			}
		} finally {
			links.remove(s);
			held.remove(s);
		}
	}

	@Override
	public void changed(DeviceStates.Dev dev, Map<String, String> changes, boolean alarm) {
		reported(dev, DeviceStates.post(dev.did, changes, alarm));
	}

	/** Writes a push of the device (post, fault, otaPost) on its LAN links and its gateway's. */
	@Override
	public void reported(DeviceStates.Dev dev, JsonObject post) {
		for (Map.Entry<Socket, String> l : links.entrySet()) {
			if (l.getValue().equals(dev.did) || l.getValue().equals(dev.parent)) {
				try {
					synchronized (l.getKey()) {
						List<String> h = held.get(l.getKey());
						if (h != null) {
							h.add(post.toString());
						} else {
							send(l.getKey(), post.toString());
						}
					}
				} catch (IOException e) {
					close(l.getKey());
				}
			}
		}
	}

	@Override
	public void online(DeviceStates.Dev dev) {
		if (!dev.online) {
			// a device going off the network drops its LAN links
			for (Map.Entry<Socket, String> l : links.entrySet()) {
				if (l.getValue().equals(dev.did)) {
					close(l.getKey());
				}
			}
		}
	}

	// ---- AP provisioning: {"cmd":"setWifi","ssid","pwd","auth"} -> {"cmd":"setWifi","did","pin","type"}
	private void provision(Socket s) throws IOException {
		s.setSoTimeout(30000);
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			JsonObject req;
			try {
				req = JsonParser.parseString(line.trim()).getAsJsonObject();
			} catch (RuntimeException e) {
				continue;
			}
			if (!"setWifi".equals(DeviceStates.str(req, "cmd", ""))) {
				continue;
			}
			DeviceStates.Dev d = states.factory(offered);
			JsonObject r = new JsonObject();
			r.addProperty("cmd", "setWifi");
			if (d == null) {
				r.addProperty("success", 0);
			} else {
				remember(d, DeviceStates.str(req, "ssid", ""), DeviceStates.str(req, "pwd", ""), DeviceStates.str(req, "auth", ""));
				r.addProperty("did", d.did);
				r.addProperty("pin", d.pin);
				r.addProperty("type", d.model);
			}
			send(s, r.toString());
			return;
		}
	}

	private void remember(DeviceStates.Dev d, String ssid, String pwd, String auth) {
		JsonObject wifi = new JsonObject();
		wifi.addProperty("did", d.did);
		wifi.addProperty("ssid", ssid);
		wifi.addProperty("pwd", pwd);
		wifi.addProperty("auth", auth);
		d.wifi = wifi;
		lastWifi = wifi;
		System.out.println("[device] " + d.did + " got WiFi " + wifi);
	}

	// ---- smart config: the packet-length encoding of AddDeviceUtil.sendBroadcast/getPackage/makeData
	private void smartLoop() {
		byte[] buf = new byte[2048];
		List<Integer> triple = new ArrayList<>();
		int[] data = new int[65];
		boolean[] got = new boolean[65];
		int lastPort = -1;
		while (running) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				smart.receive(p);
				int len = p.getLength();
				if (len == 0) { // three empty packets open every round
					triple.clear();
					Arrays.fill(got, false);
					continue;
				}
				triple.add(len);
				if (triple.size() < 3) {
					continue;
				}
				int a = triple.get(0), b = triple.get(1), c = triple.get(2);
				triple.clear();
				if (c != (((a ^ b) & 127) | 128) || b < 128) {
					continue;
				}
				// length1 = pos (+64 when the byte is >= 128), length2 = byte (+128 when it is < 128)
				int pos = a > 64 ? a - 64 : a;
				if (pos > 64) {
					continue;
				}
				data[pos] = a > 64 ? b : b - 128;
				got[pos] = true;
				if (!got[1]) {
					continue;
				}
				int n = data[1];
				if (n < 8 || n > 63) {
					continue;
				}
				boolean complete = true;
				for (int i = 2; i <= n + 1; i++) {
					complete &= got[i];
				}
				if (!complete) {
					continue;
				}
				Arrays.fill(got, false);
				int[] result = Arrays.copyOfRange(data, 2, n + 2);
				int sum = 0;
				for (int i = 0; i < n - 1; i++) {
					sum ^= result[i];
				}
				if (sum != result[n - 1]) {
					System.out.println("[device] smart config checksum mismatch");
					continue;
				}
				int port = (result[4] << 8) | result[5];
				if (port == lastPort) {
					continue; // the phone repeats its rounds until it is answered
				}
				String ip = result[0] + "." + result[1] + "." + result[2] + "." + result[3];
				byte[] wifi = new byte[n - 7];
				for (int i = 0; i < wifi.length; i++) {
					wifi[i] = (byte) result[6 + i];
				}
				String text = new String(wifi, StandardCharsets.UTF_8);
				int zero = text.indexOf('\0');
				if (zero < 0) {
					continue;
				}
				lastPort = port;
				String password = text.substring(0, zero), ssid = text.substring(zero + 1);
				thread("device-smart-reply", () -> answerSmart(ip, port, ssid, password));
			} catch (IOException e) {
				if (!running) {
					return;
				}
			}
		}
	}

	/** Connects back to the phone with one JSON line of a factory device and reads the phone's reply line. */
	private void answerSmart(String ip, int port, String ssid, String password) {
		DeviceStates.Dev d = states.factory(offered);
		if (d == null) {
			System.out.println("[device] smart config: no unbound factory device");
			return;
		}
		remember(d, ssid, password, "");
		// the device stand-in only talks to loopback: another phone address is taken as 127.0.0.1
		String host = ip.startsWith("127.") ? ip : LOOPBACK.getHostAddress();
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(host, port), 5000);
			s.setSoTimeout(10000);
			JsonObject r = new JsonObject();
			r.addProperty("cmd", "addDevice");
			r.addProperty("did", d.did);
			r.addProperty("pin", d.pin);
			r.addProperty("type", d.model);
			r.addProperty("gateway", d.gateway ? 1 : 0);
			send(s, r.toString());
			String reply = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
			System.out.println("[device] smart config reply from phone: " + reply);
		} catch (IOException e) {
			System.out.println("[device] smart config connect-back failed: " + e);
		}
	}

	/** Runs the device stand-in alone: [seed.json] [searchPort apPort smartPort]. */
	public static void main(String[] args) throws Exception {
		Path seed = Paths.get(args.length > 0 ? args[0] : "stubs/data/seed.json");
		StandInDevice d = new StandInDevice(DeviceStates.load(DeviceStates.readJson(seed)));
		d.start(args.length > 3 ? Integer.parseInt(args[1]) : 7684, args.length > 3 ? Integer.parseInt(args[2]) : 7681,
				args.length > 3 ? Integer.parseInt(args[3]) : 7683);
		System.out.println("Stand-in device: search udp 127.0.0.1:" + d.searchPort() + ", AP tcp " + d.apPort()
				+ ", smart config udp " + d.smartConfigPort());
		Thread.currentThread().join();
	}
}
