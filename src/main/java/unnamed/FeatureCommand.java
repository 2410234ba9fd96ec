/*
 * A label that opens a file browser screen when activated. When the platform's file API flag is
 * off, it instead shows a three-second toast.
 */
package unnamed;

import shm.mobile.shMessengerPlatinum.Main;

final class FeatureCommand
  extends ActionLabel
{
  FeatureCommand(SettingsForm parent, BackgroundScreen owner, String title)
  {
    super(owner, title);
  }
  
  protected final void onAction()
  {
    if (!Main.fileApiAvailable)
    {
      MainScreen.showToast("Feature not supported on this phone.", 3000);
      return;
    }
    BaseScreen navigation = new OpenFileBrowser(this, display);
    display.setActiveScreen(navigation);
  }
}
