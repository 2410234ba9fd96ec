/*
 * Single-line text field that edits a StringBuffer at cursorPos, with a composing character and
 * horizontal scrolling. onFocus registers the item as KeypadInput's target, which lets characters
 * arrive through insertChar and commitComposing and lets setCursorVisible drive the caret.
 * keyPressed handles cursor moves, deletion and the action key itself, and passes other codes to
 * KeypadInput.onKey. paint derives the caret position and scroll offset from the text before the
 * cursor.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Represents a text-entry field for use inside <code>Form</code>s.
 */
public class FormItem extends Panel
{
  
  public Font font      = Font.getFont(
          Font.FACE_SYSTEM, 
          Font.STYLE_BOLD, 
          Font.SIZE_SMALL);
  public Font smallFont = Font.getFont(
          Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  
  public int lineCount = 1;
  
  public char         composingChar = 0;
  public boolean      cursorVisible;
  public int          cursorPos     = 0;
  public StringBuffer textBuffer    = new StringBuffer();
  
  public int scrollX;
  
  public int  horizontalPadding = 5;
  public int  verticalPadding   = 4;
  
  public String label           = null;
  
  public int caretRow = 0;
  
  
  /**
   * Creates a new empty <code>FormItem</code>.
   * 
   * Adds a single MenuItem with the label <code>Clear</code>.
   */
  public FormItem(Form parent)
  {
    super(parent);
    addCommand(new Command2(this, "Clear"));
  }
  
  /**
   * Creates a new <code>FormItem</code> with the specified label
   * 
   * Adds a single MenuItem with the label <code>Clear</code>.
   */
  public FormItem(Form parent, String label)
  {
    super(parent);
    this.label = label;
    addCommand(new Command2(this, "Clear"));
  }
  
  /**
   * Paints the FormItem.
   */
  public void paint(Graphics g)
  {
    if (!laidOut)
    {
      return;
    }
    g.setClip(x, y, areaWidth, areaHeight);
       
    if (active)
    {  
      try
      {
        ScreenManager.drawFrame(g, posX, posY, width, height);
      }
      catch (Exception e)
      {
      }
    }

    // The text area is inset by a 4-pixel frame plus padding on each side; these locals shadow the
    // x and y fields.
    int x = this.posX + 4 + horizontalPadding;
    int y = this.posY + 4 + verticalPadding;
    int w = width - 2 * (4 + horizontalPadding);
    int h = height - 2 * (4 + verticalPadding);
        
    if (label != null)
    {
      g.setColor(30, 30, 30);
      g.setFont(smallFont);
      g.drawString(label, posX + 4, 
                          posY + 3, 
                          Graphics.TOP | Graphics.LEFT);
      y += smallFont.getHeight();
      h -= smallFont.getHeight();
    }
    
    ScreenManager.drawFrame(g, Theme.fieldFrameImage, posX + 4, y - verticalPadding, 
                        width - 8, 
                        h + 2 * verticalPadding);

    g.setFont(font);
    g.setColor(30, 30, 30);
    
    char[] chars = new char[cursorPos];
    textBuffer.getChars(0, cursorPos, chars, 0);
    int caretX = x + font.charsWidth(chars, 0, 
            chars.length) + scrollX;

    // Scrolls so the caret plus the composing char's width fits: x=10, w=100, prefix width 115,
    // composing width 5 and scrollX 0 give caretX 125, so the overshoot of 20 sets scrollX to -20
    // and caretX to 105.
    if (caretX + font.charWidth(composingChar) > x + w)
    {
      scrollX -= (caretX - x - w 
              + font.charWidth(composingChar));
      caretX = x + font.charsWidth(chars, 0, chars.length) 
              + scrollX;
    }
    else if (caretX < x)
    {
      // A caret left of the area, as after moving back, scrolls right just enough to sit on the
      // left edge.
      scrollX += (x - caretX);
      caretX = x + font.charsWidth(chars, 0, chars.length) 
              + scrollX;
    }
    
    // Draw the cursor position
    if (cursorVisible)
    {
      g.setColor(0x000000);
      g.drawLine(caretX, y, caretX, y + font.getHeight());    
    }
    
    // Draw the text
    g.setClip(x, this.y, w, areaHeight);
    g.drawString(textBuffer.toString(),
                 x + scrollX, 
                 y + h, Graphics.BOTTOM | Graphics.LEFT);
  }
  
  /**
   * Width takes the whole area; height is one font height per line, plus 8 for the frame, plus
   * vertical padding on both sides, plus the label line. Font 12, one line and padding 4 give 28.
   * It returns false in every case.
   */
  public final boolean isReady()
  {
    width  = areaWidth;
    height = font.getHeight() * lineCount + 
             8 + 2 * verticalPadding;
    if (label != null)
    {
      height += smallFont.getHeight();
    }
    return false;
  }
  
  public final void onFocus()
  {
    super.onFocus();
    KeypadInput.setTarget(this);
  }
  
  public final void onBlur()
  {
    cursorVisible = false;
    KeypadInput.setTarget(null);
  }
  
  public final void setCursorVisible(boolean cursorVisible)
  {
    this.cursorVisible = cursorVisible;
    refresh();
  }
  
  public final void insertChar(char c)
  {
    // A zero composingChar means nothing is being composed, so the char is inserted; otherwise the
    // new char replaces the one still at cursorPos, which commitComposing later steps past.
    if (composingChar == 0)
    {
      textBuffer.insert(cursorPos, c);
    }
    else
    {
      textBuffer.setCharAt(cursorPos, c);
    }
    composingChar = c;
  }
  
  /** 
   * Commits the character being composed and moves the cursor past it.
   */
  public final void commitComposing()
  {
    if (composingChar != 0)
    {
      composingChar = 0;
      cursorPos++;
    }
  }
  
  public final void setText(String text)
  {
    replaceText(text);
  }
  
  public final String getText()
  {
    return textBuffer.toString();
  }
  
  public final void replaceText(String text)
  {
    // The cursor returns to the start and any composing state is dropped along with the old
    // buffer.
    textBuffer = new StringBuffer(text);
    cursorPos = 0;
    composingChar = 0;
    refresh();
  }
  
  public final void insertText(String text)
  {
    textBuffer.insert(cursorPos, text);
    cursorPos += text.length();
    refresh();
  }
    
  public final boolean keyPressed(int code)
  {
    // Intercept menu commands
    if (owner != null && 
        owner.handleKey(code))
    {
      return true;
    }
    
    // With empty text the key is not consumed; otherwise the composing char is committed first so
    // cursorPos counts it.
    if (code == -4)
    {
      if (textBuffer.length() == 0)
      {
        return false;
      }
      
      KeypadInput.resetTiming();
      commitComposing();
      if (cursorPos < textBuffer.length())
      {
        cursorPos++;
      }
      setCursorVisible(true);
      return true;
    }
    
    if (code == -3)
    {
      if (textBuffer.length() == 0)
      {
        return false;
      }
      
      KeypadInput.resetTiming();
      commitComposing();
      if (cursorPos > 0)
      {
        cursorPos--;
      }
      setCursorVisible(true);        
      return true;
    }
    
    // Commit then delete removes a char still being composed: the commit moves the cursor past it
    // and deleteCharAt steps back onto it.
    if (code == -8 ||
        code == -7 ||
        code == 127)
    {
      KeypadInput.resetTiming();
      commitComposing();
      
      if (cursorPos > 0)
      {
        textBuffer.deleteCharAt(--cursorPos);
      }
      setCursorVisible(true);
      return true;
    }
    
    // Commits and returns false so the surrounding list still gets these codes.
    if (code == -1 || code == -2)
    {
      commitComposing();
      return false;
    }
    
    // Trigger the default action
    if (code == -5 || code == 13)
    {
      fireAction();
      return true;
    }

    // Remaining codes go to KeypadInput.onKey and are reported as not consumed.
    KeypadInput.onKey(code);
    return false;
  }
  
  public final boolean keyReleased(int code)
  {
    // Intercept menu commands
    if (owner != null && 
        owner.updateScrollBar())
    {
      return true;
    }
    
    return false;
  }
  
  /**
   * Invoked when the FormItem receives an action. The default
   * implementation shows a <code>TextBox</code> with the item's contents.
   * 
   * Override to handle specific actions.
   */
  public void fireAction()
  {
    // Opens the text entry screen with MultiTapInput.currentField rather than this item, an empty
    // title when there is no label, the current text and caretRow.
    TextInputScreen.show(MultiTapInput.currentField, 
                    label == null ? 
                    "" : label, 
                    getText(),
                    caretRow);
  }
  
  /**
   * Invoked when the screen is tapped.
   */
  public final void pointerPressed(int x, int y)
  {
    fireAction();
  }  
   
  public final void pointerReleased(int x, int y)
  {
  }
  
}
