/*
 * Form for adding a buddy, with an ID text field, a protocol choice of three fixed entries and a
 * group choice filled from group entries. populate sets the field, the groups and the protocol
 * index before the form is used. Add sends an add request through Main.link with the protocol
 * index, the ID and the chosen group name, then returns to the roster. Cancel, which is also the
 * default command, only returns to the roster.
 */
package unnamed;

import java.util.Vector;

import shm.mobile.shMessengerPlatinum.GroupEntry;
import shm.mobile.shMessengerPlatinum.Main;

public final class AddBuddyScreen extends ItemList
		implements
			ActionListener {
	private TextField buddyIdField;
	private ChoiceList groupChoice;
	private ChoiceList protocolChoice;
	private final Command2 addCommand = new Command2(this, "Add");
	private final Command2 cancelCommand = new Command2(this, "Cancel");

	public AddBuddyScreen(BackgroundScreen backgroundScreen) {
		super(backgroundScreen);
		setTitle("Add buddy...");
		this.buddyIdField = new TextField(this, "Buddy's ID:");
		this.protocolChoice = new ChoiceList(this, "Protocol:");
		this.protocolChoice.addItem("Yahoo!");
		this.protocolChoice.addItem("MSN");
		this.protocolChoice.addItem("GTalk");
		this.groupChoice = new ChoiceList(this, "Group:");
		addItem(this.buddyIdField);
		addItem(this.protocolChoice);
		addItem(this.groupChoice);
		addCommand(this.addCommand);
		addCommand(this.cancelCommand);
		setDefaultCommand(this.cancelCommand);
		setListener(this);
	}

	/**
	 * The group names are rebuilt on each call, so calling this again does not stack entries.
	 * protocol is an index into the three protocol entries, in the order they were added.
	 */
	public final void populate(Vector groupList, String buddyId, int protocol) {
		this.buddyIdField.setText(buddyId);
		this.groupChoice.clearItems();
		for (int i = 0; i < groupList.size(); i++) {
			this.groupChoice.addItem(((GroupEntry) groupList.elementAt(i)).groupName);
		}
		this.protocolChoice.setSelectedIndex(protocol);
		select(this.buddyIdField);
	}

	public final void onCommand(Command2 command) {
		if (command.equals(this.addCommand)) {
			int protocol = this.protocolChoice.getSelectedIndex();
			// When the chosen protocol is not active or the ID is empty, nothing is sent and the
			// form stays open.
			if ((Main.isProtocolActive(protocol))
					&& (!this.buddyIdField.getText().equals(""))) {
				Main.link.sendAddRequest(protocol,
						this.buddyIdField.getText(),
						this.groupChoice.getSelectedItem());
				AppController.showRoster();
			}
		} else if (command.equals(this.cancelCommand)) {
			AppController.showRoster();
		}
	}
}
