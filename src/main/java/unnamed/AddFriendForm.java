/*
 * A form for adding a contact, with an ID text field and a group chooser filled from a list of
 * named groups. Call populate before the form is shown so the chooser lists the current groups and
 * the ID field is prefilled. Add sends an add request only when the ID is non-empty. Both Add and
 * Cancel then return to the roster.
 */
package unnamed;

import java.util.Vector;

import shm.mobile.shMessengerPlatinum.Main;

public final class AddFriendForm extends ItemList implements ActionListener {

    private final Command2 addCommand = new Command2(this, "Add");
    private final Command2 cancelCommand = new Command2(this, "Cancel");
    private TextField idField;
    private ChoiceList groupField;

    public AddFriendForm(BackgroundScreen c) {
        super(c);
        setTitle("Add Friend...");
        addItem(idField = new TextField(this, "Yahoo! ID:"));
        addItem(groupField = new ChoiceList(this, "Group:"));
        addCommand(addCommand);
        addCommand(cancelCommand);
        // Cancel is the default command, so the default action closes the form without sending
        // anything.
        setDefaultCommand(cancelCommand);
        listener = this;
    }

    public final void populate(Vector groups, String id) {
        idField.setText(id);
        groupField.clearItems();
        NamedValue group;
        for (int i = 0; i < groups.size(); ++i) {
            group = (NamedValue) groups.elementAt(i);
            groupField.addItem(group.name);
        }
    }

    public final void onCommand(Command2 c) {
        if (c.equals(addCommand)) {
            // A blank ID skips the request but still closes the form, so Add on an empty field
            // acts like Cancel.
            if (!idField.getText().equals(""))
                Main.link.sendAddRequest(0, idField.getText(), groupField
                        .getSelectedItem());
            closeForm();
        } else if (c.equals(cancelCommand)) closeForm();
    }

    private static void closeForm() {
        AppController.showRoster();
    }

}
