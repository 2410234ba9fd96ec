/*
 * Form for sending one message to a chosen group: a group ChoiceList above a message TextField,
 * with Send and Cancel handled in onCommand. setGroups fills the choice from GroupEntry names, and
 * both commands end by showing the roster.
 */
package unnamed;

import java.util.Vector;

import shm.mobile.shMessengerPlatinum.GroupEntry;
import shm.mobile.shMessengerPlatinum.Main;

public final class GroupMessageForm extends ItemList implements ActionListener {
    private TextField messageField;
    private ChoiceList groupChoice;
    private final Command2 sendCommand = new Command2(this, "Send");
    private final Command2 cancelCommand = new Command2(this, "Cancel");

    public GroupMessageForm(BackgroundScreen parent) {
        super(parent);
        setTitle("Group IM");
        this.messageField = new TextField(this, "Message:");
        this.groupChoice = new ChoiceList(this, "Group:");
        addItem(this.groupChoice);
        addItem(this.messageField);
        addCommand(this.sendCommand);
        addCommand(this.cancelCommand);
        setDefaultCommand(this.cancelCommand);
        setListener((ActionListener) this);
    }

    public final void setGroups(Vector groups) {
        // Clearing first replaces the old list; the following addItem selects the first group
        // again.
        this.groupChoice.clearItems();
        for (int i = 0; i < groups.size(); i++) {
            this.groupChoice.addItem(((GroupEntry) groups.elementAt(i)).groupName);
        }
    }

    public final void onCommand(Command2 command) {
        if (command.equals(this.sendCommand)) {
            // An empty message is not sent, but Send still returns to the roster.
            if (!this.messageField.getText().equals("")) {
                Main.link.sendGroupMessage(this.messageField.getText(), this.groupChoice.getSelectedItem());
            }
            AppController.showRoster();
        } else if (command.equals(this.cancelCommand)) {
            AppController.showRoster();
        }
    }
}
