/*
 * Starts and stops the stand-ins for the SDK's outside servers, for tests and the start example (same JVM):
 * Debian's prosody as the XMPP server (child process, config stubs/prosody/prosody.cfg.lua, port 5222 on loopback),
 * the HTTP backend replacement (stubs.Backend, port 80, data stubs/backend-data.json) and the agent stand-ins
 * (stubs.AgentStandIn: the online agents of the data file, plus the "server" and "onoffline_server" accounts).
 * Points the settings for the two fixed addresses in the code (yst.sphinx.url, yst.log.url) at this machine.
 * Paths: stubs folder = system property yst.stubs.dir (default ./stubs), prosody's folder = yst.prosody.dir
 * (default ./target/prosody, emptied when prosody is started).
 */
package stubs;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public class Servers {

	public static final int HTTP_PORT = 80, XMPP_PORT = 5222;
	private static final String OWNER_THREAD = "stubs-servers-owner";

	/** The app key of the first company in the data file ("yst-demo-key"). */
	public static volatile String appKey;
	public static volatile Backend backend;
	/** Agent stand-ins by agent id (only those logged in at some point). */
	public static final Map<String, AgentStandIn> agents = new LinkedHashMap<>();
	/** Receives the app's "已收到" acknowledgements of agent messages. */
	public static volatile AgentStandIn server;
	/** Receives the app's bind / unbind; answers a bind with "[在线]" from the agent when that agent is online. */
	public static volatile AgentStandIn onoffline;

	private static Process prosody;
	private static Thread owner;
	private static boolean hook;

	public static synchronized void start() throws Exception {
		if (backend != null) return;
		try {
			startAll();
		} catch (Exception e) {
			stop();
			throw e;
		}
	}

	private static void startAll() throws Exception {
		File stubs = new File(System.getProperty("yst.stubs.dir", "stubs")).getAbsoluteFile();
		System.setProperty("yst.sphinx.url", "http://127.0.0.1/sphinx_api.php");
		System.setProperty("yst.log.url", "http://127.0.0.1/log_system/log");
		handOver();
		startProsody(stubs);

		Backend b = new Backend(new File(stubs, "backend-data.json"));
		List<String> online = new ArrayList<>();
		for (Backend.Company c : b.companies.values()) {
			for (Backend.Agent a : c.agents.values()) {
				b.createXmppAccount(a.openfireId, a.password);
				if (a.online) online.add(a.openfireId);
				a.online = false;
			}
		}
		for (Map.Entry<String, String> e : b.accounts.entrySet()) b.createXmppAccount(e.getKey(), e.getValue());
		b.start(HTTP_PORT);
		backend = b;
		appKey = b.companies.keySet().iterator().next();

		server = new AgentStandIn("server", b.accounts.get("server"), false);
		server.login();
		onoffline = new AgentStandIn("onoffline_server", b.accounts.get("onoffline_server"), false);
		onoffline.onMessage = r -> {
			if (!r.body.contains("\"type\":\"bind\"")) return;
			try {
				AgentStandIn a = agents.get(new JSONObject(r.body).getJSONObject("data").optString("sendToUser"));
				if (a != null && a.isOnline()) a.sendOnline(r.fromUser);
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
		onoffline.login();

		for (String id : online) agent(id);

		owner = new Thread(() -> {
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
				synchronized (Servers.class) {
					if (owner == Thread.currentThread()) stopServices();
				}
			}
		}, OWNER_THREAD);
		owner.setDaemon(true);
		owner.start();
	}

	/** Stops the backend, the stand-ins and prosody. */
	public static synchronized void stop() {
		Thread o = owner;
		owner = null;
		if (o != null) o.interrupt();
		stopServices();
		if (prosody != null) {
			prosody.destroy();
			try {
				prosody.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			prosody = null;
		}
	}

	/** The stand-in of an agent, logged in (so serviceList shows the agent online). */
	public static synchronized AgentStandIn agent(String id) throws Exception {
		Backend.Agent a = backend.agent(id);
		AgentStandIn s = agents.get(id);
		if (s == null) {
			s = new AgentStandIn(id, a.password, true);
			s.backend = backend;
			agents.put(id, s);
		}
		s.login();
		a.online = true;
		return s;
	}

	/** Logs an agent's stand-in out; serviceList then shows the agent offline. */
	public static synchronized void agentOffline(String id) {
		AgentStandIn s = agents.get(id);
		if (s != null) s.logout();
		backend.agent(id).online = false;
	}

	private static synchronized void stopServices() {
		for (AgentStandIn s : agents.values()) s.logout();
		agents.clear();
		if (server != null) server.logout();
		if (onoffline != null) onoffline.logout();
		if (backend != null) backend.stop();
		backend = null;
		server = onoffline = null;
		owner = null;
	}

	/**
	 * Servers loaded by another class loader in this JVM (another Robolectric sandbox) may hold port 80: ask its owner
	 * thread to stop its backend and stand-ins. Its prosody keeps running and is used.
	 */
	private static void handOver() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (OWNER_THREAD.equals(t.getName()) && t != owner) {
				t.interrupt();
				t.join(10000);
			}
		}
	}

	private static void startProsody(File stubs) throws Exception {
		if (listening(XMPP_PORT)) return;
		File dir = new File(System.getProperty("yst.prosody.dir", "target/prosody")).getAbsoluteFile();
		if (dir.exists()) {
			try (Stream<java.nio.file.Path> s = Files.walk(dir.toPath())) {
				s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
		new File(dir, "data").mkdirs();
		ProcessBuilder pb = new ProcessBuilder("prosody", "-F", "--config", new File(stubs, "prosody/prosody.cfg.lua").getPath());
		pb.environment().put("YST_PROSODY_DIR", dir.getPath());
		pb.redirectErrorStream(true).redirectOutput(new File(dir, "console.log"));
		prosody = pb.start();
		if (!hook) {
			hook = true;
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				Process p = prosody;
				if (p != null) p.destroy();
			}));
		}
		long end = System.currentTimeMillis() + 20000;
		while (!listening(XMPP_PORT)) {
			if (!prosody.isAlive() || System.currentTimeMillis() > end) {
				throw new IOException("prosody did not start, see " + dir + "/prosody.log and console.log");
			}
			Thread.sleep(50);
		}
	}

	private static boolean listening(int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
