/*
 * A message box pushed onto the display stack. It draws a frame, the info icon, the wrapped
 * message text and an "OK" soft key, and plays a notification sound. showMessage can block its
 * caller for a given time and then pop the dialog. A key or pointer press closes it earlier.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class InfoDialog
  extends BackgroundScreen
{
  private TextArea messageText;
  private boolean shown;
  private Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * Static, so the player is created on the first dialog and reused by every later one.
   */
  private static Player soundPlayer;
  Image infoIcon = Theme.infoImage;
  String soundPath = "/shm/mobile/shGUI/res/snd/sndInfo.wav";
  
  public InfoDialog()
  {
    super(display);
  }
  
  final boolean layout()
  {
    // The height is the text height plus 16, with a minimum of 48. For example, 20 pixels of text
    // give 48 and 40 pixels give 56.
    contentHeight = ((messageText.contentHeight > 32) ? messageText.contentHeight + 16 : 48);
    return true;
  }
  
  protected final void paint(Graphics canvas)
  {
    if (!shown) {
      return;
    }
    canvas.setClip(display.scrollOffsetX, display.scrollOffsetY, display.contentWidth, display.contentHeight);
    MainScreen.drawStretchedFrame(canvas, Theme.frameImage, display.scrollOffsetX, scrollOffsetY, display.contentWidth, contentHeight);
    canvas.drawImage(infoIcon, 8, scrollOffsetY + 8, Graphics.TOP | Graphics.LEFT);
    messageText.paint(canvas);
    display.paintSoftKeyLabels(canvas, "", "OK");
  }
  
  public final void showMessage(String message, int duration)
  {
    // Keeps paint from drawing while the text area is still being built.
    shown = false;
    messageText = new TextArea(this);
    display.pushScreen(this);
    messageText.setFont(textFont);
    messageText.setBounds(posX + 40, scrollOffsetY + 8, width - 44, height - scrollOffsetY);
    messageText.appendText(message, 0);
    layout();
    // Anchors the dialog to the bottom of its area once its height is known. The text was placed
    // before layout, so it is moved again on the next line.
    scrollOffsetY = (posY + height - contentHeight);
    messageText.setPosition(posX + 40, scrollOffsetY + 8);
    shown = true;
    try
    {
      if (soundPlayer == null) {
        soundPlayer = Manager.createPlayer(new Object().getClass().getResourceAsStream(soundPath), "audio/x-wav");
      }
      soundPlayer.start();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    requestRepaint();
    // Sleeps on the calling thread. A duration of 0 leaves the dialog open until the user
    // dismisses it.
    if (duration != 0) {
      try
      {
        Thread.sleep(duration);
      }
      catch (Exception e) {}
    }
    if ((active) && (duration != 0)) {
      display.popScreen(this);
    }
  }
  
  protected final boolean handleKey(int keyCode)
  {
    switch (keyCode)
    {
    case -7: 
      display.popScreen(this);
      break;
    }
    // Returns true for every key, so no key reaches the screens beneath while the dialog is open.
    return true;
  }
  
  protected final void handlePointerPressed(int x, int y)
  {
    display.popScreen(this);
  }
  
  protected final void handlePointerReleased(int x, int y) {}
}
