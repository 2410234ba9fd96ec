/*
 * Status form with a choice of fixed statuses plus a custom one, a custom text field, a busy-icon
 * check box, and an item for setting a display image. Choosing the custom entry adds the text
 * field and check box below the two base items; any other entry removes them. Set maps the choice
 * to a status string, sends it with the check box state through Main.link, saves the custom text
 * in Main.settings and returns to the roster. Cancel, the default command, only returns.
 */
package unnamed;

import shm.mobile.shMessengerPlatinum.Main;
import shm.mobile.shMessengerPlatinum.ServerLink;

public final class StatusChooserScreen extends ItemList
		implements ActionListener, IndexListener {
	private final Command2 setCommand = new Command2(this, "Set");
	private final Command2 cancelCommand = new Command2(this, "Cancel");
	private ChoiceList statusChoice;
	private TextField customStatusField;
	private CheckBoxItem busyIconToggle;
	private ActionLabel displayImageItem;

	public StatusChooserScreen(MainScreen mainScreen) {
		super(mainScreen);
		setTitle("Status chooser");
		this.setListener(this);
		addCommand(this.setCommand);
		setDefaultCommand(this.cancelCommand);
		this.statusChoice = new ChoiceList(this, "Choose status: ");
		// The order of these entries defines the indexes used in onCommand and onSelected.
		// Adding or moving one means updating both.
		this.statusChoice.addItem("shMessenger Mobile");
		this.statusChoice.addItem("Available");
		this.statusChoice.addItem("Busy");
		this.statusChoice.addItem("Stepped Out");
		this.statusChoice.addItem("Be Right Back");
		this.statusChoice.addItem("Not at My Desk");
		this.statusChoice.addItem("On the Phone");
		this.statusChoice.addItem("Custom...");
		this.statusChoice.addItem("Invisible");
		this.statusChoice.setListener((IndexListener) this);
		this.customStatusField = new TextField(this, "Custom status:");
		String customStatus;
		// Prefills the field with the text an earlier Set saved.
		if ((customStatus = (String) Main.settings.get("customStatus")) != null) {
			this.customStatusField.setText(customStatus);
		}
		this.busyIconToggle = new CheckBoxItem(this, "Show Busy Icon");
		this.displayImageItem = new HostedCommand(this, this,
				"Set display image...");
		// onSelected relies on these two being at positions 0 and 1, with the custom field and the
		// toggle added at 2 and 3.
		addItem(this.displayImageItem);
		addItem(this.statusChoice);
	}

	public final void onCommand(Command2 command) {
		if (command.equals(this.cancelCommand)) {
			AppController.showRoster();

			return;
		} else if (command.equals(setCommand)) {
			ServerLink link;
			String selectedValue;
			// Cases 1 to 6 and 8 send fixed keywords, case 7 sends the field text as typed, and an
			// index outside 0 to 8 sends null.
			switch (this.statusChoice.getSelectedIndex()) {
			case 0:
				selectedValue = "shMessenger Mobile http://www.chatservice.example";
				break;
			case 1:
				selectedValue = "AVAILABLE";
				break;
			case 2:
				selectedValue = "BUSY";
				break;
			case 3:
				selectedValue = "STEPPEDOUT";
				break;
			case 4:
				selectedValue = "BRB";
				break;
			case 5:
				selectedValue = "NOTATDESK";
				break;
			case 6:
				selectedValue = "ONPHONE";
				break;
			case 7:
				selectedValue = this.customStatusField.getText();
				break;
			case 8:
				selectedValue = "INVISIBLE";
				break;
			default:
				selectedValue = null;
			}
			(link = Main.link).sendStatus(selectedValue,
					this.busyIconToggle.isChecked());
			// The custom text is saved after every Set, whatever status was chosen, as long as the
			// field returns non-null.
			if (this.customStatusField.getText() != null) {
				Main.settings.put("customStatus", this.customStatusField
						.getText());
			}
			AppController.showRoster();
		}
	}

	public final void onSelected(int selectedIndex) {
		// index 7 is "Custom...": show the custom text field and busy toggle
		if (selectedIndex == 7) {
			// The count check stops a second selection of the custom entry from adding the items
			// again.
			if (getItemCount() == 2) {
				addItem(this.customStatusField);
				addItem(this.busyIconToggle);
			}
		} else if (getItemCount() > 2) {
			// Index 3 is removed before 2, so removing the field first does not shift the toggle's
			// position.
			removeItem(3);
			removeItem(2);
		}
	}

	static void showStatusFeature(StatusChooserScreen statusChooserForm) {
		// Without the file API a toast shows for 3000 ms; otherwise a file picker becomes the
		// active screen and uploads the chosen file.
		if (!Main.fileApiAvailable) {
			MainScreen.showToast("Feature not supported on this phone.", 3000);
		} else {
			BaseScreen.display.setActiveScreen(new BuddyListener(
					statusChooserForm, BaseScreen.display));
		}
	}
}
