package unnamed;

import shm.mobile.shMessengerPlatinum.Main;

/**
 * Status form with a Set button and the status choice. The custom text and busy toggle are added
 * only for "Custom...".
 */
public final class StatusChooser extends ItemList implements CommandListener2, ChoiceHandler {
    private final MenuItem setButton = new MenuItem(this, "Set");
    private final MenuItem cancelButton = new MenuItem(this, "Cancel");
    private ListBox statusChoice;
    private TextInput customStatus;
    private ToggleItem busyIcon;

    public StatusChooser(ScreenManager manager) {
        super(manager);
        this.setTitle("Status chooser");
        buildForm();
    }

    public final void onCommand(MenuItem sender) {
        if(!sender.equals(this.cancelButton)) {
            if(!sender.equals(this.setButton)) return;

            // Each case matches the order of the addItem calls in buildForm. Only the custom entry
            // uses the typed text and the busy flag.
            switch(this.statusChoice.selectedIndex) {
                case 0:
                    Main.setTyping("AVAILABLE", false);
                    break;
                case 1:
                    Main.setTyping("BUSY", false);
                    break;
                case 2:
                    Main.setTyping("STEPPEDOUT", false);
                    break;
                case 3:
                    Main.setTyping("BRB", false);
                    break;
                case 4:
                    Main.setTyping("NOTATDESK", false);
                    break;
                case 5:
                    Main.setTyping("ONPHONE", false);
                    break;
                case 6:
                    Main.setTyping(this.customStatus.getText(), this.busyIcon.checked);
                    break;
                case 7:
                    Main.setTyping("INVISIBLE", false);
                    break;
                default:
                    break;
            }
        }
        
        // Set and Cancel both return to the contacts. Any other sender has already returned
        // without doing anything.
        Main.showContacts();
    }

    private void buildForm() {
        this.listener = this;
        this.addItem(this.setButton);
        // The cancel button is given to setDefaultRenderer, not added with addItem.
        this.setDefaultRenderer(this.cancelButton);
        this.statusChoice = new ListBox(this, "Choose status: ");
        this.statusChoice.addItem("Available");
        this.statusChoice.addItem("Busy");
        this.statusChoice.addItem("Stepped Out");
        this.statusChoice.addItem("Be Right Back");
        this.statusChoice.addItem("Not at My Desk");
        this.statusChoice.addItem("On the Phone");
        this.statusChoice.addItem("Custom...");
        this.statusChoice.addItem("Invisible");
        this.statusChoice.listener3 = this;
        this.customStatus = new TextInput(this, "Custom status:");
        this.busyIcon = new ToggleItem(this, "Show Busy Icon");
        this.addItem(this.statusChoice);
    }

    // the custom status fields are only shown while "Custom..." is chosen
    public final void selectIndex(int index) {
        // Index 2 is removed before index 1 so the second index still names the intended item.
        if(index != 6) {
            if(this.itemCount() > 1) {
                this.removeItem(2);
                this.removeItem(1);
            }
        }
        else if(this.itemCount() == 1) {
            this.addItem(this.customStatus);
            this.addItem(this.busyIcon);
        }
    }
}
