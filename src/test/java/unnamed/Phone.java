package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import shm.mobile.shMessengerPlatinum.Main;

/**
 * The test's hands on the phone: keys as the user presses them on the program's canvas, and
 * waiting for the program, and what the tests read off its screens.
 */
public final class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6,
			RIGHT_SOFT = -7;

	public static Displayable current() {
		return Display.getDisplay(Main.instance).getCurrent();
	}

	/** Presses and releases each key, giving the program a moment after each. */
	public static void keys(int... codes) {
		LoadingCanvas canvas = (LoadingCanvas) MainScreen.getInstance().getCanvas();
		for (int code : codes) {
			canvas.keyPressed(code);
			canvas.keyReleased(code);
			pause(150);
		}
	}

	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** A condition the test waits for. */
	public abstract static class Until {
		public abstract boolean done();
	}

	/** Waits up to thirty seconds (a loaded machine is slow) for the condition. */
	public static boolean waitFor(Until condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.done()) {
			if (System.currentTimeMillis() > end)
				return false;
			pause(50);
		}
		return true;
	}

	/** Waits up to thirty seconds for the condition, fails with the text if it does not come. */
	public static void waitFor(String what, Until condition) {
		assertTrue(what, waitFor(condition));
	}

	/** The field of o (null: a static field) as class c declares it. */
	public static Object field(Object o, Class c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The screen pushed over the active one (dialog, menu, service login), or null. */
	public static Object top() {
		return field(MainScreen.getInstance(), MainScreen.class, "topScreen");
	}

	public static BaseScreen active() {
		return MainScreen.getInstance().getActiveScreen();
	}

	/** Waits for a screen of the class to be the active one. */
	public static BaseScreen active(final Class c) {
		waitFor(c.getName(), new Until() {
			public boolean done() {
				return c.isInstance(active());
			}
		});
		return active();
	}

	/** The focused item of a form (a list of screens). */
	public static BaseScreen focused(ItemList list) {
		return (BaseScreen) field(list, ItemList.class, "selected");
	}

	/** Moves the form's focus to its n-th item. */
	public static BaseScreen focus(ItemList list, int n) {
		keys(UP, UP, UP, UP, UP);
		for (int i = 0; i < n; i++)
			keys(DOWN);
		return focused(list);
	}

	/** Options, then the command with each label (submenus by label); a lone command is the soft key itself. */
	public static void menu(String... labels) {
		boolean lone = MainScreen.getInstance().menuItems.size() == 1;
		keys(LEFT_SOFT);
		for (int n = 0; n < labels.length && !lone; n++) {
			ChoiceMenu m = (ChoiceMenu) top();
			Vector items = (Vector) field(m, ChoiceMenu.class, "commands");
			for (int i = 0; !((Command2) items.elementAt(m.selectedIndex)).getLabel().equals(labels[n]); i++) {
				assertTrue("no command " + labels[n], i < items.size());
				keys(DOWN);
			}
			keys(SELECT);
		}
	}

	/** The text as given: the wrapping marks breaks with \0 (at a space) and \1 (inside a word). */
	public static String text(TextArea area) {
		StringBuffer b = new StringBuffer();
		Vector items = (Vector) field(area, TextArea.class, "items");
		for (int i = 0; i < items.size(); i++)
			if (items.elementAt(i) instanceof TextToken)
				b.append(((TextToken) items.elementAt(i)).buffer);
		return b.toString().replace('\0', ' ').replace("\1", "");
	}

	/** Waits for a message dialog or a Yes/No question, once built, and returns its text; it stays open. */
	public static String dialog() {
		waitFor("dialog", new Until() {
			public boolean done() {
				Object d = top();
				return d instanceof InfoDialog && ((Boolean) field(d, InfoDialog.class, "shown")).booleanValue()
						|| d instanceof ConfirmDialog && ((Boolean) field(d, ConfirmDialog.class, "ready")).booleanValue();
			}
		});
		Object d = top();
		return text((TextArea) (d instanceof InfoDialog ? field(d, InfoDialog.class, "messageText")
				: field(d, ConfirmDialog.class, "textPanel")));
	}

	/** Waits for the services form with nothing over it. */
	public static ConfigForm form() {
		waitFor("services form", new Until() {
			public boolean done() {
				return MainScreen.getInstance() != null && top() == null && active() == AppController.menuScreen;
			}
		});
		return AppController.menuScreen;
	}

	/** Waits for the roster's tab bar with nothing over it. */
	public static void onRoster() {
		waitFor("roster", new Until() {
			public boolean done() {
				return top() == null && active() == AppController.messageList;
			}
		});
	}

	/** Ticks service n (0 Yahoo!, 1 MSN, 2 GTalk) on the services form, fills its login screen and sets it. */
	public static void tick(int n, String id, String password) {
		ConfigForm form = form();
		assertSame(form.toggles[n], focus(form, 2 + n));
		if (form.toggles[n].isChecked())
			keys(SELECT);
		keys(SELECT);
		LoginScreen login = (LoginScreen) top();
		((TextField) focus(login, 0)).setText(id);
		((TextField) focus(login, 1)).setText(password);
		menu("Set");
	}

	/** Fills the services form, ticks a service per id and password pair (Yahoo!, MSN, GTalk; a null pair is skipped) and signs in. */
	public static void signIn(String user, String password, String... ids) throws Exception {
		Gateway.start();
		ConfigForm form = form();
		((TextField) focus(form, 0)).setText(user);
		((TextField) focus(form, 1)).setText(password);
		for (int i = 0; i < ids.length; i += 2)
			if (ids[i] != null)
				tick(i / 2, ids[i], ids[i + 1]);
		menu("Sign in");
	}

	/** In the file browser: waits for its rows, the first one with the text. */
	public static void listed(final FileBrowser browser, final String first) {
		waitFor(first + " first", new Until() {
			public boolean done() {
				try {
					return first.equals(browser.getItemText(0));
				} catch (RuntimeException e) {
					return false;
				}
			}
		});
	}

	/** In the file browser: down to the row with the text, and select it. */
	public static void pick(FileBrowser browser, String name) {
		while (!name.equals(browser.getItemText(browser.selectedIndex)))
			keys(DOWN);
		keys(SELECT);
	}
}
