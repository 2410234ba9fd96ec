package unnamed;

import shm.mobile.shMessengerPlatinum.Main;

public final class SettingsScreen extends ItemList implements CommandHandler {
   private final MenuItem setCommand = new MenuItem(this, "Set");
   private final MenuItem cancelCommand = new MenuItem(this, "Cancel");
   private ToggleItem vibrationBox;
   private ToggleItem soundBox;
   private ToggleItem backlightBox;
   private TextLabel themeItem;
   public Widget returnScreen;

   public SettingsScreen(ScreenManager manager) {
      super(manager);
      this.setTitle("Settings");
      this.positionItems();
   }

   /**
    * Stores each toggle as the string "true" or "false", the form positionItems reads back.
    */
   private void layoutItems() {
      Main.instance.settings.put("vibration", this.vibrationBox.checked + "");
      Main.instance.settings.put("sound", this.soundBox.checked + "");
      Main.instance.settings.put("backlight", this.backlightBox.checked + "");
   }

   /**
    * "Set" saves the toggles and "Cancel" discards them. Both return to returnScreen.
    */
   public final void onCommand(MenuItem command) {
      if (command.equals(this.cancelCommand)) {
         Main.ui.setCurrent(this.returnScreen);
      } else {
         if (command.equals(this.setCommand)) {
            this.layoutItems();
            Main.ui.setCurrent(this.returnScreen);
         }
      }
   }

   /**
    * Toggles start from the stored settings. Any stored value other than "true" shows as
    * unchecked.
    */
   private void positionItems() {
      this.listener = this;
      this.setLeftCommand(this.setCommand);
      this.setDefaultRenderer(this.cancelCommand);
      this.vibrationBox = new ToggleItem(this, "Vibration");
      this.vibrationBox.setChecked(Main.instance.settings.get("vibration").equals("true"));
      this.soundBox = new ToggleItem(this, "Sound");
      this.soundBox.setChecked(Main.instance.settings.get("sound").equals("true"));
      this.backlightBox = new ToggleItem(this, "Flash backlight");
      this.backlightBox.setChecked(Main.instance.settings.get("backlight").equals("true"));
      this.themeItem = new ThemeMenuItem(this, this, "Set theme...");
      // The list order differs from the order in which the toggles are created. Sound is listed
      // first.
      this.addItem(this.soundBox);
      this.addItem(this.vibrationBox);
      this.addItem(this.backlightBox);
      this.addItem(this.themeItem);
   }
}
