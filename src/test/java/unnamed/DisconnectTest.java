package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

import shm.mobile.shMessengerPlatinum.Main;

/** Job 22: Disconnect and Exit from the services form. */
@RunWith(InPhone.class)
public class DisconnectTest {
	@Test
	public void disconnectSendsCloseAndReturnsToTheForm() throws Exception {
		Gateway.start();
		SignInTest.signIn("alice", "alice123", "alice", "alice-y");
		SignInTest.onRoster();
		SignInTest.menu("IM services...");
		SignInTest.menu("Disconnect");
		SignInTest.form();
		assertTrue(Gateway.logged(" CLOSE"));
		assertNull(Main.link);
		Phone.pause(1000);
		assertNull(SignInTest.top());
	}

	@Test
	public void exitSavesTheSettingsForTheNextStart() throws Exception {
		Gateway.start();
		SignInTest.signIn("bob", "bob123", "bob", "bob-y");
		SignInTest.onRoster();
		SignInTest.menu("IM services...");
		SignInTest.form();
		Phone.keys(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(new Phone.Until() {
			public boolean done() {
				return Gateway.logged("bob/") && Gateway.logged("session ended (CLOSE)");
			}
		}));
		Phone.pause(500);
		RecordStore store = RecordStore.openRecordStore("settings", false);
		String records = "";
		for (int i = 1; i <= store.getNumRecords(); i++)
			records += new String(store.getRecord(i)) + "\n";
		store.closeRecordStore();
		assertTrue(records, records.contains("proxyUsername=bob\n"));
		assertTrue(records, records.contains("Yahoo!Login=1\n"));

		Main.settings.clear();
		Method load = Main.class.getDeclaredMethod("loadSettings");
		load.setAccessible(true);
		load.invoke(null);
		ConfigForm next = new ConfigForm(MainScreen.getInstance());
		assertEquals("bob", ((TextField) SignInTest.field(next, ConfigForm.class, "usernameField")).getText());
		assertTrue(next.toggles[0].isChecked());
		assertFalse(next.toggles[1].isChecked());
		assertEquals("bob-y", Main.settings.get("Yahoo!Password"));
	}
}
