/*
 * GatewayServer - stand-in for the messenger's gateway service (the server this machine lacks).
 *
 * The J2ME client in src/main/java signs in to one gateway account and, through it, to up to three
 * IM networks (0 Yahoo!, 1 MSN, 2 GTalk). This file plays that gateway for local runs, worked out
 * from what the client writes and reads:
 *   - sockserver.chat.example:6652   socket mode: records as DataOutputStream.writeUTF writes them,
 *                                     "SESSION:<id>" on connect, PING/PONG, "BIN <n>" + n bytes
 *   - sockserver.chat.example:6653   file uploads: UTF session, user, file name, length; then bytes
 *   - sockserver.chatservice.example:6654  webcam: UTF session, user, file name; then frames, each
 *                                     its length as UTF and the bytes (latest frame kept per user)
 *   - wapserver.chat.example:80      HTTP polling mode: POST /connection[/<session>] carrying the
 *                                     queued records and an empty record, answered with the
 *                                     session's pending records and an empty record;
 *                                     POST /ftransfer/<session>/<user>/<file>/<length> uploads
 *   - fs.chat.example:80             GET /fileTransfer/<user>/<file> (the links the client sends)
 *   - fs.chatservice.example:80      GET /showWebcam?user=<user> (the latest webcam frame)
 * The names map to 127.0.0.1 through stubs/hosts (-Djdk.net.hosts.file=stubs/hosts for the JVM
 * that runs the client). Every socket binds to 127.0.0.1 only (gateway.host picks another loopback
 * address, 127.0.0.2 say, for a second stand-in beside the first).
 *
 * Accounts (service users, their IM ids, passwords and buddy groups) come from a plain data file,
 * stubs/accounts.txt by default. Buddy-list edits live in memory for the server's lifetime.
 * A line typed on the console is sent to every session as an ADMIN_MSG.
 *
 * Start (from /work/main):  java stubs/server/GatewayServer.java [stubs/accounts.txt]
 * System properties: gateway.host (127.0.0.1), gateway.chatPort (6652), gateway.filePort (6653), gateway.webcamPort (6654),
 *   gateway.httpPort (80), gateway.uploads (stubs/uploads), gateway.replyDelay (ms, 150),
 *   gateway.idleMinutes (10), gateway.httpTimeout (s, 180), gateway.listHold (ms, 500).
 * Plain JDK 17, one source file, no dependencies.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class GatewayServer {

	static final String[] NETWORKS = { "Yahoo!", "MSN", "GTalk" };

	// presence codes as the client draws them (BuddyListScreen: online, offline, busy, idle)
	static final int ONLINE = 0, OFFLINE = 1, BUSY = 2, IDLE = 3;

	static final Object LOCK = new Object();
	static InetAddress BIND = InetAddress.getLoopbackAddress();
	static final SecureRandom RANDOM = new SecureRandom();

	static Directory dir;
	static Path uploads;
	static int replyDelay;
	static long idleMs;
	static long httpTimeoutMs;
	static long listHoldMs;
	static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "timer");
		t.setDaemon(true);
		return t;
	});

	/** Open sessions by id (guarded by LOCK). */
	static final Map<String, Session> sessions = new LinkedHashMap<>();
	/** Display images by service account name (guarded by LOCK). */
	static final Map<String, byte[]> images = new HashMap<>();
	/** Latest webcam frame by user name. */
	static final Map<String, byte[]> webcams = new HashMap<>();
	/** Add requests waiting for an answer (guarded by LOCK). */
	static final List<AddRequest> addRequests = new ArrayList<>();
	/** Messages to ids that were offline, by Im key (guarded by LOCK). */
	static final Map<String, List<String>> offlineMessages = new HashMap<>();
	/** Last presence told to watchers, by Im key (guarded by LOCK). */
	static final Map<String, String> lastPresence = new HashMap<>();

	// ------------------------------------------------------------------------------------------
	// Data

	static final class Account {
		final String name, password;
		final List<Im> ims = new ArrayList<>();

		Account(String name, String password) {
			this.name = name;
			this.password = password;
		}
	}

	static final class Buddy {
		final String id, nick;

		Buddy(String id, String nick) {
			this.id = id;
			this.nick = nick;
		}
	}

	/** One IM id on one network, with its buddy groups. */
	static final class Im {
		final int net;
		final String id, password;
		final Account owner;
		final LinkedHashMap<String, List<Buddy>> groups = new LinkedHashMap<>();

		Im(int net, String id, String password, Account owner) {
			this.net = net;
			this.id = id;
			this.password = password;
			this.owner = owner;
		}

		String key() {
			return key(net, id);
		}

		static String key(int net, String id) {
			return net + ":" + id.toLowerCase();
		}

		Buddy findBuddy(String id) {
			for (List<Buddy> list : groups.values())
				for (Buddy b : list)
					if (b.id.equalsIgnoreCase(id))
						return b;
			return null;
		}

		/** Removes the id from the group (or, when it is not there, from every group). */
		boolean removeBuddy(String id, String group) {
			List<Buddy> list = groups.get(group);
			if (list != null && list.removeIf(b -> b.id.equalsIgnoreCase(id)))
				return true;
			boolean removed = false;
			for (List<Buddy> l : groups.values())
				removed |= l.removeIf(b -> b.id.equalsIgnoreCase(id));
			return removed;
		}

		void addBuddy(String group, String id, String nick) {
			for (List<Buddy> l : groups.values())
				l.removeIf(b -> b.id.equalsIgnoreCase(id));
			groups.computeIfAbsent(group, g -> new ArrayList<>()).add(new Buddy(id, nick));
		}
	}

	static final class Directory {
		final Map<String, Account> users = new LinkedHashMap<>();
		final Map<String, Im> ims = new LinkedHashMap<>();

		Im im(int net, String id) {
			return id == null ? null : ims.get(Im.key(net, id));
		}

		static Directory load(Path file) throws IOException {
			Directory d = new Directory();
			Account account = null;
			Im im = null;
			int n = 0;
			for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
				n++;
				List<String> t = tokens(line);
				if (t.isEmpty())
					continue;
				String what = t.get(0);
				try {
					if (what.equals("user") && t.size() >= 3) {
						account = new Account(t.get(1), t.get(2));
						d.users.put(account.name, account);
						im = null;
					} else if (what.equals("im") && t.size() >= 4 && account != null) {
						int net = Integer.parseInt(t.get(1));
						if (net < 0 || net >= NETWORKS.length)
							throw new IllegalArgumentException("network " + net);
						im = new Im(net, t.get(2), t.get(3), account);
						account.ims.add(im);
						d.ims.put(im.key(), im);
					} else if (what.equals("group") && t.size() >= 2 && im != null) {
						im.groups.computeIfAbsent(t.get(1), g -> new ArrayList<>());
					} else if (what.equals("buddy") && t.size() >= 3 && im != null) {
						im.addBuddy(t.get(1), t.get(2), t.size() >= 4 ? t.get(3) : t.get(2));
					} else {
						throw new IllegalArgumentException("unexpected entry");
					}
				} catch (RuntimeException e) {
					throw new IOException(file + ":" + n + ": " + e.getMessage() + ": " + line.trim());
				}
			}
			return d;
		}

		/** Blank-separated fields, double quotes around a field with blanks, '#' to end of line. */
		static List<String> tokens(String line) {
			List<String> out = new ArrayList<>();
			int i = 0, len = line.length();
			while (i < len) {
				char c = line.charAt(i);
				if (Character.isWhitespace(c)) {
					i++;
				} else if (c == '#') {
					break;
				} else if (c == '"') {
					int end = line.indexOf('"', i + 1);
					if (end < 0)
						end = len;
					out.add(line.substring(i + 1, end));
					i = end + 1;
				} else {
					int start = i;
					while (i < len && !Character.isWhitespace(line.charAt(i)))
						i++;
					out.add(line.substring(start, i));
				}
			}
			return out;
		}
	}

	static final class Login {
		final Im im;
		boolean invisible;
		final long since = System.currentTimeMillis();

		Login(Im im, boolean invisible) {
			this.im = im;
			this.invisible = invisible;
		}
	}

	static final class AddRequest {
		final int net;
		final Im from, to;
		final String group;

		AddRequest(int net, Im from, Im to, String group) {
			this.net = net;
			this.from = from;
			this.to = to;
			this.group = group;
		}
	}

	/** One outgoing record: text, or "BIN <n>" with its payload. */
	static final class Out {
		final String text;
		final byte[] bin;

		Out(String text, byte[] bin) {
			this.text = text;
			this.bin = bin;
		}
	}

	static final Out END = new Out(null, null);

	static final class Session {
		final String id;
		final boolean http;
		final LinkedBlockingQueue<Out> out = new LinkedBlockingQueue<>();
		Account account;
		String platform = "";
		final Login[] logins = new Login[NETWORKS.length];
		final long[] listHold = new long[NETWORKS.length];
		String statusText = "";
		boolean busy, idle;
		long lastAction = System.currentTimeMillis(), lastSeen = System.currentTimeMillis();
		volatile boolean closed;
		Socket socket;

		Session(boolean http) {
			this.http = http;
			String s;
			do {
				s = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE | (1L << 60));
			} while (sessions.containsKey(s));
			this.id = s;
		}

		String tag() {
			return (account == null ? "-" : account.name) + "/" + id.substring(0, 6)
					+ (http ? "h" : "s");
		}
	}

	// ------------------------------------------------------------------------------------------
	// Logging

	static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm:ss.SSS");

	static void log(String s) {
		synchronized (System.out) {
			System.out.println(TIME.format(new Date()) + " " + s);
			System.out.flush();
		}
	}

	/** A record made readable and short: \0 shown as "\0", passwords masked. */
	static String show(String rec) {
		String r = rec;
		if (r.startsWith("AUTH") && r.indexOf('\0') < 0) {
			int sp = r.lastIndexOf(' ');
			if (sp > 0)
				r = r.substring(0, sp) + " ***";
		} else if (r.length() > 1 && Character.isDigit(r.charAt(0))
				&& (r.startsWith("LOGIN\0", 1) || r.startsWith("LOGIN_INV\0", 1))) {
			int z = r.lastIndexOf('\0');
			if (z > r.indexOf('\0'))
				r = r.substring(0, z + 1) + "***";
		}
		r = r.replace("\0", "\\0").replace("\n", "\\n").replace("\r", "\\r");
		return r.length() > 200 ? r.substring(0, 200) + "..." : r;
	}

	// ------------------------------------------------------------------------------------------
	// Sending

	static void send(Session s, String rec) {
		if (s.closed)
			return;
		// The client takes LIST for a network only once it has handled that network's LOGIN
		// answer, so a LIST right behind the answer waits a moment.
		if (rec.length() > 1 && Character.isDigit(rec.charAt(0)) && rec.startsWith("LIST\0", 1)) {
			int n = rec.charAt(0) - '0';
			long wait = n < s.listHold.length ? s.listHold[n] - System.currentTimeMillis() : 0;
			if (wait > 0) {
				TIMER.schedule(() -> {
					synchronized (LOCK) {
						send(s, rec);
					}
				}, wait, TimeUnit.MILLISECONDS);
				return;
			}
		}
		log("OUT " + s.tag() + " " + show(rec));
		s.out.add(new Out(rec, null));
	}

	static void sendBin(Session s, byte[] data, String what) {
		if (s.closed)
			return;
		log("OUT " + s.tag() + " BIN " + data.length + " (" + what + ")");
		s.out.add(new Out("BIN " + data.length, data));
	}

	static void write(DataOutputStream o, Out item) throws IOException {
		o.writeUTF(item.text);
		if (item.bin != null)
			o.write(item.bin);
	}

	// ------------------------------------------------------------------------------------------
	// The service

	static Session holder(int net, Im im) {
		for (Session t : sessions.values()) {
			Login l = t.logins[net];
			if (l != null && l.im == im)
				return t;
		}
		return null;
	}

	static int presence(Im im) {
		Session h = holder(im.net, im);
		if (h == null)
			return OFFLINE;
		Login l = h.logins[im.net];
		if (l.invisible)
			return OFFLINE;
		if (h.busy)
			return BUSY;
		if (h.idle)
			return IDLE;
		return ONLINE;
	}

	static String statusText(Im im) {
		int p = presence(im);
		if (p == OFFLINE)
			return "Offline";
		Session h = holder(im.net, im);
		String t = h.statusText.length() > 0 ? h.statusText : (h.busy ? "Busy" : "Available");
		return p == IDLE ? t + " (idle)" : t;
	}

	/** Tells everyone who has the id on their list its present state, if it changed. */
	static void broadcastPresence(Im im) {
		int p = presence(im);
		String text = statusText(im);
		String now = p + "\0" + text;
		if (now.equals(lastPresence.get(im.key())))
			return;
		lastPresence.put(im.key(), now);
		for (Session t : sessions.values()) {
			Login l = t.logins[im.net];
			if (l == null || l.im == im)
				continue;
			Buddy b = l.im.findBuddy(im.id);
			if (b != null)
				send(t, im.net + "LIST\0" + b.id + "\0" + p + "\0" + text);
		}
	}

	static void broadcastAll(Session s) {
		for (Login l : s.logins)
			if (l != null)
				broadcastPresence(l.im);
	}

	static void sendGroups(Session s, int net, Im im) {
		for (Map.Entry<String, List<Buddy>> g : im.groups.entrySet()) {
			StringBuilder sb = new StringBuilder();
			sb.append(net).append("GROUP\0").append(g.getKey()).append(':');
			for (Buddy b : g.getValue()) {
				Im bi = dir.im(net, b.id);
				int p = bi == null ? OFFLINE : presence(bi);
				sb.append(b.id).append('\0').append(b.nick).append('\0').append(p).append('\0');
			}
			send(s, sb.toString());
		}
	}

	static void signOut(Session s, int net) {
		Login l = s.logins[net];
		if (l == null)
			return;
		s.logins[net] = null;
		log("    " + s.tag() + " signed out of " + NETWORKS[net] + " as " + l.im.id);
		broadcastPresence(l.im);
	}

	static void endSession(Session s, String why) {
		synchronized (LOCK) {
			if (s.closed)
				return;
			for (int n = 0; n < s.logins.length; n++)
				signOut(s, n);
			sessions.remove(s.id);
			log("    " + s.tag() + " session ended (" + why + ")");
			s.closed = true;
			s.out.add(END);
		}
	}

	static void handleBin(Session s, byte[] data) {
		synchronized (LOCK) {
			s.lastSeen = System.currentTimeMillis();
			log("IN  " + s.tag() + " BIN " + data.length);
			if (s.account == null) {
				log("    ignored: not authenticated");
				return;
			}
			images.put(s.account.name, data);
			log("    display image of " + s.account.name + " set (" + data.length + " bytes)");
			touch(s);
		}
	}

	/** A user action: ends idle. */
	static void touch(Session s) {
		s.lastAction = System.currentTimeMillis();
		if (s.idle) {
			s.idle = false;
			broadcastAll(s);
		}
	}

	static void handle(Session s, String rec) {
		if (rec.length() == 0)
			return;
		int net = -1;
		String r = rec;
		if (Character.isDigit(r.charAt(0))) {
			net = r.charAt(0) - '0';
			r = r.substring(1);
		}
		int z = r.indexOf('\0');
		String cmd = z < 0 ? r : r.substring(0, z);
		String body = z < 0 ? "" : r.substring(z + 1);

		// Over the socket, AUTH and LOGIN are answered a moment late, as a gateway that signs in to
		// the networks would be (the tests' timing of presence sounds rests on it).
		if (!s.http && replyDelay > 0 && (cmd.startsWith("AUTH") || cmd.startsWith("LOGIN"))) {
			try {
				Thread.sleep(replyDelay);
			} catch (InterruptedException e) {
			}
		}

		synchronized (LOCK) {
			s.lastSeen = System.currentTimeMillis();
			log("IN  " + s.tag() + " " + show(rec));
			if (s.closed)
				return;
			if (cmd.equals("PING")) {
				send(s, "PONG");
				return;
			}
			if (net < 0 && cmd.startsWith("AUTH")) {
				auth(s, r.substring(4));
				return;
			}
			if (cmd.equals("CLOSE") || cmd.equals("DISC")) {
				endSession(s, cmd);
				return;
			}
			if (s.account == null) {
				log("    ignored: not authenticated");
				return;
			}
			if (net >= NETWORKS.length) {
				log("    ignored: no network " + net);
				return;
			}
			if (cmd.equals("PLATFORM")) {
				s.platform = body;
				return;
			}
			touch(s);
			if (net < 0) {
				if (cmd.equals("STATUS"))
					status(s, body);
				else if (cmd.equals("MSG_GRP"))
					groupMessage(s, body);
				else
					log("    ignored: unknown record");
				return;
			}
			if (cmd.equals("LOGIN") || cmd.equals("LOGIN_INV")) {
				login(s, net, body, cmd.equals("LOGIN_INV"));
				return;
			}
			Login me = s.logins[net];
			if (me == null) {
				log("    ignored: not signed in to " + NETWORKS[net]);
				return;
			}
			switch (cmd) {
			case "LOGOUT":
				signOut(s, net);
				break;
			case "MSG":
				message(s, me, before(body, '\0'), after(body, '\0'));
				break;
			case "BUZZ":
				buzz(s, me, body);
				break;
			case "STREQ":
				send(s, net + "STATUS\0" + body + "\0" + statusReply(net, body));
				break;
			case "SPY":
				send(s, net + "SPY\0" + body + "\0" + spy(net, body));
				break;
			case "IMG":
				image(s, net, body);
				break;
			case "ADD_REQ":
				addRequest(s, me, body);
				break;
			case "ADD_RESP":
				addResponse(s, me, before(body, '\0'), after(body, '\0'));
				break;
			case "RM_USER":
				removeUser(me, body);
				break;
			default:
				log("    ignored: unknown record");
			}
		}
	}

	static String before(String s, char c) {
		int i = s.indexOf(c);
		return i < 0 ? s : s.substring(0, i);
	}

	static String after(String s, char c) {
		int i = s.indexOf(c);
		return i < 0 ? "" : s.substring(i + 1);
	}

	/** "AUTH<version> <user> <password>" */
	static void auth(Session s, String rest) {
		int sp = rest.indexOf(' ');
		String version = sp < 0 ? rest : rest.substring(0, sp);
		String creds = sp < 0 ? "" : rest.substring(sp + 1);
		int sp2 = creds.indexOf(' ');
		String user = sp2 < 0 ? creds : creds.substring(0, sp2);
		String pass = sp2 < 0 ? "" : creds.substring(sp2 + 1);
		Account a = dir.users.get(user);
		if (a == null || !a.password.equals(pass)) {
			send(s, "AUTH\0Invalid user name or password.");
			return;
		}
		if (s.account != null && s.account != a)
			for (int n = 0; n < s.logins.length; n++)
				signOut(s, n);
		s.account = a;
		log("    " + s.tag() + " authenticated (client version '" + version + "')");
		send(s, "AUTH\0" + "0");
	}

	/** "<n>LOGIN\0<id>\0<password>", "<n>LOGIN_INV\0..." */
	static void login(Session s, int net, String body, boolean invisible) {
		String id = before(body, '\0');
		String pass = after(body, '\0');
		Im im = dir.im(net, id);
		if (im == null || !im.password.equals(pass)) {
			send(s, net + "LOGIN\0" + "1");
			return;
		}
		Login old = s.logins[net];
		if (old != null && old.im != im)
			signOut(s, net);
		Session other = holder(net, im);
		if (other != null && other != s) {
			other.logins[net] = null;
			log("    " + other.tag() + " loses " + NETWORKS[net] + " " + im.id + " to " + s.tag());
			send(other, net + "LOGIN\0" + "3");
		}
		s.logins[net] = new Login(im, invisible);
		log("    " + s.tag() + " signed in to " + NETWORKS[net] + " as " + im.id
				+ (invisible ? " (invisible)" : ""));
		// the roster first: the client redraws it once the LOGIN answers are in
		sendGroups(s, net, im);
		send(s, net + "LOGIN\0" + "0");
		s.listHold[net] = System.currentTimeMillis() + listHoldMs;
		broadcastPresence(im);
		for (AddRequest q : addRequests)
			if (q.to == im)
				send(s, net + "ADD_REQ\0" + q.from.id + "\0" + q.group);
		List<String> waiting = offlineMessages.remove(im.key());
		if (waiting != null)
			for (String m : waiting)
				send(s, m);
	}

	static void deliverMessage(Im from, Im to, String text) {
		String rec = to.net + "MSG\0" + from.id + "\0" + text;
		Session h = holder(to.net, to);
		if (h != null) {
			send(h, rec);
		} else {
			offlineMessages.computeIfAbsent(to.key(), k -> new ArrayList<>()).add(rec);
			log("    " + to.id + " is offline; message kept for the next sign-in");
		}
	}

	static void message(Session s, Login me, String to, String text) {
		Im target = dir.im(me.im.net, to);
		if (target == null) {
			log("    dropped: no " + NETWORKS[me.im.net] + " id " + to);
			return;
		}
		deliverMessage(me.im, target, text);
	}

	static void buzz(Session s, Login me, String to) {
		Im target = dir.im(me.im.net, to);
		Session h = target == null ? null : holder(target.net, target);
		if (h == null) {
			log("    dropped: " + to + " is not signed in");
			return;
		}
		send(h, target.net + "BUZZ\0" + me.im.id);
	}

	static final String[][] PRESETS = { { "AVAILABLE", "Available" }, { "BUSY", "Busy" },
			{ "STEPPEDOUT", "Stepped Out" }, { "BRB", "Be Right Back" },
			{ "NOTATDESK", "Not at My Desk" }, { "ONPHONE", "On the Phone" } };

	/** "STATUS\0<text>\0<1 busy icon | 0>" */
	static void status(Session s, String body) {
		String text = before(body, '\0');
		boolean busyIcon = after(body, '\0').equals("1");
		if (text.equals("INVISIBLE")) {
			for (Login l : s.logins)
				if (l != null)
					l.invisible = true;
		} else {
			for (Login l : s.logins)
				if (l != null)
					l.invisible = false;
			boolean away = false;
			String shown = text;
			for (int i = 0; i < PRESETS.length; i++)
				if (PRESETS[i][0].equals(text)) {
					shown = PRESETS[i][1];
					away = i > 0;
				}
			s.statusText = shown;
			s.busy = busyIcon || away;
		}
		broadcastAll(s);
	}

	static String statusReply(int net, String user) {
		Im im = dir.im(net, user);
		return im == null ? "Unknown " + NETWORKS[net] + " ID" : statusText(im);
	}

	static String spy(int net, String user) {
		Im im = dir.im(net, user);
		if (im == null)
			return "no such " + NETWORKS[net] + " ID";
		Session h = holder(net, im);
		if (h == null)
			return "offline";
		Login l = h.logins[net];
		StringBuilder sb = new StringBuilder("online");
		if (l.invisible)
			sb.append(" (invisible)");
		else if (h.busy)
			sb.append(" (busy)");
		if (h.idle)
			sb.append(", idle ").append((System.currentTimeMillis() - h.lastAction) / 60000).append(" min");
		if (h.statusText.length() > 0)
			sb.append(", status \"").append(h.statusText).append('"');
		sb.append(", signed in since ").append(new SimpleDateFormat("HH:mm").format(new Date(l.since)));
		if (h.platform.length() > 0)
			sb.append(" from ").append(h.platform);
		return sb.toString();
	}

	/** Answers "<n>IMG\0<user>" with BIN: protocol byte, the name, a zero byte, the image. */
	static void image(Session s, int net, String user) {
		Im im = dir.im(net, user);
		if (im == null) {
			log("    no such id " + user);
			return;
		}
		Session h = holder(net, im);
		Account owner = h != null ? h.account : im.owner;
		byte[] img = images.get(owner.name);
		if (img == null) {
			log("    " + user + " has no display image");
			return;
		}
		byte[] name = user.getBytes(StandardCharsets.ISO_8859_1);
		byte[] data = new byte[1 + name.length + 1 + img.length];
		data[0] = (byte) net;
		System.arraycopy(name, 0, data, 1, name.length);
		System.arraycopy(img, 0, data, name.length + 2, img.length);
		sendBin(s, data, "display image of " + user);
	}

	/** "<n>ADD_REQ\0<id>:<group>"; the target gets "<n>ADD_REQ\0<requester>\0<group>" (the client shows it as the request's text) */
	static void addRequest(Session s, Login me, String body) {
		int net = me.im.net;
		String id = before(body, ':');
		String group = body.indexOf(':') < 0 ? "Buddies" : after(body, ':');
		Im target = dir.im(net, id);
		if (target == null || target == me.im) {
			log("    refused: no " + NETWORKS[net] + " id " + id);
			send(s, net + "ADD_RESP\0" + "1\0" + id);
			return;
		}
		addRequests.removeIf(q -> q.from == me.im && q.to == target);
		addRequests.add(new AddRequest(net, me.im, target, group));
		Session h = holder(net, target);
		if (h != null)
			send(h, net + "ADD_REQ\0" + me.im.id + "\0" + group);
		else
			log("    " + target.id + " is offline; request kept for the next sign-in");
	}

	/** "<n>ADD_RESP\0<requester>\0<answer>", 0 accepting */
	static void addResponse(Session s, Login me, String requester, String answer) {
		int net = me.im.net;
		AddRequest found = null;
		for (AddRequest q : addRequests)
			if (q.to == me.im && q.from.id.equalsIgnoreCase(requester))
				found = q;
		if (found == null) {
			log("    ignored: no add request from " + requester);
			return;
		}
		addRequests.remove(found);
		boolean accepted = answer.trim().equals("0");
		Session h = holder(net, found.from);
		if (accepted) {
			found.from.addBuddy(found.group, me.im.id, me.im.id);
			log("    " + me.im.id + " added to " + found.from.id + "'s group " + found.group);
			if (h != null)
				send(h, net + "ADD_RESP\0" + "0\0" + found.group + ":" + me.im.id + "\0" + presence(me.im));
		} else {
			log("    " + me.im.id + " rejected " + found.from.id);
			if (h != null)
				send(h, net + "ADD_RESP\0" + "1\0" + me.im.id);
		}
	}

	/** "<n>RM_USER\0<id>:<group>" */
	static void removeUser(Login me, String body) {
		int c = body.lastIndexOf(':');
		String id = c < 0 ? body : body.substring(0, c);
		String group = c < 0 ? "" : body.substring(c + 1);
		if (me.im.removeBuddy(id, group))
			log("    " + id + " removed from " + me.im.id + "'s list");
		else
			log("    " + id + " was not on " + me.im.id + "'s list");
	}

	/** "MSG_GRP\0<group>:<message>" to every buddy of the group (group names hold no ':'). */
	static void groupMessage(Session s, String body) {
		java.util.Set<String> groups = new java.util.HashSet<>();
		for (Login l : s.logins)
			if (l != null)
				groups.addAll(l.im.groups.keySet());
		int first = body.indexOf(':');
		if (first < 0) {
			log("    ignored: no group");
			return;
		}
		String group = body.substring(0, first), text = body.substring(first + 1);
		if (!groups.contains(group)) {
			log("    ignored: no such group " + group);
			return;
		}
		int count = 0;
		for (Login l : s.logins) {
			if (l == null)
				continue;
			List<Buddy> list = l.im.groups.get(group);
			if (list == null)
				continue;
			for (Buddy b : list) {
				Im target = dir.im(l.im.net, b.id);
				if (target != null) {
					deliverMessage(l.im, target, text);
					count++;
				}
			}
		}
		log("    group message to " + count + " buddies of " + group);
	}

	static void adminMessage(String text) {
		synchronized (LOCK) {
			log("    admin message to " + sessions.size() + " sessions");
			for (Session s : sessions.values())
				send(s, "ADMIN_MSG\0" + text);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Transports

	static void serve(String name, int port, java.util.function.Consumer<Socket> handler) throws IOException {
		ServerSocket ss = new ServerSocket(port, 50, BIND);
		log(name + " on " + BIND.getHostAddress() + ":" + port);
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Socket c = ss.accept();
					new Thread(() -> handler.accept(c), name + "-" + c.getPort()).start();
				} catch (IOException e) {
					log(name + " accept failed: " + e);
				}
			}
		}, name);
		t.start();
	}

	/** Socket mode: one session per connection. */
	static void chatConnection(Socket c) {
		Session s;
		DataInputStream in;
		DataOutputStream o;
		try {
			c.setTcpNoDelay(true);
			in = new DataInputStream(c.getInputStream());
			o = new DataOutputStream(c.getOutputStream());
		} catch (IOException e) {
			return;
		}
		synchronized (LOCK) {
			s = new Session(false);
			s.socket = c;
			sessions.put(s.id, s);
			log("    " + s.tag() + " connected from port " + c.getPort());
			send(s, "SESSION:" + s.id);
		}
		Thread writer = new Thread(() -> {
			try {
				while (true) {
					Out item = s.out.take();
					if (item == END)
						break;
					write(o, item);
					o.flush();
				}
			} catch (Exception e) {
				endSession(s, "write failed: " + e.getMessage());
			}
			try {
				c.close();
			} catch (IOException e) {
			}
		}, "chat-out-" + s.id);
		writer.start();
		try {
			while (!s.closed) {
				String rec = in.readUTF();
				if (rec.startsWith("BIN ")) {
					handleBin(s, readBytes(in, Integer.parseInt(rec.substring(4).trim())));
				} else {
					handle(s, rec);
				}
			}
		} catch (EOFException e) {
			endSession(s, "connection closed");
		} catch (Exception e) {
			endSession(s, "read failed: " + e);
		}
	}

	static byte[] readBytes(InputStream in, int n) throws IOException {
		if (n < 0)
			throw new IOException("bad length " + n);
		byte[] b = new byte[n];
		new DataInputStream(in).readFully(b);
		return b;
	}

	/** Keeps only what is safe as one file name. */
	static String safe(String name) {
		String s = name.replaceAll("[/\\\\:\\x00-\\x1f]", "_");
		if (s.isEmpty() || s.startsWith("."))
			s = "_" + s;
		return s;
	}

	static Path store(String user, String fileName, InputStream in, int length) throws IOException {
		Path folder = uploads.resolve(safe(user));
		Files.createDirectories(folder);
		Path file = folder.resolve(safe(fileName));
		try (OutputStream out = Files.newOutputStream(file)) {
			byte[] buf = new byte[8192];
			int left = length;
			while (left > 0) {
				int n = in.read(buf, 0, Math.min(buf.length, left));
				if (n < 0)
					throw new EOFException("upload ended " + left + " bytes short");
				out.write(buf, 0, n);
				left -= n;
			}
		}
		return file;
	}

	static String sessionNote(String sid, String user) {
		synchronized (LOCK) {
			Session s = sessions.get(sid);
			if (s == null)
				return " (unknown session " + sid + ")";
			if (s.account == null || !s.account.name.equals(user))
				return " (session " + s.tag() + " is not " + user + ")";
			return " (session " + s.tag() + ")";
		}
	}

	/** Port 6653: UTF session, user, file name, length; then the bytes. Nothing is sent back. */
	static void fileConnection(Socket c) {
		try (Socket sock = c) {
			DataInputStream in = new DataInputStream(sock.getInputStream());
			String sid = in.readUTF();
			String user = in.readUTF();
			String fileName = in.readUTF();
			int length = Integer.parseInt(in.readUTF().trim());
			log("IN  upload " + user + "/" + fileName + " " + length + " bytes" + sessionNote(sid, user));
			Path file = store(user, fileName, in, length);
			log("    stored " + file + " -> http://fs.chat.example/fileTransfer/" + user + "/" + fileName);
		} catch (Exception e) {
			log("    upload failed: " + e);
		}
	}

	/** Port 6654: UTF session, user, file name; then frames, each its length as UTF and the bytes. */
	static void webcamConnection(Socket c) {
		String user = "?";
		int frames = 0;
		try (Socket sock = c) {
			DataInputStream in = new DataInputStream(sock.getInputStream());
			String sid = in.readUTF();
			user = in.readUTF();
			String fileName = in.readUTF();
			log("IN  webcam " + user + " " + fileName + sessionNote(sid, user));
			while (true) {
				String len;
				try {
					len = in.readUTF();
				} catch (EOFException e) {
					break;
				}
				byte[] frame = readBytes(in, Integer.parseInt(len.trim()));
				synchronized (webcams) {
					webcams.put(user, frame);
				}
				frames++;
				log("IN  webcam " + user + " frame " + frames + " (" + frame.length + " bytes)");
			}
		} catch (Exception e) {
			log("    webcam " + user + " failed: " + e);
		}
		log("    webcam " + user + " ended after " + frames + " frames");
	}

	// HTTP -------------------------------------------------------------------------------------

	static void http(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getRawPath();
			String method = x.getRequestMethod();
			if (method.equals("POST") && (path.equals("/connection") || path.startsWith("/connection/"))) {
				poll(x, path.length() > 12 ? decode(path.substring(12)) : null);
			} else if (method.equals("POST") && path.startsWith("/ftransfer/")) {
				httpUpload(x, path.substring(11).split("/"));
			} else if (method.equals("GET") && path.startsWith("/fileTransfer/")) {
				download(x, path.substring(14).split("/"));
			} else if (method.equals("GET") && path.equals("/showWebcam")) {
				webcamFrame(x);
			} else {
				log("HTTP " + method + " " + path + " -> 404");
				reply(x, 404, "text/plain", "not found\n".getBytes(StandardCharsets.US_ASCII));
			}
		} catch (Exception e) {
			log("HTTP failed: " + e);
			try {
				reply(x, 500, "text/plain", (e + "\n").getBytes(StandardCharsets.UTF_8));
			} catch (Exception ignored) {
			}
		} finally {
			x.close();
		}
	}

	static void reply(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			try (OutputStream o = x.getResponseBody()) {
				o.write(body);
			}
	}

	static String decode(String s) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length()) {
				try {
					b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
					i += 2;
					continue;
				} catch (NumberFormatException e) {
				}
			}
			byte[] cb = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
			b.write(cb, 0, cb.length);
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	/** POST /connection[/<session>]: records up to an empty one in, pending records out. */
	static void poll(HttpExchange x, String sid) throws IOException {
		Session s;
		synchronized (LOCK) {
			if (sid == null) {
				s = new Session(true);
				sessions.put(s.id, s);
				log("    " + s.tag() + " HTTP session opened");
				send(s, "SESSION:" + s.id);
			} else {
				s = sessions.get(sid);
			}
		}
		DataInputStream in = new DataInputStream(x.getRequestBody());
		if (s == null) {
			log("HTTP poll for unknown session " + sid + " -> DISC");
			in.readAllBytes();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(b);
			o.writeUTF("DISC");
			o.writeShort(0);
			reply(x, 200, "application/octet-stream", b.toByteArray());
			return;
		}
		try {
			while (true) {
				String rec;
				try {
					rec = in.readUTF();
				} catch (EOFException e) {
					break;
				}
				if (rec.length() == 0)
					break;
				if (rec.startsWith("BIN "))
					handleBin(s, readBytes(in, Integer.parseInt(rec.substring(4).trim())));
				else
					handle(s, rec);
			}
		} catch (IOException | RuntimeException e) {
			log("    " + s.tag() + " bad request body: " + e);
		}
		s.lastSeen = System.currentTimeMillis();
		List<Out> items = new ArrayList<>();
		s.out.drainTo(items);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		for (Out item : items) {
			if (item == END) {
				o.writeUTF("DISC");
				log("OUT " + s.tag() + " DISC");
			} else {
				write(o, item);
			}
		}
		o.writeShort(0);
		reply(x, 200, "application/octet-stream", b.toByteArray());
	}

	/** POST /ftransfer/<session>/<user>/<file>/<length> with the bytes. */
	static void httpUpload(HttpExchange x, String[] parts) throws IOException {
		if (parts.length < 4) {
			reply(x, 400, "text/plain", "bad transfer path\n".getBytes(StandardCharsets.US_ASCII));
			return;
		}
		String sid = decode(parts[0]), user = decode(parts[1]), fileName = decode(parts[2]);
		int length = Integer.parseInt(decode(parts[3]).trim());
		log("IN  HTTP upload " + user + "/" + fileName + " " + length + " bytes" + sessionNote(sid, user));
		Path file = store(user, fileName, x.getRequestBody(), length);
		log("    stored " + file + " -> http://fs.chat.example/fileTransfer/" + user + "/" + fileName);
		reply(x, 200, "text/plain", new byte[0]);
	}

	/** GET /fileTransfer/<user>/<file>: what was uploaded. */
	static void download(HttpExchange x, String[] parts) throws IOException {
		Path file = parts.length == 2 ? uploads.resolve(safe(decode(parts[0]))).resolve(safe(decode(parts[1]))) : null;
		if (file == null || !Files.isRegularFile(file)) {
			log("HTTP GET fileTransfer " + String.join("/", parts) + " -> 404");
			reply(x, 404, "text/plain", "no such file\n".getBytes(StandardCharsets.US_ASCII));
			return;
		}
		String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
		log("HTTP GET " + file + " -> 200");
		reply(x, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
	}

	/** GET /showWebcam?user=<user>&id=<file>: the user's latest frame. */
	static void webcamFrame(HttpExchange x) throws IOException {
		String user = null;
		String q = x.getRequestURI().getRawQuery();
		if (q != null)
			for (String kv : q.split("&"))
				if (kv.startsWith("user="))
					user = decode(kv.substring(5));
		byte[] frame;
		synchronized (webcams) {
			frame = user == null ? null : webcams.get(user);
		}
		if (frame == null) {
			log("HTTP GET showWebcam " + user + " -> 404");
			reply(x, 404, "text/plain", "no webcam\n".getBytes(StandardCharsets.US_ASCII));
			return;
		}
		log("HTTP GET showWebcam " + user + " -> " + frame.length + " bytes");
		reply(x, 200, "image/jpeg", frame);
	}

	// ------------------------------------------------------------------------------------------

	/** HTTP sessions that stop polling end; sessions without user actions go idle. */
	static void janitor() {
		while (true) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				return;
			}
			long now = System.currentTimeMillis();
			List<Session> expired = new ArrayList<>();
			synchronized (LOCK) {
				for (Session s : sessions.values()) {
					if (s.http && now - s.lastSeen > httpTimeoutMs)
						expired.add(s);
					else if (!s.idle && s.account != null && now - s.lastAction > idleMs) {
						s.idle = true;
						log("    " + s.tag() + " idle");
						broadcastAll(s);
					}
				}
			}
			for (Session s : expired)
				endSession(s, "no poll for " + (httpTimeoutMs / 1000) + " s");
		}
	}

	static void console() {
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0)
					adminMessage(line);
			}
		} catch (IOException e) {
			log("console: " + e);
		}
	}

	public static void main(String[] args) throws Exception {
		Path accounts = Paths.get(args.length > 0 ? args[0] : "stubs/accounts.txt");
		dir = Directory.load(accounts);
		BIND = InetAddress.getByName(System.getProperty("gateway.host", "127.0.0.1"));
		uploads = Paths.get(System.getProperty("gateway.uploads", "stubs/uploads")).toAbsolutePath();
		replyDelay = Integer.getInteger("gateway.replyDelay", 150);
		idleMs = Integer.getInteger("gateway.idleMinutes", 10) * 60000L;
		httpTimeoutMs = Integer.getInteger("gateway.httpTimeout", 180) * 1000L;
		listHoldMs = Integer.getInteger("gateway.listHold", 500);
		log("gateway stand-in: " + dir.users.size() + " users, " + dir.ims.size() + " IM ids from " + accounts
				+ "; uploads in " + uploads);

		serve("chat", Integer.getInteger("gateway.chatPort", 6652), GatewayServer::chatConnection);
		serve("files", Integer.getInteger("gateway.filePort", 6653), GatewayServer::fileConnection);
		serve("webcam", Integer.getInteger("gateway.webcamPort", 6654), GatewayServer::webcamConnection);
		int httpPort = Integer.getInteger("gateway.httpPort", 80);
		HttpServer hs = HttpServer.create(new InetSocketAddress(BIND, httpPort), 50);
		hs.createContext("/", GatewayServer::http);
		hs.setExecutor(Executors.newCachedThreadPool());
		hs.start();
		log("http on " + BIND.getHostAddress() + ":" + httpPort);

		Thread j = new Thread(GatewayServer::janitor, "janitor");
		j.setDaemon(true);
		j.start();
		log("type a line to send it to every session as ADMIN_MSG");
		console();
	}
}
