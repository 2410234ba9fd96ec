package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

import shm.mobile.shMessengerPlatinum.Main;

/** Job 3 (sign in) and its error paths; its helpers serve the other services-form tests. */
@RunWith(InPhone.class)
public class SignInTest {
	static Object field(Object o, Class c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The screen pushed on top (dialog, menu, service login), or null. */
	static Object top() {
		return field(MainScreen.getInstance(), MainScreen.class, "topScreen");
	}

	static BaseScreen focused(ItemList list) {
		return (BaseScreen) field(list, ItemList.class, "selected");
	}

	/** Waits for the services form with nothing over it. */
	static ConfigForm form() {
		assertTrue("services form", Phone.waitFor(new Phone.Until() {
			public boolean done() {
				return MainScreen.getInstance() != null && top() == null
						&& MainScreen.getInstance().getActiveScreen() == AppController.menuScreen;
			}
		}));
		return AppController.menuScreen;
	}

	/** Waits for a message dialog to be built, returns its text and closes it with OK (right soft key). */
	static String dialog() {
		assertTrue("dialog", Phone.waitFor(new Phone.Until() {
			public boolean done() {
				return top() instanceof InfoDialog && ((Boolean) field(top(), InfoDialog.class, "shown")).booleanValue();
			}
		}));
		StringBuffer text = new StringBuffer();
		Vector tokens = (Vector) field(field(top(), InfoDialog.class, "messageText"), TextArea.class, "items");
		for (int i = 0; i < tokens.size(); i++)
			text.append(((TextToken) tokens.elementAt(i)).buffer);
		Phone.keys(Phone.RIGHT_SOFT);
		return text.toString().replace('\0', ' ').replace("\1", "");
	}

	/** Opens Options and picks the command with the label. */
	static void menu(String label) {
		Phone.keys(Phone.LEFT_SOFT);
		ChoiceMenu m = (ChoiceMenu) top();
		Vector items = (Vector) field(m, ChoiceMenu.class, "items6");
		for (int i = 0; !((Command2) items.elementAt(m.selectedIndex)).getLabel().equals(label); i++) {
			assertTrue("no command " + label, i < items.size());
			Phone.keys(Phone.DOWN);
		}
		Phone.keys(Phone.SELECT);
	}

	/** Moves the form's focus to its n-th item. */
	static BaseScreen focus(ItemList list, int n) {
		Phone.keys(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP);
		for (int i = 0; i < n; i++)
			Phone.keys(Phone.DOWN);
		return focused(list);
	}

	/** Ticks Yahoo! on the services form and fills its login screen (id, password); Set. */
	static void tickYahoo(String id, String password) {
		ConfigForm form = form();
		assertSame(form.toggles[0], focus(form, 2));
		if (form.toggles[0].isChecked())
			Phone.keys(Phone.SELECT);
		Phone.keys(Phone.SELECT);
		LoginScreen login = (LoginScreen) top();
		((TextField) focus(login, 0)).setText(id);
		((TextField) focus(login, 1)).setText(password);
		menu("Set");
	}

	/** Fills the services form, ticks Yahoo! and signs in. */
	static void signIn(String user, String password, String yahooId, String yahooPassword) {
		ConfigForm form = form();
		((TextField) focus(form, 0)).setText(user);
		((TextField) focus(form, 1)).setText(password);
		tickYahoo(yahooId, yahooPassword);
		menu("Sign in");
	}

	static void onRoster() {
		assertTrue("roster", Phone.waitFor(new Phone.Until() {
			public boolean done() {
				return top() == null && MainScreen.getInstance().getActiveScreen() == AppController.messageList;
			}
		}));
	}

	@Test
	public void signInShowsAlertsThenTheBuddylist() throws Exception {
		Gateway.start();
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
		BaseScreen tab = (BaseScreen) field(AppController.messageList, TabBar.class, "activeTab");
		assertEquals("Buddylist", tab.getTitle());
		Vector rows = (Vector) field(AppController.contactList, GroupedList.class, "items2");
		assertTrue(rows.toString(), rows.elementAt(0).toString().startsWith("Friends"));
		assertSame(AppController.contactList.findBuddy(0, "bob"), rows.elementAt(1));
		menu("IM services...");
		form();
		menu("Disconnect");
		form();
	}

	@Test
	public void wrongPasswordsShowTheRefusals() throws Exception {
		Gateway.start();
		signIn("alice", "wrong", "alice", "alice-y");
		assertEquals("Invalid user name or password.", dialog());
		form();
		assertNull(Main.link);

		signIn("alice", "alice123", "alice", "wrong");
		assertEquals("You have entered invalid login information (Yahoo!).", dialog());
		onRoster();
		assertFalse(Main.link.isLoggedIn(0));
		Main.disconnect();
		form();
	}
}
