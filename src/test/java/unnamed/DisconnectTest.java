/*
 * Checks leaving a session from the services form. Disconnect logs a CLOSE at the gateway, clears
 * Main.link and leaves no dialog. The form's RIGHT_SOFT exits and saves the settings records; a
 * fresh load and a new ConfigForm read them back as username, service toggles and per-service
 * password.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import shm.mobile.shMessengerPlatinum.Main;

/** Disconnect and Exit from the services form. */
@RunWith(InPhone.class)
public class DisconnectTest {
	@Test
	public void disconnectSendsCloseAndReturnsToTheForm() throws Exception {
		signIn("alice", "alice123", "alice", "alice-y");
		onRoster();
		menu("IM services...");
		menu("Disconnect");
		form();
		assertTrue(Gateway.logged(" CLOSE"));
		assertNull(Main.link);
		Phone.pause(1000);
		assertNull(top());
	}

	@Test
	public void exitSavesTheSettingsForTheNextStart() throws Exception {
		signIn("bob", "bob123", "bob", "bob-y");
		onRoster();
		menu("IM services...");
		form();
		Phone.keys(Phone.RIGHT_SOFT);
		// The test polls until the gateway log has both the user's line and the end of the session
		// before reading the records.
		assertTrue(Phone.waitFor(new Until() {
			public boolean done() {
				return Gateway.logged("bob/") && Gateway.logged("session ended (CLOSE)");
			}
		}));
		String records = SettingsTest.records();
		assertTrue(records, records.contains("proxyUsername=bob\n"));
		assertTrue(records, records.contains("Yahoo!Login=1\n"));

		SettingsTest.loadSettings();
		ConfigForm next = new ConfigForm(MainScreen.getInstance());
		assertEquals("bob", ((TextField) field(next, ConfigForm.class, "usernameField")).getText());
		assertTrue(next.toggles[0].isChecked());
		assertFalse(next.toggles[1].isChecked());
		assertEquals("bob-y", Main.settings.get("Yahoo!Password"));
	}
}
