/*
 * Drives the IM services form end to end. Ticking a service box opens one shared login screen,
 * labelled for that service. Cancel leaves the box unticked and stores nothing, while Set ticks it
 * and writes that service's login settings. Once signed in, unticking the box sets its Login
 * setting to "0" and ends that sign-in at the gateway.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import shm.mobile.shMessengerPlatinum.Main;

/** A service's login screen from its box on the services form; unticking logs it out. */
@RunWith(InPhone.class)
public class ServicesTest {
	@Test
	public void tickingAServiceAsksForItsLoginAndUntickingLogsOut() throws Exception {
		Gateway.start();
		ConfigForm form = form();
		// Items 2 to 4 of the form are toggles[0] to toggles[2], so item 4 is the third service
		// box.
		assertSame(form.toggles[2], focus(form, 4));
		Phone.keys(Phone.SELECT);
		LoginScreen login = (LoginScreen) top();
		assertEquals("Google ID:", field(focus(login, 0), TextField.class, "label"));
		menu("Cancel");
		form();
		assertFalse(form.toggles[2].isChecked());
		assertNull(Main.settings.get("GTalkLogin"));

		focus(form, 2);
		Phone.keys(Phone.SELECT);
		// The same LoginScreen instance comes back, relabelled for the service just picked.
		assertSame(login, top());
		TextField id = (TextField) focus(login, 0);
		assertEquals("Yahoo! ID:", field(id, TextField.class, "label"));
		id.setText("alice");
		TextField password = (TextField) focus(login, 1);
		assertEquals("Yahoo! password:", field(password, TextField.class, "label"));
		password.setText("alice-y");
		assertFalse(form.toggles[0].isChecked());
		menu("Set");
		form();
		assertTrue(form.toggles[0].isChecked());
		assertEquals("alice", Main.settings.get("Yahoo!Username"));
		assertEquals("alice-y", Main.settings.get("Yahoo!Password"));
		// Set stores every value as a string: the invisible flag as "0" and the login flag as "1".
		assertEquals("0", Main.settings.get("Yahoo!Invisible"));
		assertEquals("1", Main.settings.get("Yahoo!Login"));

		signIn("alice", "alice123", "alice", "alice-y");
		onRoster();
		menu("IM services...");
		focus(form(), 2);
		Phone.keys(Phone.SELECT);
		// Unticking a service that is signed in goes straight to sign-out, with no login screen.
		assertFalse(form.toggles[0].isChecked());
		assertEquals("0", Main.settings.get("Yahoo!Login"));
		assertTrue(Phone.waitFor(new Until() {
			public boolean done() {
				return Gateway.logged("signed out of Yahoo! as alice");
			}
		}));
		assertFalse(Main.link.isLoggedIn(0));

		// Ticking again with the same id and password brings the sign-in back, and the box with
		// it.
		tick(0, "alice", "alice-y");
		onRoster();
		assertTrue(Main.link.isLoggedIn(0));
		assertTrue(form.toggles[0].isChecked());
	}
}
