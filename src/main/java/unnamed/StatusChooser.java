/*
 * Form for choosing the user's presence status and sending it through Main.link. It starts with
 * only the status choice. Its own onSelected listener adds the custom text field and the busy-icon
 * checkbox while "Custom..." is chosen, and removes them otherwise. Set sends the chosen status
 * and Cancel sends nothing; both then show the roster.
 */
package unnamed;

import shm.mobile.shMessengerPlatinum.Main;

public final class StatusChooser extends ItemList implements ActionListener, IndexListener {
    private final Command2 setButton = new Command2(this, "Set");
    private final Command2 cancelButton = new Command2(this, "Cancel");
    private ChoiceList statusChoice;
    private TextField customStatus;
    private CheckBoxItem busyIcon;

    public StatusChooser(BackgroundScreen manager) {
        super(manager);
        this.setTitle("Status chooser");
        buildForm();
    }

    public final void onCommand(Command2 sender) {
        if(!sender.equals(this.cancelButton)) {
            // Commands other than Set and Cancel return here, and the form stays shown.
            if(!sender.equals(this.setButton)) return;

            // The case numbers follow the order in which buildForm adds the entries, so adding,
            // removing or reordering an entry there needs the same change here. Only index 6 sends
            // the custom text and the busy flag.
            switch(this.statusChoice.getSelectedIndex()) {
                case 0:
                    Main.link.sendStatus("AVAILABLE", false);
                    break;
                case 1:
                    Main.link.sendStatus("BUSY", false);
                    break;
                case 2:
                    Main.link.sendStatus("STEPPEDOUT", false);
                    break;
                case 3:
                    Main.link.sendStatus("BRB", false);
                    break;
                case 4:
                    Main.link.sendStatus("NOTATDESK", false);
                    break;
                case 5:
                    Main.link.sendStatus("ONPHONE", false);
                    break;
                case 6:
                    Main.link.sendStatus(this.customStatus.getText(), this.busyIcon.isChecked());
                    break;
                case 7:
                    Main.link.sendStatus("INVISIBLE", false);
                    break;
                default:
                    break;
            }
        }
        
        AppController.showRoster();
    }

    private void buildForm() {
        this.listener = this;
        this.addCommand(this.setButton);
        this.setDefaultCommand(this.cancelButton);
        this.statusChoice = new ChoiceList(this, "Choose status: ");
        this.statusChoice.addItem("Available");
        this.statusChoice.addItem("Busy");
        this.statusChoice.addItem("Stepped Out");
        this.statusChoice.addItem("Be Right Back");
        this.statusChoice.addItem("Not at My Desk");
        this.statusChoice.addItem("On the Phone");
        this.statusChoice.addItem("Custom...");
        this.statusChoice.addItem("Invisible");
        this.statusChoice.setListener((IndexListener) this);
        this.customStatus = new TextField(this, "Custom status:");
        this.busyIcon = new CheckBoxItem(this, "Show Busy Icon");
        this.addItem(this.statusChoice);
    }

    // the custom status fields are only shown while "Custom..." is chosen
    public final void onSelected(int index) {
        if(index != 6) {
            if(this.getItemCount() > 1) {
                // Index 2 is removed before index 1 so that the first removal does not shift the
                // other item's index.
                this.removeItem(2);
                this.removeItem(1);
            }
        }
        else if(this.getItemCount() == 1) {
            // Added only when the form holds the choice alone, so choosing Custom again does not
            // add the fields twice.
            this.addItem(this.customStatus);
            this.addItem(this.busyIcon);
        }
    }
}
