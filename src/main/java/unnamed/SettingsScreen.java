/*
 * Settings form with three check boxes and a theme entry, backed by Main.instance.settings.
 * buildForm sets each box from its stored string. Set saves all three values and Cancel discards
 * them, and both switch to returnScreen, which the caller must assign before either command fires.
 */
package unnamed;

import shm.mobile.shMessengerPlatinum.Main;

public final class SettingsScreen extends ItemList implements ActionListener {
   private final Command2 setCommand = new Command2(this, "Set");
   private final Command2 cancelCommand = new Command2(this, "Cancel");
   private CheckBoxItem vibrationBox;
   private CheckBoxItem soundBox;
   private CheckBoxItem backlightBox;
   private ActionLabel themeItem;
   public BaseScreen returnScreen;

   public SettingsScreen(BackgroundScreen manager) {
      super(manager);
      this.setTitle("Settings");
      this.buildForm();
   }

   /**
    * Stores each toggle as the string "true" or "false", the form buildForm reads back.
    */
   private void saveSettings() {
      Main.instance.settings.put("vibration", this.vibrationBox.isChecked() + "");
      Main.instance.settings.put("sound", this.soundBox.isChecked() + "");
      Main.instance.settings.put("backlight", this.backlightBox.isChecked() + "");
   }

   public final void onCommand(Command2 command) {
      if (command.equals(this.cancelCommand)) {
         BaseScreen.display.setActiveScreen(this.returnScreen);
      } else {
         if (command.equals(this.setCommand)) {
            this.saveSettings();
            BaseScreen.display.setActiveScreen(this.returnScreen);
         }
      }
   }

   private void buildForm() {
      // Sends both commands to onCommand.
      this.listener = this;
      this.addCommand(this.setCommand);
      this.setDefaultCommand(this.cancelCommand);
      this.vibrationBox = new CheckBoxItem(this, "Vibration");
      // Any stored value other than "true" leaves the box unchecked.
      this.vibrationBox.setChecked(Main.instance.settings.get("vibration").equals("true"));
      this.soundBox = new CheckBoxItem(this, "Sound");
      this.soundBox.setChecked(Main.instance.settings.get("sound").equals("true"));
      this.backlightBox = new CheckBoxItem(this, "Flash backlight");
      this.backlightBox.setChecked(Main.instance.settings.get("backlight").equals("true"));
      this.themeItem = new ThemeMenuItem(this, this, "Set theme...");
      // The display order differs from the creation order: sound is listed first.
      this.addItem(this.soundBox);
      this.addItem(this.vibrationBox);
      this.addItem(this.backlightBox);
      this.addItem(this.themeItem);
   }
}
