package unnamed;

import java.util.Vector;

import shm.mobile.shMessengerPlatinum.Main;

public final class AddFriendForm extends ItemList implements CommandListener2 {

    private final MenuItem addCommand = new MenuItem(this, "Add");
    private final MenuItem cancelCommand = new MenuItem(this, "Cancel");
    private TextInput idField;
    private ListBox groupField;

    public AddFriendForm(Container c) {
        super(c);
        setTitle("Add Friend...");
        addItem(idField = new TextInput(this, "Yahoo! ID:"));
        addItem(groupField = new ListBox(this, "Group:"));
        addCommand(addCommand);
        addCommand(cancelCommand);
        setRightCommand(cancelCommand);
        listener = this;
    }

    public final void populate(Vector groups, String id) {
        idField.replaceText(id);
        groupField.clear();
        NamedValue group;
        for (int i = 0; i < groups.size(); ++i) {
            group = (NamedValue) groups.elementAt(i);
            groupField.addItem(group.name);
        }
    }

    public final void onCommand(MenuItem c) {
        if (c.equals(addCommand)) {
            if (!idField.getText().equals(""))
                Main.instance.addBuddy(idField.getText(), groupField
                        .getSelectedItem());
            closeForm();
        } else if (c.equals(cancelCommand)) closeForm();
    }

    private static void closeForm() {
        Main.showContacts();
    }

}
