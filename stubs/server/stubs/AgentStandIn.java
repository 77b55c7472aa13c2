/*
 * Stand-in for the people on the agent side (the web console the agents answer in), which is outside this code:
 * a Smack 3.2.1 XMPP client logged in to prosody as one account (an agent op<N>, or the service accounts "server" and
 * "onoffline_server" the app also sends to). As an agent it acknowledges each message the app sends with "[已收到]"
 * under the same packet id, keeps everything it receives (with the Smack properties) for tests, and sends what a test
 * or the start asks, in the formats the app parses (ChatProtocol, ActivityChat's listener).
 */
package stubs;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class AgentStandIn {

	/** One message received from the app. */
	public static class Received {
		public String from, fromUser, id, type, body;
		public Map<String, Object> props;
		public long time;

		@Override
		public String toString() {
			return type + " " + from + " #" + id + " " + body + " " + props;
		}
	}

	private static final AtomicLong ids = new AtomicLong(System.currentTimeMillis());

	public final String user, password;
	/** Whether it answers the app's messages with "[已收到]" (agents do; the service accounts only record). */
	public final boolean acks;
	public final List<Received> received = new CopyOnWriteArrayList<>();
	/** Messages it sent: packet id -> body. */
	public final Map<String, String> sent = Collections.synchronizedMap(new LinkedHashMap<>());
	/** When set, invite / transfer also update the backend's queue and assignment, as the agent console does. */
	public volatile Backend backend;
	/** Called on each received message (after it is recorded and acknowledged). */
	public volatile Consumer<Received> onMessage;

	public String host = "127.0.0.1";
	public int port = 5222;

	private XMPPConnection conn;

	public AgentStandIn(String user, String password, boolean acks) {
		this.user = user;
		this.password = password;
		this.acks = acks;
	}

	public synchronized void login() throws XMPPException {
		if (isOnline()) return;
		ConnectionConfiguration cc = new ConnectionConfiguration(host, port, Backend.DOMAIN);
		cc.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		cc.setReconnectionAllowed(false);
		XMPPConnection c = new XMPPConnection(cc);
		c.connect();
		c.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				onPacket((Message) packet);
			}
		}, new PacketTypeFilter(Message.class));
		c.login(user, password, "console");
		conn = c;
	}

	public synchronized void logout() {
		if (conn != null) conn.disconnect();
		conn = null;
	}

	public boolean isOnline() {
		XMPPConnection c = conn;
		return c != null && c.isConnected() && c.isAuthenticated();
	}

	private void onPacket(Message m) {
		if (m.getType() == Message.Type.error || m.getBody() == null) return;
		Received r = new Received();
		r.from = m.getFrom();
		r.fromUser = StringUtils.parseName(m.getFrom());
		r.id = m.getPacketID();
		r.type = "" + m.getType();
		r.body = m.getBody();
		r.time = System.currentTimeMillis();
		Map<String, Object> props = new LinkedHashMap<>();
		for (String name : m.getPropertyNames()) props.put(name, m.getProperty(name));
		r.props = Collections.unmodifiableMap(props);
		received.add(r);
		// The app's own acknowledgements and input-state notices (callbackmsg send_by_web_onlyapp) get no receipt.
		if (acks && r.id != null && !r.id.isEmpty() && !"send_by_web_onlyapp".equals(props.get("callbackmsg"))) {
			send(m.getFrom(), r.id, "[已收到]", Message.Type.headline);
		}
		Consumer<Received> l = onMessage;
		if (l != null) l.accept(r);
	}

	// ---------------------------------------------------------------- what a test or the start can send; guest = openfireId

	public String sendText(String guest, String text) {
		return send(jid(guest), null, text, Message.Type.chat);
	}

	public String sendImage(String guest, String url) {
		return sendText(guest, "{\"image\":{\"fileName\":\"" + url + "\"}}");
	}

	public String sendAudio(String guest, String url, int times) {
		return sendText(guest, "{\"audio\":{\"fileName\":\"" + url + "\",\"times\":" + times + "}}");
	}

	public String sendVideo(String guest, String url, int times) {
		return sendText(guest, "{\"video\":{\"fileName\":\"" + url + "\",\"imgFile\":\"\",\"times\":" + times + "}}");
	}

	public String sendPosition(String guest, String lat, String lng) {
		return sendText(guest, "{lat:" + lat + ",lng:" + lng + "}");
	}

	/** The agent takes the guest (ends the queue): {"type":"invite","opsID":this agent}. */
	public String invite(String guest) {
		Backend b = backend;
		if (b != null) b.assign(guest, user);
		return send(jid(guest), null, "{\"type\":\"invite\",\"opsID\":\"" + user + "\"}", Message.Type.normal);
	}

	/** Hands the guest over to another agent: {"type":"transfer","opsID":toAgent}. */
	public String transfer(String guest, String toAgent) {
		Backend b = backend;
		if (b != null) b.assign(guest, toAgent);
		return send(jid(guest), null, "{\"type\":\"transfer\",\"opsID\":\"" + toAgent + "\"}", Message.Type.normal);
	}

	public String endSession(String guest) {
		return send(jid(guest), null, "{\"type\":\"endSession\",\"fromWhere\":\"web\",\"end_mode\":\"1\"}", Message.Type.normal);
	}

	public String sendOnline(String guest) {
		return send(jid(guest), null, "[在线]", Message.Type.normal);
	}

	public String sendOffline(String guest) {
		return send(jid(guest), null, "[离线]", Message.Type.normal);
	}

	/** Sends body to a full or bare JID; a null id gets a fresh one. Returns the packet id. */
	public String send(String to, String id, String body, Message.Type type) {
		Message m = new Message(to, type);
		m.setPacketID(id != null ? id : user + "-" + ids.incrementAndGet());
		m.setBody(body);
		XMPPConnection c = conn;
		if (c == null) throw new IllegalStateException(user + " is not logged in");
		c.sendPacket(m);
		sent.put(m.getPacketID(), body);
		return m.getPacketID();
	}

	// ---------------------------------------------------------------- reading what arrived

	/** Waits up to ms for a received message matching the test; null if none came. */
	public Received await(Predicate<Received> test, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			for (Received r : received) if (test.test(r)) return r;
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/** Waits up to ms for a received message with exactly this body. */
	public Received awaitBody(String body, long ms) throws InterruptedException {
		return await(r -> body.equals(r.body), ms);
	}

	public static String jid(String user) {
		return user.contains("@") ? user : user + "@" + Backend.DOMAIN;
	}
}
