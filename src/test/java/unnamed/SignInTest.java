/*
 * Signs in through the gateway and checks the normal path and three failure paths. These are a
 * wrong password at either step, a gateway answer that arrives before the client starts waiting,
 * and a link that dies while a sign-in waits. Two tests swap the socket transport's private output
 * stream by reflection, to slow down or swallow what the client sends. awaitingAnswer detects a
 * waiting sign-in by finding awaitResponse on any thread's stack.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

import shm.mobile.shMessengerPlatinum.Main;
import shm.mobile.shMessengerPlatinum.ServerLink;

/** Sign in and its error paths. */
@RunWith(InPhone.class)
public class SignInTest {
	@Test
	public void signInShowsAlertsThenTheBuddylist() throws Exception {
		// Busy dialogs come and go while signIn runs, so a separate thread polls the top screen
		// every 5 ms. It keeps each distinct BusyDialog text once, in the order seen.
		final Vector alerts = new Vector();
		Thread watch = new Thread() {
			public void run() {
				while (!isInterrupted()) {
					Object t = top();
					if (t instanceof BusyDialog) {
						Object text = field(t, BusyDialog.class, "text");
						if (!alerts.contains(text))
							alerts.addElement(text);
					}
					Phone.pause(5);
				}
			}
		};
		watch.start();
		signIn("alice", "alice123", "alice", "alice-y");
		onRoster();
		watch.interrupt();
		assertTrue(alerts.toString(), alerts.contains("Authenticating..."));
		assertTrue(alerts.toString(), alerts.contains("Signing in (Yahoo!)..."));
		assertTrue(Gateway.logged("alice/"));
		assertTrue(Gateway.logged("PLATFORM"));
		assertTrue(Gateway.logged("signed in to Yahoo! as alice"));
		// The active tab and the roster rows are private fields read by reflection. Row 0 is the
		// group header and row 1 must be the very buddy object findBuddy returns for network 0.
		BaseScreen tab = (BaseScreen) field(AppController.messageList, TabBar.class, "activeTab");
		assertEquals("Buddylist", tab.getTitle());
		Vector rows = (Vector) field(AppController.contactList, GroupedList.class, "rows");
		assertTrue(rows.toString(), rows.elementAt(0).toString().startsWith("Friends"));
		assertSame(AppController.contactList.findBuddy(0, "bob"), rows.elementAt(1));
		menu("IM services...");
		form();
		menu("Disconnect");
		form();
	}

	@Test
	public void wrongPasswordsShowTheRefusals() throws Exception {
		signIn("alice", "wrong", "alice", "alice-y");
		assertEquals("Invalid user name or password.", dialog());
		Phone.keys(Phone.RIGHT_SOFT);
		form();
		assertNull(Main.link);
		// A refused account sign-in must also end its MessageReader thread, checked across all
		// live threads.
		waitFor("the refused session's reader ends", new Phone.Until() {
			public boolean done() {
				for (Thread t : Thread.getAllStackTraces().keySet())
					if (t instanceof MessageReader)
						return false;
				return true;
			}
		});

		// With a good account password and a bad network password, the session stays up and
		// reaches the roster, but network 0 is not signed in.
		signIn("alice", "alice123", "alice", "wrong");
		assertEquals("You have entered invalid login information (Yahoo!).", dialog());
		Phone.keys(Phone.RIGHT_SOFT);
		onRoster();
		assertFalse(Main.link.isLoggedIn(0));
		Main.disconnect();
		form();
	}

	/** Puts the stream in place of the socket link's output. */
	static void linkOutput(OutputStream out) throws Exception {
		// Reaches the transport through ServerLink's private field, then sets
		// SocketChatConnection's private output to a new DataOutputStream around the given stream.
		Field f = SocketChatConnection.class.getDeclaredField("output");
		f.setAccessible(true);
		f.set(field(Main.link, ServerLink.class, "transport"), new DataOutputStream(out));
	}

	/** Whether a thread waits for the gateway's answer to a sign-in. */
	static boolean awaitingAnswer() {
		// Scans a snapshot of every thread's stack for an awaitResponse frame, so the answer can
		// be stale by the time the caller acts on it.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement e : stack)
				if (e.getMethodName().equals("awaitResponse"))
					return true;
		return false;
	}

	@Test
	public void answerInBeforeTheWaitStillSignsIn() throws Exception {
		signIn("alice", "alice123", "alice", "alice-y");
		onRoster();
		// a slow line: each send returns a moment after the gateway has answered it
		Object transport = field(Main.link, ServerLink.class, "transport");
		// The current stream is kept so the wrapper can still write to the real socket.
		final DataOutputStream out = (DataOutputStream) field(transport, SocketChatConnection.class, "output");
		linkOutput(new FilterOutputStream(out) {
			// Writes pass through unchanged; only flush is slowed down.
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			public void flush() throws IOException {
				out.flush();
				// The 300 ms pause comes after the bytes are flushed. The gateway can therefore
				// answer before the sending call returns and the client starts waiting.
				Phone.pause(300);
			}
		});
		menu("IM services...");
		tick(1, "alice@msn.example", "alice-m");
		waitFor("signed in to MSN", new Phone.Until() {
			public boolean done() {
				return Main.link.isLoggedIn(1);
			}
		});
		onRoster();
		menu("IM services...");
		// Item 3 is the second service box. SELECT unticks it, signing that service out before
		// Disconnect.
		focus(form(), 3);
		Phone.keys(Phone.SELECT);
		menu("Disconnect");
		form();
	}

	@Test
	public void linkLostWhileASignInWaitsEndsTheWait() throws Exception {
		signIn("alice", "alice123", "alice", "alice-y");
		onRoster();
		// the MSN sign-in goes out on a line that is already dead, then the gateway goes away
		linkOutput(new ByteArrayOutputStream());
		menu("IM services...");
		tick(1, "alice@msn.example", "alice-m");
		waitFor("waiting for the MSN answer", new Phone.Until() {
			public boolean done() {
				return awaitingAnswer();
			}
		});
		// Stopping the gateway drops the link and the client shows Disconnected. The pending wait
		// must then end without an answer, as the final check requires.
		Gateway.stop();
		assertEquals("Disconnected", dialog());
		Phone.keys(Phone.RIGHT_SOFT);
		focus(form(), 3);
		Phone.keys(Phone.SELECT);
		waitFor("the sign-in call returns", new Phone.Until() {
			public boolean done() {
				return !awaitingAnswer();
			}
		});
	}
}
