/*
 * Tests the polling HTTP transport in two ways. First, inside the running program: Settings are
 * switched to HTTP with a zero delay, alice signs in, and the tests check roster changes, chat,
 * file upload, disconnect, the idle poll stretch and a failed write. The peers are static and are
 * created only once. Tests run in name order because InPhone sorts them, so after
 * disconnectEndsTheHttpSession the next test signs in again with the saved settings. Second, a
 * ServerConnection is built directly against Recorder, a one-request-per-socket HTTP server that
 * answers from a script and records each path, body and time, to check batching, delay changes and
 * the retry timing.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

import shm.mobile.shMessengerPlatinum.Main;
import shm.mobile.shMessengerPlatinum.ServerLink;

/** The polling HTTP (WAP) transport, chosen in Settings, against the stand-in's HTTP side. */
@RunWith(InPhone.class)
public class HttpModeTest {
	static Peer bob, carol;

	static int pollDelay() {
		// Reads the private transport of the current link and returns its poll delay in
		// milliseconds; 30000 means a 30 s poll.
		return ServerConnection.getTimeout((ServerConnection) field(Main.link, ServerLink.class, "transport"));
	}

	/** Settings: Connection type HTTP, reconnect delay 0 s; then alice signs in to Yahoo! on the services form. */
	static void signInOverHttp() throws Exception {
		// Settings are changed only once. The link is checked separately because a test can end it
		// while the settings stay stored.
		if (bob == null) {
			bob = new Peer("bob", "bob123", "bob", "bob-y");
			carol = new Peer("carol", "carol123", "carol", "carol-y");
			form();
			menu("Settings");
			// type list: open, HTTP, confirm; the delay list shows up below it: open, 10 s -> 0 s, confirm
			Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT);
			Phone.keys(Phone.DOWN, Phone.SELECT, Phone.UP, Phone.UP, Phone.SELECT);
			menu("Set");
			// Settings keep the choices as strings: "1" for the HTTP type and "0" for the zero
			// delay.
			assertEquals("1", Main.settings.get("connType"));
			assertEquals("0", Main.settings.get("httpDelay"));
		}
		if (Main.link == null) {
			signIn("alice", "alice123", "alice", "alice-y");
			onRoster();
		}
	}

	/** Focus on the roster entry with the label, its group opened first. */
	static void focusBuddy(String label) {
		// A checked first group header is an open one; Select opens it when it is closed.
		if (!((MenuItem) AppController.contactList.getGroups().elementAt(0)).checked)
			Phone.keys(Phone.SELECT);
		// At most five Down presses are made, so the assert below fails if the label lies further
		// down.
		for (int i = 0; i < 5 && !AppController.contactList.getFocusedItem().label.equals(label); i++)
			Phone.keys(Phone.DOWN);
		assertEquals(label, AppController.contactList.getFocusedItem().label);
	}

	@Test
	public void addAndRemoveBuddyOverHttp() throws Exception {
		signInOverHttp();
		menu("Buddy", "Add...");
		((TextField) focused((ItemList) active())).setText("carol");
		menu("Add");
		// carol receives alice's add request naming the group; her answer is sent back, and the
		// test waits for her to appear on the roster.
		assertEquals("0ADD_REQ\0alice\0Friends", carol.expect("0ADD_REQ"));
		carol.send("0ADD_RESP\0alice\0" + "0");
		waitFor("carol on the roster", new Phone.Until() {
			public boolean done() {
				return AppController.contactList.findBuddy(0, "carol") != null;
			}
		});
		focusBuddy("carol");
		menu("Buddy", "Remove...");
		waitFor("confirm", new Phone.Until() {
			public boolean done() {
				return top() instanceof ConfirmDialog;
			}
		});
		// The left soft key answers Yes on the confirm dialog.
		Phone.keys(Phone.LEFT_SOFT);
		waitFor("RM_USER over HTTP", new Phone.Until() {
			public boolean done() {
				// HTTP-side log entries start with "h ", as in the sign-in check in
				// signInChatAndSendFileOverHttp.
				return Gateway.logged("h 0RM_USER\\0carol:Friends");
			}
		});
		assertNull(AppController.contactList.findBuddy(0, "carol"));
	}

	@Test
	public void disconnectEndsTheHttpSession() throws Exception {
		signInOverHttp();
		menu("IM services...");
		menu("Disconnect");
		waitFor("services form", new Phone.Until() {
			public boolean done() {
				// The first wait shows the program dropped its own link; the second shows the
				// gateway saw the HTTP session close.
				return Main.link == null && active() == AppController.menuScreen;
			}
		});
		waitFor("the session ends on the stand-in", new Phone.Until() {
			public boolean done() {
				return Gateway.logged("h session ended (CLOSE)");
			}
		});
	}

	@Test
	public void idleMinuteStretchesThePollAndAKeyBringsTheChosenDelayBack() throws Exception {
		signInOverHttp();
		assertEquals(0, pollDelay());
		// the watcher's clock put a minute back instead of waiting it out
		Field last = IdleWatcher.class.getDeclaredField("lastActivity");
		last.setAccessible(true);
		// Moving lastActivity 61000 ms back makes the watcher count more than a minute of idleness
		// on its next check.
		last.setLong(field(MainScreen.getInstance(), MainScreen.class, "idleWatcher"), System.currentTimeMillis() - 61000);
		waitFor("30 s poll", new Phone.Until() {
			public boolean done() {
				return pollDelay() == 30000;
			}
		});
		Phone.pause(1000);
		bob.send("0MSG\0alice\0while idle");
		// With a 30 s poll, a message sent 3 s earlier has not been fetched, so no chat with bob
		// exists yet.
		Phone.pause(3000);
		assertNull("no poll while idle", AppController.findChat(0, "bob"));
		// Any key press brings the chosen delay of 0 back, and the next poll fetches the waiting
		// message.
		Phone.keys(Phone.UP);
		assertEquals(0, pollDelay());
		waitFor("message after the key", new Phone.Until() {
			public boolean done() {
				return AppController.findChat(0, "bob") != null
						&& ChatTest.text(AppController.findChat(0, "bob")).endsWith("while idle");
			}
		});
	}

	@Test
	public void signInChatAndSendFileOverHttp() throws Exception {
		signInOverHttp();
		assertTrue(Gateway.logged("h signed in to Yahoo! as alice"));
		focusBuddy("bob");
		Phone.keys(Phone.SELECT);
		final ChatScreen chat = AppController.findChat(0, "bob");
		((TextField) focused(chat)).setText("hello bob");
		Phone.keys(Phone.SELECT);
		assertEquals("0MSG\0alice\0hello bob", bob.expect("0MSG"));
		bob.send("0MSG\0alice\0hi alice");
		waitFor("bob's reply", new Phone.Until() {
			public boolean done() {
				return ChatTest.text(chat).endsWith("hi alice");
			}
		});

		// The file holds 9 bytes ("over http"), the size the upload log entry must report.
		FileOutputStream out = new FileOutputStream(new File(System.getProperty("fsroot"), "c/note.txt"));
		out.write("over http".getBytes());
		out.close();
		menu("Send file...");
		FileBrowser browser = (FileBrowser) active(FileBrowser.class);
		// "c/" first means the roots are listed; Select opens c/, whose first row is "..".
		listed(browser, "c/");
		Phone.keys(Phone.SELECT);
		listed(browser, "..");
		pick(browser, "note.txt");
		assertEquals("0MSG\0alice\0http://fs.chat.example/fileTransfer/alice/note.txt", bob.expect("0MSG"));
		assertTrue(Gateway.logged("IN  HTTP upload alice/note.txt 9 bytes (session alice/"));
	}

	@Test
	public void aFailedWriteKeepsTheQueuedMessageForTheRetry() throws Exception {
		signInOverHttp();
		ServerConnection c = (ServerConnection) field(Main.link, ServerLink.class, "transport");
		final Thread poller = (Thread) field(c, ServerConnection.class, "writer");
		// Holding the buffer's lock stops the writer thread at the queue. The message is queued
		// first, and the wait makes sure the poll is blocked in run before its output is swapped
		// for one that throws on every byte. bob still getting the record shows the message stayed
		// queued and went out on a later poll.
		synchronized (ServerConnection.getBuffer(c)) {
			Main.link.sendMessage(0, "bob", "through a failed write");
			waitFor("the next poll at the queue", new Phone.Until() {
				public boolean done() {
					return poller.getState() == Thread.State.BLOCKED && poller.getStackTrace()[0].getMethodName().equals("run");
				}
			});
			// the line goes down under this poll's write
			ServerConnection.setOutput(c, new DataOutputStream(new OutputStream() {
				public void write(int b) throws java.io.IOException {
					throw new java.io.IOException("line down");
				}
			}));
		}
		assertEquals("0MSG\0alice\0through a failed write", bob.expect("0MSG"));
	}

	// ------------------------------------------------------------------------------------------
	// The transport's rules, against a recording HTTP server

	/** Answers each poll with the next scripted reply (null: HTTP 500) and keeps what came in. */
	static class Recorder extends Thread {
		/**
		 * These are parallel vectors with one entry per request, appended together under the
		 * Recorder's lock.
		 */
		final Vector paths = new Vector(), bodies = new Vector(), times = new Vector();
		/**
		 * Replies are taken from the front. When none are left, the answer is two zero bytes,
		 * which is what writeUTF writes for an empty string, an empty record.
		 */
		final Vector replies = new Vector();
		ServerSocket server;

		/**
		 * The server binds a free port (0) on the gateway host with a backlog of 5, and the
		 * returned host:port is what ServerConnection is given.
		 */
		String start(int unused) throws Exception {
			server = new ServerSocket(0, 5, InetAddress.getByName(System.getProperty("gateway.host")));
			start();
			return System.getProperty("gateway.host") + ":" + server.getLocalPort();
		}

		public void run() {
			try {
				while (true) {
					// The loop ends when the test closes the server socket: accept then throws,
					// and the catch below exits quietly.
					Socket s = server.accept();
					DataInputStream in = new DataInputStream(s.getInputStream());
					// The path is the second word of the request line.
					String path = readLine(in).split(" ")[1];
					int length = 0;
					// Headers are read up to the blank line. The 15 characters skipped are
					// "content-length:", matched case-insensitively.
					for (String h; (h = readLine(in)).length() > 0;)
						if (h.toLowerCase().startsWith("content-length:"))
							length = Integer.parseInt(h.substring(15).trim());
					byte[] body = new byte[length];
					in.readFully(body);
					byte[] reply = replies.isEmpty() ? new byte[] { 0, 0 } : (byte[]) replies.remove(0);
					synchronized (this) {
						paths.addElement(path);
						bodies.addElement(body);
						times.addElement(new Long(System.currentTimeMillis()));
					}
					OutputStream out = s.getOutputStream();
					// A null reply gives a 500 with an empty body. Connection: close together with
					// closing the socket means each poll uses a new connection.
					out.write(((reply == null ? "HTTP/1.1 500 Error" : "HTTP/1.1 200 OK") + "\r\nConnection: close\r\nContent-Length: "
							+ (reply == null ? 0 : reply.length) + "\r\n\r\n").getBytes());
					if (reply != null)
						out.write(reply);
					out.flush();
					s.close();
				}
			} catch (Exception e) {
			}
		}

		static String readLine(DataInputStream in) throws Exception {
			StringBuffer b = new StringBuffer();
			// Reads up to '\n' and drops '\r', so CRLF-terminated header lines come back without
			// their ending.
			for (int c; (c = in.read()) != '\n';)
				if (c != '\r')
					b.append((char) c);
			return b.toString();
		}

		void waitPolls(final int n) {
			waitFor(n + " polls", new Phone.Until() {
				public boolean done() {
					return paths.size() >= n;
				}
			});
		}
	}

	/**
	 * Each text becomes one writeUTF record: a 2-byte length, then the bytes; for example,
	 * records("A") is {0, 1, 65}.
	 */
	static byte[] records(String... texts) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		for (String t : texts)
			o.writeUTF(t);
		return b.toByteArray();
	}

	@Test
	public void queuedRecordsGoInOnePollEndedByAnEmptyRecordAndTheDelayTakesAtOnce() throws Exception {
		Recorder r = new Recorder();
		// The first reply gives the session id, and the empty record ends the reply.
		r.replies.addElement(records("SESSION:s1", ""));
		ServerConnection c = new ServerConnection(r.start(0), null, 60000);
		r.waitPolls(1);
		// The first poll goes to /connection and carries only the empty closing record.
		assertEquals("/connection", r.paths.elementAt(0));
		assertArrayEquals(new byte[] { 0, 0 }, (byte[]) r.bodies.elementAt(0));
		c.sendText("A");
		c.sendText("B");
		c.sendData(new byte[] { 7, 8, 9 });
		Phone.pause(3000);
		int held = r.paths.size(); // a retry of a slow first poll may come, but carries nothing
		for (int i = 0; i < held; i++)
			assertArrayEquals("a 60 s delay holds the queued records", new byte[] { 0, 0 }, (byte[]) r.bodies.elementAt(i));
		// With the delay set to 0, the next poll goes at once and carries everything queued under
		// the 60 s delay.
		c.setTimeout(0);
		r.waitPolls(held + 1);
		// Once a session is known, polls carry its id in the path.
		assertEquals("/connection/s1", r.paths.elementAt(held));
		byte[] body = records("A", "B", "BIN 3");
		// records("A", "B", "BIN 3") is 3 + 3 + 7 = 13 bytes. Then come the 3 data bytes, and the
		// last two bytes stay 0 as the empty record, 18 bytes in all.
		byte[] expected = new byte[body.length + 5];
		System.arraycopy(body, 0, expected, 0, body.length);
		expected[body.length] = 7;
		expected[body.length + 1] = 8;
		expected[body.length + 2] = 9;
		assertArrayEquals(expected, (byte[]) r.bodies.elementAt(held));
		ServerConnection.setConnected(c, false);
		// Closing the server socket ends the Recorder's accept loop.
		r.server.close();
	}

	@Test
	public void aFailedPollIsRetriedAfterTwoSecondsAndTheSessionGoesOn() throws Exception {
		Recorder r = new Recorder();
		r.replies.addElement(records("SESSION:s2", ""));
		// The second poll is answered with HTTP 500.
		r.replies.addElement(null);
		ServerConnection c = new ServerConnection(r.start(0), null, 0);
		r.waitPolls(2);
		c.sendText("after the failure");
		r.waitPolls(3);
		long gap = ((Long) r.times.elementAt(2)).longValue() - ((Long) r.times.elementAt(1)).longValue();
		// The delay is 0, yet the poll after the failure comes about 2 s later; the upper bound of
		// 3000 ms allows for scheduling slack.
		assertTrue("retry after " + gap, gap >= 1900 && gap < 3000);
		assertEquals("/connection/s2", r.paths.elementAt(2));
		// The text queued after the failure goes in the retry poll, followed by the empty closing
		// record.
		assertArrayEquals(records("after the failure", ""), (byte[]) r.bodies.elementAt(2));
		// The failed poll did not mark the connection as disconnected.
		assertTrue(ServerConnection.isConnected(c));
		ServerConnection.setConnected(c, false);
		r.server.close();
	}
}
