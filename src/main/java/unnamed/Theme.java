/*
 * Holds the current theme as static images and colours that other screens read directly. A theme
 * stream holds 26 length-prefixed images in a fixed order, followed by nine three-byte colours.
 * loadTheme reads them in that order, then cuts the sprite sheet into 16×16 frames. setTheme loads
 * the bundled default synchronously when given null; otherwise it starts a ThemeLoader thread and
 * returns before the theme is loaded.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Theme
{
  public static Image backgroundImage;
  public static Image iconImage;
  public static Image popupFrameImage;
  public static Image frameImage;
  public static Image barImage;
  public static Image buttonImage;
  public static Image uncheckedImage;
  public static Image checkImage;
  public static Image radioImage;
  public static Image scrollImage;
  public static Image collapsedImage;
  public static Image expandedImage;
  public static Image fileImage;
  public static Image folderImage;
  public static Image parentFolderImage;
  public static Image driveImage;
  public static Image questionImage;
  public static Image errorImage;
  public static Image infoImage;
  public static Image panelImage;
  private static Image spriteSheet;
  public static Image shadowImage;
  public static Image activeTabImage;
  public static Image inactiveTabImage;
  public static Image fieldFrameImage;
  public static Image scrollBarImage;
  public static Sprite sprite;
  /**
   * Replaced with a new Object on each setTheme call. Its class is used to look up the bundled
   * theme resource.
   */
  private static Object resourceSource;
  static int backgroundColor;
  static int borderColor;
  static int highlightColor;
  static int tabBarColor;
  static int tabTextColor;
  static int activeTabTextColor;
  static int tabLineColor;
  static int shadowColor;
  static int linkColor;
  /**
   * Null while the bundled default theme is in use.
   */
  private static String themeName = null;
  
  // Each image is stored as a 16-bit length followed by that many bytes; a length of 0 means no image.
  private static Image readImage(InputStream data)
    throws IOException
  {
    int totalSize;
    // Reads a big-endian 16-bit length. For example, bytes 0x01 and 0x2C give 300.
    int readSize = totalSize = (data.read() << 8) + data.read();
    byte[] buffer = new byte[totalSize];
    // A single read may return fewer bytes than requested, so the loop keeps filling from offset
    // totalSize - readSize. For example, with 300 bytes, a first read of 200 leaves 100 to read at
    // offset 200.
    for (; readSize > 0; readSize -= data.read(buffer, totalSize - readSize, readSize)) {}
    Image img = null;
    if (totalSize != 0) {
      img = Image.createImage(buffer, 0, buffer.length);
    }
    return img;
  }
  
  private static void loadTheme(InputStream data)
    throws IOException
  {
    // The order of these reads must match the stream layout exactly. If a read fails partway, the
    // fields already assigned keep the new images and the rest keep the previous theme's.
    backgroundImage = readImage(data);
    popupFrameImage = readImage(data);
    frameImage = readImage(data);
    iconImage = readImage(data);
    barImage = readImage(data);
    buttonImage = readImage(data);
    uncheckedImage = readImage(data);
    checkImage = readImage(data);
    scrollImage = readImage(data);
    radioImage = readImage(data);
    collapsedImage = readImage(data);
    expandedImage = readImage(data);
    driveImage = readImage(data);
    errorImage = readImage(data);
    fileImage = readImage(data);
    folderImage = readImage(data);
    parentFolderImage = readImage(data);
    infoImage = readImage(data);
    questionImage = readImage(data);
    panelImage = readImage(data);
    spriteSheet = readImage(data);
    activeTabImage = readImage(data);
    inactiveTabImage = readImage(data);
    fieldFrameImage = readImage(data);
    shadowImage = readImage(data);
    scrollBarImage = readImage(data);
    
    // Packs three bytes as red, green and blue. For example, 0x12, 0x34 and 0x56 give 0x123456.
    backgroundColor = (data.read() << 16) + (data.read() << 8) + data.read();
    borderColor = (data.read() << 16) + (data.read() << 8) + data.read();
    highlightColor = (data.read() << 16) + (data.read() << 8) + data.read();
    shadowColor = (data.read() << 16) + (data.read() << 8) + data.read();
    tabBarColor = (data.read() << 16) + (data.read() << 8) + data.read();
    tabTextColor = (data.read() << 16) + (data.read() << 8) + data.read();
    activeTabTextColor = (data.read() << 16) + (data.read() << 8) + data.read();
    tabLineColor = (data.read() << 16) + (data.read() << 8) + data.read();
    linkColor = (data.read() << 16) + (data.read() << 8) + data.read();
    
    // The sheet is split into 16×16 frames, so its width and height need to be multiples of 16.
    sprite = new Sprite(spriteSheet, 16, 16);
  }
  
  private static void loadDefaultTheme()
  {
    try
    {
      InputStream dataStream = resourceSource.getClass().getResourceAsStream("/shm/mobile/shGUI/themes/default.shtheme");
      try
      {
        loadTheme(dataStream);
      }
      finally
      {
        // Closes the stream even when parsing throws. The exception is then printed by the outer
        // catch.
        dataStream.close();
      }
      themeName = null;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public static void setTheme(String name)
  {
    // The "Changing theme..." alert is shown only while a repaint is pending.
    if (MainScreen.repaintPending) {
      MainScreen.showAlert("Changing theme...");
    }
    resourceSource = new Object();
    if (name != null)
    {
      ThemeLoader loader = new ThemeLoader(name);
      loader.start();
    }
    else
    {
      // The default theme loads on this thread. Afterwards the alert is dismissed if a main screen
      // exists, memory is collected, and a repaint is flagged.
      loadDefaultTheme();
      if (MainScreen.getInstance() != null) {
        MainScreen.dismissAlert();
      }
      System.gc();
      MainScreen.repaintPending = true;
    }
  }
  
  public static String getThemeName()
  {
    return themeName;
  }
  
  /**
   * Reads the same stream format from a file path, closing both the stream and the reader whatever
   * the outcome. It does not set themeName; callers use setThemeName for that.
   */
  static void loadThemeFile(String filePath)
    throws IOException
  {
    FileReader reader = new FileReader(filePath);
    DataInputStream dataStream = reader.openStream();
    try
    {
      loadTheme(dataStream);
    }
    finally
    {
      dataStream.close();
      reader.close();
    }
  }
  
  static void setThemeName(String name)
  {
    themeName = name;
  }
  
  /**
   * Reloads the bundled default theme, which also clears themeName.
   */
  static void reloadTheme()
  {
    loadDefaultTheme();
  }
}
