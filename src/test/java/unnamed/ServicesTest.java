package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import shm.mobile.shMessengerPlatinum.Main;

/** Job 2: a service's login screen from its box on the services form; unticking logs it out. */
@RunWith(InPhone.class)
public class ServicesTest {
	@Test
	public void tickingAServiceAsksForItsLoginAndUntickingLogsOut() throws Exception {
		Gateway.start();
		ConfigForm form = SignInTest.form();
		assertSame(form.toggles[2], SignInTest.focus(form, 4));
		Phone.keys(Phone.SELECT);
		LoginScreen login = (LoginScreen) SignInTest.top();
		assertEquals("Google ID:", SignInTest.field(SignInTest.focus(login, 0), TextField.class, "label"));
		SignInTest.menu("Cancel");
		SignInTest.form();
		assertFalse(form.toggles[2].isChecked());
		assertNull(Main.settings.get("GTalkLogin"));

		SignInTest.focus(form, 2);
		Phone.keys(Phone.SELECT);
		assertSame(login, SignInTest.top());
		TextField id = (TextField) SignInTest.focus(login, 0);
		assertEquals("Yahoo! ID:", SignInTest.field(id, TextField.class, "label"));
		id.setText("alice");
		TextField password = (TextField) SignInTest.focus(login, 1);
		assertEquals("Yahoo! password:", SignInTest.field(password, TextField.class, "label"));
		password.setText("alice-y");
		assertFalse(form.toggles[0].isChecked());
		SignInTest.menu("Set");
		SignInTest.form();
		assertTrue(form.toggles[0].isChecked());
		assertEquals("alice", Main.settings.get("Yahoo!Username"));
		assertEquals("alice-y", Main.settings.get("Yahoo!Password"));
		assertEquals("0", Main.settings.get("Yahoo!Invisible"));
		assertEquals("1", Main.settings.get("Yahoo!Login"));

		SignInTest.signIn("alice", "alice123", "alice", "alice-y");
		SignInTest.onRoster();
		SignInTest.menu("IM services...");
		SignInTest.focus(SignInTest.form(), 2);
		Phone.keys(Phone.SELECT);
		assertFalse(form.toggles[0].isChecked());
		assertEquals("0", Main.settings.get("Yahoo!Login"));
		assertTrue(Phone.waitFor(new Phone.Until() {
			public boolean done() {
				return Gateway.logged("signed out of Yahoo! as alice");
			}
		}));
		assertFalse(Main.link.isLoggedIn(0));

		SignInTest.tickYahoo("alice", "alice-y");
		SignInTest.onRoster();
		assertTrue(Main.link.isLoggedIn(0));
		assertTrue(form.toggles[0].isChecked());
	}
}
