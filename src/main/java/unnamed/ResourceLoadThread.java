/*
 * Reads a local file on a background thread and passes its stream and length to Main.uploadFile
 * for the owning chat's contact. Streams are closed after the upload, or on a best-effort basis
 * after a failure.
 */
package unnamed;

import java.io.DataInputStream;

import shm.mobile.shMessengerPlatinum.Main;

final class ResourceLoadThread extends Thread
{
  private InnerCommandListener owner;
  private final String path;
  
  ResourceLoadThread(InnerCommandListener owner, String path)
  {
    this.owner = owner;
    this.path = path;
  }
  
  public final void run()
  {
    DataInputStream data = null;
    FileReader reader = null;
    try
    {
      reader = new FileReader(path);
      data = reader.openStream();
      int filelen = (int)reader.size();
      
      // The upload name is the text after the last '/'. For example, "/a/b/c.txt" gives "c.txt"; a
      // path with no slash is used whole.
      Main.uploadFile(ChatScreen.getSelf(owner.owner), owner.owner.contact, this.path.substring(this.path.lastIndexOf('/') + 1), data, filelen);
      
      data.close();
      reader.close();
      
      return;
    }
    catch (Exception e)
    {
      // Shows the exception text as a toast, passing a duration of 0.
      MainScreen.showToast(e.toString(), 0);
      e.printStackTrace();
      try
      {
        if (data != null)
          data.close();
        reader.close();
      }
      catch (Exception ex)
      {
      }
    }
  }
}
