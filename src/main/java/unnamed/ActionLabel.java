/*
 * A tappable one-line text label: it sizes itself to its font, draws the text in black, and calls
 * onAction when selected by key or pointer. Subclasses override onAction to supply the behaviour.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ActionLabel
  extends BaseScreen
{
  private Font labelFont = Font.getFont(0, 1, 8);
  private String labelText = "";
  
  public ActionLabel(BackgroundScreen owner, String title)
  {
    super(owner);
    labelText = title.toString();
  }
      
  final boolean layout()
  {
    contentWidth = width;
    // Uses the font height plus 4 when the font is taller than 16, otherwise a fixed 20. For
    // example, a 14-pixel font gives 20 and an 18-pixel font gives 22.
    contentHeight = ((labelFont.getHeight() > 16) ? labelFont.getHeight() + 4 : 20);
    return false;
  }
  
  protected final void paint(Graphics canvas)
  {
    if (!visible) {
      return;
    }
    canvas.setColor(0);
    canvas.setFont(labelFont);
    canvas.drawString(labelText, scrollOffsetX + 4, scrollOffsetY + contentHeight - 2, 36);
  }
  
  protected void onAction() {}
  
  protected final boolean handleKey(int keyCode)
  {
    // An attached key listener gets the first chance at every key. Only the two codes below
    // trigger the action.
    if ((keyListener != null) && (keyListener.handleKey(keyCode))) {
      return true;
    }
    if ((keyCode == -5) || (keyCode == -42))
    {
      onAction();
      return true;
    }
    return false;
  }
  
  protected final void handlePointerPressed(int x, int y)
  {
    onAction();
  }
}
