/*
 * Checks what a signed-in phone shows when the gateway sends a notice. signedIn signs alice in
 * only when no link exists, so a test that ends the session leaves the next one to sign in again.
 * In name order the stopped-gateway test runs last, after the two that keep the link.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import shm.mobile.shMessengerPlatinum.Main;

/** Server notices: what the gateway tells a signed-in phone: admin message, duplicate login, lost link. */
@RunWith(InPhone.class)
public class NoticesTest {
	static void signedIn() throws Exception {
		Gateway.start();
		// The link is null on the first call or after a test has ended the session.
		if (Main.link == null) {
			signIn("alice", "alice123", "alice", "alice-y");
			onRoster();
		}
	}

	@Test
	public void adminMessageShowsInAWarningDialog() throws Exception {
		signedIn();
		Gateway.console("Maintenance at noon");
		assertTrue(Phone.waitFor(new Until() {
			public boolean done() {
				return top() instanceof InfoDialog;
			}
		}));
		// The exact class is checked, so any subclass of InfoDialog fails here.
		assertSame(InfoDialog.class, top().getClass());
		assertEquals("Maintenance at noon", dialog());
		Phone.keys(Phone.RIGHT_SOFT);
	}

	@Test
	public void sameYahooIdElsewhereUnticksTheBox() throws Exception {
		signedIn();
		// A second peer signing in with alice's Yahoo! id makes the gateway tell the phone it is
		// logged in elsewhere.
		Peer other = new Peer("bob", "bob123", "alice", "alice-y");
		assertEquals("You have logged in from another device (Yahoo!).", dialog());
		Phone.keys(Phone.RIGHT_SOFT);
		// Only Yahoo! is dropped: its toggle is cleared, the stored setting becomes "0", and
		// protocol 0 reports logged out while the link itself stays.
		assertFalse(AppController.menuScreen.toggles[0].isChecked());
		assertEquals("0", Main.settings.get("Yahoo!Login"));
		assertFalse(Main.link.isLoggedIn(0));
		other.close();
	}

	@Test
	public void stoppedGatewayShowsDisconnectedThenConnectionFailed() throws Exception {
		signedIn();
		Gateway.stop();
		assertEquals("Disconnected", dialog());
		Phone.keys(Phone.RIGHT_SOFT);
		form();
		assertNull(Main.link);

		// With the gateway still stopped, a new sign-in cannot connect and leaves no link.
		menu("Sign in");
		assertEquals("Connection failed.", dialog());
		Phone.keys(Phone.RIGHT_SOFT);
		form();
		assertNull(Main.link);
	}
}
