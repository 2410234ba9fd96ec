/*
 * Settings screen: three check boxes, a theme entry, the connection-type choice and, only for
 * HTTP, a reconnect-delay choice, all prefilled from Main.settings string values. Changing the
 * connection type through DelayListener adds or removes the delay list as the sixth item. Set
 * writes the three flags back, turns the delay index into milliseconds and applies the type with
 * Main.instance.setConnection, asking first when a live connection would be dropped. positionItems
 * must run before either command, since it records the screen both commands return to.
 */
package unnamed;

import shm.mobile.shMessengerPlatinum.Main;

public final class SettingsForm extends ItemList implements ActionListener {
    private final Command2 setCommand = new Command2(this, "Set");
    private final Command2 cancelCommand = new Command2(this, "Cancel");
    /**
     * Connection-type index when the form opened or was last applied; Set compares against it.
     */
    private int originalConnType;
    private ChoiceList connTypeList;
    private ChoiceList delayList;
    private CheckBoxItem vibrationItem;
    private CheckBoxItem soundItem;
    private CheckBoxItem backlightItem;
    private ActionLabel themeItem;
    /**
     * Set by positionItems; both commands return here.
     */
    private BaseScreen previousScreen;

    public SettingsForm(MainScreen mainScreen) {
        super(mainScreen);
        setTitle("Settings");
        setListener((ActionListener) this);
        addCommand(this.setCommand);
        setDefaultCommand(this.cancelCommand);
        this.vibrationItem = new CheckBoxItem(this, "Vibration");
        // Stored as the strings "true" or "false"; any other value leaves the box unchecked.
        this.vibrationItem.setChecked(Main.settings.get("vibration").equals("true"));
        this.soundItem = new CheckBoxItem(this, "Sound");
        this.soundItem.setChecked(Main.settings.get("sound").equals("true"));
        this.backlightItem = new CheckBoxItem(this, "Flash backlight");
        this.backlightItem.setChecked(Main.settings.get("backlight").equals("true"));
        this.themeItem = new FeatureCommand(this, this, "Set theme...");
        this.delayList = new ChoiceList(this, "HTTP Reconnect delay:");
        this.delayList.addItem("0 seconds");
        this.delayList.addItem("5 seconds");
        this.delayList.addItem("10 seconds");
        this.delayList.addItem("20 seconds");
        this.delayList.addItem("30 seconds");
        // Maps stored milliseconds to a list index; a non-numeric value makes parseInt throw.
        if (Main.settings.get("httpDelay") != null) {
            switch (Integer.parseInt((String) Main.settings.get("httpDelay"))) {
                case 0:
                    this.delayList.setSelectedIndex(0);
                    break;
                case 5000:
                    this.delayList.setSelectedIndex(1);
                    break;
                case 10000:
                    this.delayList.setSelectedIndex(2);
                    break;
                case 20000:
                    this.delayList.setSelectedIndex(3);
                    break;
                case 30000:
                    this.delayList.setSelectedIndex(4);
                    break;
                default:
                    // Unknown values and a missing setting both select 10 seconds.
                    this.delayList.setSelectedIndex(2);
                    break;
            }
        } else {
            this.delayList.setSelectedIndex(2);
        }
        this.connTypeList = new ChoiceList(this, "Connection type:");
        this.connTypeList.addItem("Direct (internet)");
        this.connTypeList.addItem("HTTP (wap)");
        this.connTypeList.setListener(new DelayListener(this));
        addItem(this.soundItem);
        addItem(this.vibrationItem);
        addItem(this.backlightItem);
        addItem(this.themeItem);
        addItem(this.connTypeList);
        // Only the stored value "1" selects HTTP; a missing or other value keeps Direct.
        if (!(Main.settings.get("connType") == null || !Main.settings.get("connType").equals("1"))) {
            // setSelectedIndex does not notify DelayListener, so the delay list is added directly
            // after this.
            this.connTypeList.setSelectedIndex(1);
            addItem(this.delayList);
        }
        this.originalConnType = this.connTypeList.getSelectedIndex();
    }

    public final void onCommand(Command2 command) {
        if (command.equals(this.cancelCommand)) {
            BaseScreen.display.setActiveScreen(this.previousScreen);
        } else if (command.equals(this.setCommand)) {
            boolean done;
            // Appending a boolean gives "true" or "false", the same strings the constructor reads
            // back.
            Main.settings.put("vibration", new StringBuffer().append(this.vibrationItem.isChecked()).toString());
            Main.settings.put("sound", new StringBuffer().append(this.soundItem.isChecked()).toString());
            Main.settings.put("backlight", new StringBuffer().append(this.backlightItem.isChecked()).toString());
            int httpDelay = 0;
            // Index 3 gives 20000 ms; index 0 and any unknown index leave 0.
            switch (this.delayList.getSelectedIndex()) {
                case 1:
                    httpDelay = 5000;
                    break;
                case 2:
                    httpDelay = 10000;
                    break;
                case 3:
                    httpDelay = 20000;
                    break;
                case 4:
                    httpDelay = 30000;
                    break;
            }
            // Applied directly when offline or the type is unchanged. Otherwise a nonzero result
            // from confirm reverts the type and keeps the form open, and zero disconnects
            // first.
            if (!Main.isConnected() || this.connTypeList.getSelectedIndex() == this.originalConnType) {
                this.originalConnType = this.connTypeList.getSelectedIndex();
                Main.instance.setConnection(this.originalConnType, httpDelay);
                done = true;
            } else if (AppController.confirm("Changing connection type will disconnect the application. Continue?") != 0) {
                this.connTypeList.setSelectedIndex(this.originalConnType);
                // Reverting through setSelectedIndex fires no listener, so the delay list is
                // brought back in line by hand.
                onConnTypeChanged(this.originalConnType);
                done = false;
            } else {
                Main.disconnect();
                this.originalConnType = this.connTypeList.getSelectedIndex();
                Main.instance.setConnection(this.originalConnType, httpDelay);
                done = true;
            }
            // When the user declines, the form stays open with the type reverted.
            if (done) {
                BaseScreen.display.setActiveScreen(this.previousScreen);
            }
        }
    }

    private void onConnTypeChanged(int i) {
        // Five items means the delay list is absent, so HTTP appends it at index 5; Direct with
        // six items removes it. The count checks prevent a second copy.
        if (i == 1 && getItemCount() == 5) {
            addItem(this.delayList);
        } else if (i == 0 && getItemCount() == 6) {
            removeItem(5);
        }
    }

    /**
     * Records the current screen before activating this form, so it must be called to open the
     * form.
     */
    public final void positionItems() {
        this.previousScreen = BaseScreen.display.getActiveScreen();
        BaseScreen.display.setActiveScreen((BaseScreen) this);
    }

    /**
     * Static entry point used by DelayListener when the connection-type choice commits.
     */
    static void applyConnType(SettingsForm form, int type) {
        form.onConnTypeChanged(type);
    }
}
