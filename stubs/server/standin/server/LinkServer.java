// Stand-in (not app code) for the cloud's two TCP servers: the login server (one JSON line in, one
// out) and the long connection (JSON lines, {0}/{1} heartbeats, AES after "connect", replies echo
// the request's mid, pushes carry non-numeric mids). Formats: shared/protocol.md §2-5 and
// stubs/PROTOCOL-CHOICES.md.
package standin.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class LinkServer implements State.Pusher {
	private static final String CLOSE = "\u0000close";

	private final State state;
	private final List<Session> sessions = new CopyOnWriteArrayList<>();
	/** Login name -> (username, pwd as sent): connect carries only usr, encryption needs the pwd. */
	private final Map<String, String[]> logins = new ConcurrentHashMap<>();
	private final AtomicInteger pushSeq = new AtomicInteger();
	private final List<ServerSocket> servers = new ArrayList<>();
	private volatile boolean running = true;
	volatile String advertisedHost = "127.0.0.1";
	volatile long heartbeatMillis = 10000;
	int longPort;

	LinkServer(State state) {
		this.state = state;
	}

	// ---------------------------------------------------------------- AES as PROTOCOL-CHOICES.md fixes it

	static String encrypt(String text, String pwd) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(pwd.substring(0, 16).getBytes(StandardCharsets.US_ASCII), "AES"));
			return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String decrypt(String text, String pwd) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(pwd.substring(0, 16).getBytes(StandardCharsets.US_ASCII), "AES"));
			return new String(c.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- servers

	int start(int port, boolean login) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		servers.add(server);
		daemon(login ? "standin-login" : "standin-long", () -> {
			while (running) {
				try {
					Socket s = server.accept();
					daemon("standin-conn", () -> {
						if (login) {
							login(s);
						} else {
							new Session(s).read();
						}
					});
				} catch (IOException e) {
					return;
				}
			}
		});
		if (!login) {
			longPort = server.getLocalPort();
			daemon("standin-heartbeat", () -> {
				long last = System.currentTimeMillis();
				while (running) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
					if (System.currentTimeMillis() - last >= heartbeatMillis) {
						last = System.currentTimeMillis();
						for (Session s : sessions) {
							s.send("{0}");
						}
					}
				}
			});
		}
		return server.getLocalPort();
	}

	private static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	void stop() {
		running = false;
		for (ServerSocket s : servers) {
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
		dropAll();
	}

	/** Kicks a user's long connections but keep out: {"cmd":"kickout"}, then each closes. */
	void kickOut(String username, Session keep) {
		for (Session s : sessions) {
			if (s != keep && username.equals(s.user)) {
				s.kickOut();
			}
		}
	}

	void dropAll() {
		for (Session s : sessions) {
			s.close();
		}
	}

	private static JsonObject resp(JsonObject req, JsonObject body) {
		JsonObject r = new JsonObject();
		r.addProperty("cmd", "resp");
		if (req.has("mid")) {
			r.add("mid", req.get("mid"));
		}
		body.entrySet().forEach(e -> r.add(e.getKey(), e.getValue()));
		return r;
	}

	/** Login server: reads one line, answers one line, closes. */
	private void login(Socket s) {
		try (Socket sock = s) {
			sock.setSoTimeout(30000);
			BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
			String line = in.readLine();
			if (line == null) {
				return;
			}
			JsonObject req = JsonParser.parseString(line.trim()).getAsJsonObject();
			JsonObject body;
			try {
				if (!"login".equals(State.str(req, "cmd"))) {
					throw new State.Fail("30002");
				}
				String usr = State.str(req, "usr"), pwd = State.str(req, "pwd");
				String username = state.login(usr, pwd);
				logins.put(usr, new String[] { username, pwd });
				body = State.ok();
				body.addProperty("apikey", state.apikey(username));
				body.addProperty("ip", advertisedHost);
				body.addProperty("port", longPort);
			} catch (State.Fail f) {
				body = State.fail(f.code);
			}
			OutputStream out = sock.getOutputStream();
			out.write((resp(req, body) + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			System.out.println("[server] login " + req.get("usr") + " -> " + body.get("success"));
		} catch (IOException | RuntimeException e) {
			System.out.println("[server] login link: " + e);
		}
	}

	// ---------------------------------------------------------------- pushes

	@Override
	public void push(String username, JsonObject msg, boolean keepOffline) {
		JsonObject m = msg.deepCopy();
		m.addProperty("mid", "s" + pushSeq.incrementAndGet());
		boolean sent = false;
		for (Session s : sessions) {
			if (username.equals(s.user)) {
				s.push(m.toString());
				sent = true;
			}
		}
		if (!sent && keepOffline) {
			state.keepOffline(username, msg);
		}
	}

	/** One long connection: a reader (this thread) and a writer thread draining the queue. */
	private class Session {
		final Socket socket;
		final BlockingQueue<String> out = new LinkedBlockingQueue<>();
		volatile String user;
		volatile String key;
		volatile boolean encrypt;
		/** Pushes raised while a request is handled go out after its reply. */
		private List<String> held;

		Session(Socket socket) {
			this.socket = socket;
			daemon("standin-writer", this::write);
		}

		synchronized void push(String json) {
			if (held != null) {
				held.add(json);
			} else {
				send(json);
			}
		}

		/** Sends the kickout push, then closes the link once it is written. */
		void kickOut() {
			sessions.remove(this);
			System.out.println("[server] kickout " + user);
			JsonObject k = new JsonObject();
			k.addProperty("cmd", "kickout");
			k.addProperty("mid", "s" + pushSeq.incrementAndGet());
			send(k.toString());
			out.add(CLOSE);
		}

		/** Queues a line, encrypted when the session is (heartbeats never are). */
		void send(String line) {
			boolean heartbeat = line.equals("{0}") || line.equals("{1}");
			out.add(encrypt && !heartbeat ? encrypt(line, key) : line);
		}

		private void write() {
			try {
				OutputStream o = socket.getOutputStream();
				while (true) {
					String line = out.take();
					if (line == CLOSE) {
						socket.close();
						return;
					}
					o.write((line + "\n").getBytes(StandardCharsets.UTF_8));
					o.flush();
				}
			} catch (IOException | InterruptedException e) {
				close();
			}
		}

		void close() {
			sessions.remove(this);
			out.add(CLOSE);
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}

		void read() {
			sessions.add(this);
			try {
				socket.setSoTimeout((int) Math.max(60000, 6 * heartbeatMillis));
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				String line;
				while ((line = in.readLine()) != null) {
					line = line.trim();
					if (line.equals("{0}")) {
						send("{1}");
						continue;
					}
					if (line.isEmpty() || line.equals("{1}")) {
						continue;
					}
					String json = encrypt ? decrypt(line, key) : line;
					if (json == null) {
						System.out.println("[server] undecryptable line dropped: " + line);
						continue;
					}
					handle(JsonParser.parseString(json).getAsJsonObject());
				}
			} catch (IOException | RuntimeException e) {
				System.out.println("[server] long link closed: " + e);
			} finally {
				close();
			}
		}

		private void handle(JsonObject req) {
			String cmd = State.str(req, "cmd");
			if ("connect".equals(cmd)) {
				String[] login = logins.get(String.valueOf(State.str(req, "usr")));
				if (login == null) {
					send(resp(req, State.fail("10007")).toString());
					return;
				}
				user = login[0];
				key = login[1];
				send(resp(req, State.ok()).toString());
				encrypt = "AES".equalsIgnoreCase(State.str(req, "encode"));
				System.out.println("[server] connected " + user + (encrypt ? " (AES)" : ""));
				LinkServer.this.kickOut(user, this); // the account's earlier connection
				return;
			}
			JsonObject body;
			synchronized (this) {
				held = new ArrayList<>();
			}
			try {
				if (user == null) {
					throw new State.Fail("10007");
				}
				body = state.handle(user, req);
			} catch (State.Fail f) {
				body = State.fail(f.code);
			}
			send(resp(req, body).toString());
			synchronized (this) {
				held.forEach(this::send);
				held = null;
			}
		}
	}
}
