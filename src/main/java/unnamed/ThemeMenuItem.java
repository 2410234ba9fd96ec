/*
 * Menu entry that, when activated, opens a file browser and applies the chosen path as the theme,
 * or shows a three-second notice when Main.fileApiAvailable is false.
 */
package unnamed;

import shm.mobile.shMessengerPlatinum.Main;

public final class ThemeMenuItem extends ActionLabel {
   public ThemeMenuItem(SettingsScreen settings, BackgroundScreen parent, String label) {
      super(parent, label);
   }

   protected final void onAction() {
      if (!Main.fileApiAvailable) {
         MainScreen.showToast("Feature not supported on this phone.", 3000);
      } else {
         BaseScreen.display.setActiveScreen(new FileBrowser(BaseScreen.display) {
            public final void onFileSelected(String path) {
               Theme.setTheme(path);
            }
         });
      }

   }
}
