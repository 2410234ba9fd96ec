/*
 * Lists the proxy login fields and a check box for each of three IM services, with commands to
 * sign in, disconnect, show the buddy list or exit. The constructor fills the fields and boxes
 * from Main.settings, where each service has a key named after it plus "Login". toggleService maps
 * a box to its service index; for an unchecked box it opens that service in LoginScreen, and for a
 * checked box it logs out if needed and stores "0". Sign in saves the entered credentials and then
 * calls Main.connect.
 */
package unnamed;

import shm.mobile.shMessengerPlatinum.Main;
import shm.mobile.shMessengerPlatinum.ProtocolNames;

public final class ConfigForm extends ItemList implements ActionListener, ProtocolNames {
	/**
	 * A box's index matches its protocolNames entry and the service index passed to Main.link,
	 * Main.logout and LoginScreen.
	 */
	CheckBoxItem[] toggles;
	private TextField usernameField;
	private PasswordField passwordField;
	private LoginScreen serviceMenu;
	private final Command2 showBuddyListCommand;
	private final Command2 signInCommand;
	private final Command2 disconnectCommand;
	private final Command2 exitCommand;

	public ConfigForm(BackgroundScreen parent) {
		super(parent);
		this.toggles = new CheckBoxItem[3];
		this.showBuddyListCommand = new Command2(this, "Show buddylist");
		this.signInCommand = new Command2(this, "Sign in");
		this.disconnectCommand = new Command2(this, "Disconnect");
		this.exitCommand = new Command2(this, "Exit");
		this.setTitle("Configure IM services");
		this.serviceMenu = new LoginScreen(this);
		this.usernameField = new TextField(this, "shMessenger Username:");
		if (Main.settings.get("proxyUsername") != null) {
			this.usernameField.setText(Main.settings.get("proxyUsername").toString());
		}

		this.passwordField = new PasswordField(this, "shMessenger Password:");
		if (Main.settings.get("proxyPassword") != null) {
			this.passwordField.setText(Main.settings.get("proxyPassword").toString());
		}

		this.toggles[0] = new CheckBoxItem(this, "Yahoo!");
		this.toggles[1] = new CheckBoxItem(this, "MSN (beta)");
		this.toggles[2] = new CheckBoxItem(this, "GoogleTalk (beta)");
		this.addItem(this.usernameField);
		this.addItem(this.passwordField);

		// A stored value of "1" checks the box and any other stored value unchecks it; with no
		// stored value the box is left as created.
		for(int i = 0; i < 3; ++i) {
			this.toggles[i].setListener(this);
			String protocol = protocolNames[i];
			String login;
			if ((login = (String)Main.settings.get(protocol + "Login")) != null) {
				this.toggles[i].setChecked(login.equals("1"));
			}

			this.addItem(this.toggles[i]);
		}

		this.setDefaultCommand(this.exitCommand);
		this.addCommand(this.signInCommand);
		this.addCommand(this.showBuddyListCommand);
		this.addCommand(AppController.settingsCommand);
		this.addCommand(this.disconnectCommand);
		this.addCommand(AppController.exitCommand);
		this.setListener((ActionListener)this);
	}

	public final boolean toggleService(CheckBoxItem item) {
		int index;
		// Finds the box's index by identity; the item must be one of the toggles for the loop to
		// stop.
		for(index = 0; this.toggles[index] != item; ++index) {
		}

		if (!item.isChecked()) {
			this.serviceMenu.selectService(index);
			return false;
		} else {
			// Main.logout is called only when a link exists and that service is logged in; the
			// setting is set to "0" either way.
			if (Main.link != null && Main.link.isLoggedIn(index)) {
				Main.logout(index);
			}

			String protocol = protocolNames[index];
			Main.settings.put(protocol + "Login", "0");
			return true;
		}
	}

	public final void onCommand(Command2 command) {
		if (command.equals(this.signInCommand)) {
			try {
				// The credentials are written to settings before Main.connect runs, so settings
				// hold the entered values when the connection starts.
				Main.settings.put("proxyUsername", this.usernameField.getText());
				Main.settings.put("proxyPassword", this.passwordField.getText());
				Main.connect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (command.equals(this.disconnectCommand)) {
			Main.disconnect();
		} else if (command.equals(this.showBuddyListCommand)) {
			AppController.showRoster();
		} else if (command.equals(this.exitCommand)) {
			try {
				Main.instance.destroyApp(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Unchecks the box for the given service index and records "0" for it in settings.
	 */
	public final void disableService(int index) {
		this.toggles[index].setChecked(false);
		String protocol = protocolNames[index];
		Main.settings.put(protocol + "Login", "0");
	}
}
