package unnamed;

import shm.mobile.shMessengerPlatinum.Main;

public final class ThemeMenuItem extends TextLabel {
   public ThemeMenuItem(SettingsScreen settings, Container parent, String label) {
      super(parent, label);
   }

   public final void activate() {
      // Checked before building FileBrowser, which relies on the FileConnection API.
      if (!Main.fileApiPresent) {
         ScreenManager.startTask("Feature not supported on this phone.", 3000);
      } else {
         Main.ui.setCurrent(new FileBrowser(Main.ui) {
            public final void onFileSelected(String path) {
               // Applies the theme from the selected file's URL.
               Theme.applyTheme(path);
            }
         });
      }

   }
}
