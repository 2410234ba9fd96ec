/*
 * Opens the browser's selected entry as a read-only file connection off the caller's thread, then
 * refreshes the listing and moves one level deeper; any failure prints a trace and shows an error
 * for 3000 ms.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Asynchronously opens a file requested by the user
 * through the file browser.
 * 
 * @see FileBrowser
 */
final class FileOpener
    extends
    Thread
{
  private FileBrowser owner;
  private final int selectedItem;

  FileOpener( FileBrowser browser, int selectedItem )
  {
    owner = browser;
    this.selectedItem = selectedItem;
  }

  public final void run()
  {
    try
    {
      FileBrowser.setFileConnection( owner, (FileConnection)Connector.open( "file:///" + owner.getItemText( selectedItem ), Connector.READ ) );
      FileBrowser.refreshDirectory( owner );
      // Depth rises only after the open and refresh succeed, because an exception skips this step.
      FileBrowser.setDepth( owner, FileBrowser.getDepth( owner ) + 1 );
    }
    catch( Exception ex )
    {
      ex.printStackTrace();
      new ErrorSound().showMessage( "Access denied.", 3000 );
    }
  }
}
