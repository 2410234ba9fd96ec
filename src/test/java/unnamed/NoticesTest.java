package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import shm.mobile.shMessengerPlatinum.Main;

/** Job 21: what the gateway tells a signed-in phone: admin message, duplicate login, lost link. */
@RunWith(InPhone.class)
public class NoticesTest {
	static void signedIn() throws Exception {
		Gateway.start();
		if (Main.link == null) {
			SignInTest.signIn("alice", "alice123", "alice", "alice-y");
			SignInTest.onRoster();
		}
	}

	@Test
	public void adminMessageShowsInAWarningDialog() throws Exception {
		signedIn();
		Gateway.console("Maintenance at noon");
		assertTrue(Phone.waitFor(new Phone.Until() {
			public boolean done() {
				return SignInTest.top() instanceof InfoDialog;
			}
		}));
		assertSame(InfoDialog.class, SignInTest.top().getClass());
		assertEquals("Maintenance at noon", SignInTest.dialog());
	}

	@Test
	public void sameYahooIdElsewhereUnticksTheBox() throws Exception {
		signedIn();
		Peer other = new Peer("bob", "bob123", "alice", "alice-y");
		assertEquals("You have logged in from another device (Yahoo!).", SignInTest.dialog());
		assertFalse(AppController.menuScreen.toggles[0].isChecked());
		assertEquals("0", Main.settings.get("Yahoo!Login"));
		assertFalse(Main.link.isLoggedIn(0));
		other.close();
	}

	@Test
	public void stoppedGatewayShowsDisconnectedThenConnectionFailed() throws Exception {
		signedIn();
		Gateway.stop();
		assertEquals("Disconnected", SignInTest.dialog());
		SignInTest.form();
		assertNull(Main.link);

		SignInTest.menu("Sign in");
		assertEquals("Connection failed.", SignInTest.dialog());
		SignInTest.form();
		assertNull(Main.link);
	}
}
