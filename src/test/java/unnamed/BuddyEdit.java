package unnamed;

import java.lang.reflect.Field;
import java.util.Vector;

/**
 * The hands the buddy-list jobs' tests share (add, answer, remove, group IM): signing in through
 * the services form, the Options menu, and what the open dialog says.
 */
final class BuddyEdit {
	static Object field(Object o, Class c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static TextField focusedField(ItemList list) {
		return (TextField) field(list, ItemList.class, "selected");
	}

	/** The dialog (or form) pushed over the active screen, or null. */
	static Object top() {
		return field(MainScreen.getInstance(), MainScreen.class, "topScreen");
	}

	static BaseScreen active() {
		return MainScreen.getInstance().getActiveScreen();
	}

	/** Waits for a Yes/No or info dialog and returns its text as given. */
	static String dialog() {
		Phone.waitFor(new Phone.Until() {
			public boolean done() {
				return top() instanceof ConfirmDialog || top() instanceof InfoDialog;
			}
		});
		Object d = top();
		TextArea a = (TextArea) (d instanceof ConfirmDialog ? field(d, ConfirmDialog.class, "textPanel")
				: d instanceof InfoDialog ? field(d, InfoDialog.class, "messageText") : null);
		if (a == null)
			return null;
		StringBuffer sb = new StringBuffer();
		Vector v = (Vector) field(a, TextArea.class, "items");
		for (int i = 0; i < v.size(); i++)
			sb.append(((TextToken) v.elementAt(i)).buffer);
		// the wrapping marks breaks with \0 (at a space) and \u0001 (inside a word)
		return sb.toString().replace('\0', ' ').replace("\u0001", "");
	}

	/** Opens Options and picks the row with each label in turn (submenus by their label). */
	static void menu(String... labels) {
		Phone.keys(Phone.LEFT_SOFT);
		Vector rows = MainScreen.getInstance().menuItems;
		for (int n = 0; n < labels.length; n++) {
			int i = 0;
			while (!((Command2) rows.elementAt(i)).getLabel().equals(labels[n]))
				i++;
			for (int k = 0; k < i; k++)
				Phone.keys(Phone.DOWN);
			rows = ((Command2) rows.elementAt(i)).getListeners();
			Phone.keys(Phone.SELECT);
		}
	}

	/**
	 * Signs in as the user (password user + "123") through the services form, ticking each
	 * service given as id and password pairs (Yahoo! first, then MSN), and waits for the roster.
	 */
	static void signIn(String user, String... ids) throws Exception {
		Gateway.start();
		Phone.waitFor(new Phone.Until() {
			public boolean done() {
				return MainScreen.getInstance() != null && active() == AppController.menuScreen;
			}
		});
		ConfigForm form = AppController.menuScreen;
		focusedField(form).setText(user);
		Phone.keys(Phone.DOWN);
		focusedField(form).setText(user + "123");
		LoginScreen login = (LoginScreen) field(form, ConfigForm.class, "serviceMenu");
		for (int i = 0; i < ids.length; i += 2) {
			Phone.keys(Phone.DOWN, Phone.SELECT);
			focusedField(login).setText(ids[i]);
			Phone.keys(Phone.DOWN);
			focusedField(login).setText(ids[i + 1]);
			menu("Set");
		}
		menu("Sign in");
		Phone.waitFor(new Phone.Until() {
			public boolean done() {
				return active() == AppController.messageList && top() == null;
			}
		});
		Phone.pause(600);
	}

	/** Expands the roster's first group (the focus starts on its header). */
	static void openFirstGroup() {
		if (!((MenuItem) AppController.contactList.getGroups().elementAt(0)).checked)
			Phone.keys(Phone.SELECT);
	}
}
