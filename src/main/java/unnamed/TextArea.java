package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextArea
  extends BaseScreen
{
  private int lineCount = 1;
  private Font plainFont = Font.getFont(0, 1, 8);
  private Font linkFont = Font.getFont(0, 4, 8);
  private int lineHeight = linkFont.getHeight();
  private Vector items = new Vector();
  private Vector links = new Vector();
  private int topIndex = 0;
  private TextToken selectedLink;
  private int linkIndex = -1;
  private int minHeight;
  private int minWidth;
  private Point layoutPos;
  private Object lock = new Object();

  public TextArea(BackgroundScreen owner)
  {
    super(owner);
    title = "label";
  }
     
  protected final void setBounds(int x, int y, int w, int h)
  {
    super.setBounds(x, y, w, h);
    layoutItems();
    layout();
  }
  
  protected final boolean layout()
  {
    synchronized (lock)
    {
      int oldWidth = contentWidth;
      int oldHeight = contentHeight;
      
      contentWidth = width;
      if (contentWidth <= 16) {
        return true;
      }
      contentHeight = (lineCount * lineHeight + 2 * spacing);
      if (minHeight > contentHeight) {
        contentHeight = minHeight;
      }
      if (minWidth > contentWidth) {
        contentWidth = minWidth;
      }
      if ((oldWidth != contentWidth) || (oldHeight != contentHeight)) {
        return true;
      }
      return false;
    }
  }
  
  private void layoutItems()
  {
    synchronized (lock)
    {
      lineCount = 1;
      Point pos = new Point(0, 0);
      for (int i = 0; i < items.size(); i++) {
        if ((items.elementAt(i) instanceof TextToken))
        {
          TextToken token = (TextToken)items.elementAt(i);
          token.start = ((lineCount - 1) * lineHeight);
          layoutText(token.buffer, pos, token.isLink ? linkFont : plainFont);
        }
        else if ((items.elementAt(i) instanceof Image))
        {
          layoutImage((Image)items.elementAt(i), pos);
        }
      }
      layoutPos = pos;
    }
  }
  
  // Wraps the text in place: '\0' marks a break at a space, '\u0001' a break inside a word.
  private void layoutText(StringBuffer buffer, Point pos, Font font)
  {
    int eolChar = 0;
    int breakChar = -1;
    int lineLength = 2 * padding + pos.horizontal;
    for (int i = 0; i < buffer.length(); i++)
    {
      char letter;
      if ((letter = buffer.charAt(i)) == 0)
      {
        letter = ' ';
        buffer.setCharAt(i, letter);
      }
      else
      {
        if (letter == 1)
        {
          buffer.deleteCharAt(i);
          letter = buffer.charAt(i);
        }
      }
      if (letter == ' ')
      {
        breakChar = i;
      }
      else if (letter == '\n')
      {
        breakChar = -1;
        pos.horizontal = 0;
        lineCount++;
        lineLength = 2 * padding;
        continue;
      }
      lineLength += font.charWidth(letter);
      if (lineLength <= contentWidth) {
        continue;
      }
      if (breakChar == -1)
      {
        if (pos.horizontal != 0)
        {
          i = 0;
          buffer.insert(i, '\u0001');
        }
        else
        {
          buffer.insert(i, '\u0001');
        }
      }
      else
      {
        buffer.setCharAt(breakChar, '\0');
        i = breakChar;
      }
      lineLength = 2 * padding;
      breakChar = -1;
      pos.horizontal = 0;
      lineCount++;
    }
    pos.horizontal = (lineLength - 2 * padding);
  }
  
  private void layoutImage(Image image, Point pos)
  {
    if (pos.horizontal + image.getWidth() + (padding << 1) > contentWidth)
    {
      lineCount += 1;
      pos.horizontal = 0;
    }
    pos.horizontal += image.getWidth() + 1;
  }
  
  protected final void paint(Graphics g)
  {
    if (!visible) {
      return;
    }
    g.setClip(posX, posY, width, height);
    synchronized (lock)
    {
      Point currPos = new Point(0, scrollOffsetY + spacing);
      for (int i = 0; (i < items.size()) && (currPos.vertical <= posY + height); i++)
      {
        Object current;
        if ((current = items.elementAt(i)) instanceof TextToken) {
          drawText((TextToken)current, currPos, g);
        } else if ((current instanceof Image)) {
          drawImage((Image)current, currPos, g);
        }
      }
    }
  }
  
  private void drawText(TextToken token, Point currPos, Graphics g)
  {
    Font font = token.isLink ? linkFont : plainFont;
    g.setFont(font);
    g.setColor(token.color);
    StringBuffer buffer = token.buffer;
    int slideLength = 0;
    int contents = 0;
    int initPos = posY + height;
    for (int i = 0; i < buffer.length(); i++) {
      if ((buffer.charAt(i) == '\n') || (buffer.charAt(i) == 0) || (buffer.charAt(i) == 1))
      {
        char[] section = new char[i - slideLength];
        buffer.getChars(slideLength, i, section, 0);
        if ((currPos.vertical + lineHeight > posY) && (currPos.vertical < initPos))
        {
          if ((token == selectedLink) && (active))
          {
            g.setColor(14216187);
            g.fillRect(scrollOffsetX + currPos.horizontal + padding, currPos.vertical, font.charsWidth(section, 0, section.length), lineHeight);
            g.setColor(token.color);
          }
          g.drawChars(section, 0, section.length, scrollOffsetX + currPos.horizontal + padding, currPos.vertical + lineHeight, 36);
        }
        currPos.vertical += lineHeight;
        currPos.horizontal = 0;
        slideLength = i + 1;
      }
    }
    if (slideLength < buffer.length())
    {
      char[] section = new char[buffer.length() - slideLength];
      buffer.getChars(slideLength, buffer.length(), section, 0);
      if ((currPos.vertical + lineHeight > posY) && (currPos.vertical < initPos)) {
        if ((token == selectedLink) && (active))
        {
          g.setColor(14216187);
          g.fillRect(scrollOffsetX + currPos.horizontal + padding, currPos.vertical, font.charsWidth(section, 0, section.length), lineHeight);
          g.setColor(token.color);
        }
        g.drawChars(section, 0, section.length, scrollOffsetX + currPos.horizontal + padding, currPos.vertical + lineHeight, 36);
      }
      currPos.horizontal += font.charsWidth(section, 0, section.length);
    }
  }
  
  private void drawImage(Image image, Point currPos, Graphics g)
  {
    int initPos = posY + height;
    if (currPos.horizontal + image.getWidth() + (padding << 1) > contentWidth)
    {
      currPos.vertical += lineHeight;
      currPos.horizontal = 0;
    }
    if ((currPos.vertical + lineHeight > posY) && (currPos.vertical < initPos)) {
      g.drawImage(image, scrollOffsetX + currPos.horizontal + padding, currPos.vertical + lineHeight / 2, 6);
    }
    currPos.horizontal += image.getWidth() + 1;
  }
  
  protected final boolean handleKey(int keyCode)
  {
    if ((keyListener != null) && (keyListener.handleKey(keyCode))) {
      return true;
    }
    switch (keyCode)
    {
    case -1: 
    case -38: 
      if (linkIndex <= 0) {
        return false;
      }
      TextToken item = (TextToken)links.elementAt(linkIndex - 1);
      if (scrollOffsetY + item.start > posY)
      {
        linkIndex -= 1;
        selectedLink = item;
        if (parentScreen != null) {
          parentScreen.requestRepaint();
        }
        return true;
      }
      return false;
    case -2: 
    case -39: 
      if (linkIndex >= links.size() - 1) {
        return false;
      }
      TextToken next = (TextToken)links.elementAt(linkIndex + 1);
      if (scrollOffsetY + next.start < posY + height)
      {
        linkIndex += 1;
        selectedLink = next;
        if (parentScreen != null) {
          parentScreen.requestRepaint();
        }
        return true;
      }
      return false;
    case -5: 
    case -42: 
      if (selectedLink != null)
      {
        StringBuffer buffer = new StringBuffer(selectedLink.buffer.toString());
        for (int i = 0; i < buffer.length(); i++) {
          if ((buffer.charAt(i) == 0) || (buffer.charAt(i) == 1)) {
            buffer.deleteCharAt(i);
          }
        }
        String url;
        if (!(url = buffer.toString()).startsWith("http://")) {
          url = "http://" + url;
        }
        display.openUrl(url);
      }
      return false;
    }
    return false;
  }
  
  protected final void handlePointerPressed(int x, int y) {}
  
  protected final void handlePointerReleased(int x, int y) {}
  
  public final void appendText(String text, int txtColour)
  {
    int hyperIndex;
    int curSpace;
    while (text.length() > 0)
    {
      hyperIndex = text.indexOf("www.");
      curSpace = text.indexOf("http://");
      if ((hyperIndex == -1) || ((curSpace != -1) && (curSpace < hyperIndex))) {
        hyperIndex = curSpace;
      }
      if (hyperIndex == -1) {
        break;
      }
      if (hyperIndex > 0)
      {
        appendRun(text.substring(0, hyperIndex), txtColour, false);
        text = text.substring(hyperIndex);
      }
      curSpace = text.indexOf(" ");
      if (curSpace == -1) {
        curSpace = text.length();
      }
      appendRun(text.substring(0, curSpace), 0, true);
      if (curSpace != text.length())
      {
        text = text.substring(curSpace); continue;
      }
      text = "";
    }
    if (text.length() > 0) {
      appendRun(text, txtColour, false);
    }
    if (parentScreen != null) {
      parentScreen.requestRepaint();
    }
  }
  
  private void appendRun(String text, int txtColour, boolean isLink)
  {
    synchronized (lock)
    {
      StringBuffer buffer = new StringBuffer(text);
      TextToken token = new TextToken(this);
      if (isLink)
      {
        txtColour = 255;
        selectedLink = token;
        linkIndex += 1;
      }
      token.buffer = buffer;
      token.start = ((lineCount - 1) * lineHeight);
      token.isLink = isLink;
      token.color = txtColour;
      items.addElement(token);
      if (isLink) {
        links.addElement(token);
      }
      if (visible)
      {
        layoutText(buffer, layoutPos, isLink ? linkFont : plainFont);
        if (layout()) {
          parentScreen.layout();
        }
      }
    }
  }
  
  public final void appendImage(Image image)
  {
    synchronized (lock)
    {
      items.addElement(image);
      if (visible)
      {
        layoutImage(image, layoutPos);
        if (layout()) {
          parentScreen.layout();
        }
      }
    }
    if (parentScreen != null) {
      parentScreen.requestRepaint();
    }
  }
  
  public final void setLineHeight(int height)
  {
    lineHeight = height;
    layoutItems();
    if ((visible) && (layout())) {
      parentScreen.layout();
    }
    if (parentScreen != null) {
      parentScreen.requestRepaint();
    }
  }
  
  public final int getLineHeight()
  {
    return lineHeight;
  }
  
  public final void setFont(Font font)
  {
    plainFont = font;
    linkFont = Font.getFont(font.getFace(), font.getStyle() | 0x4, font.getSize());
    lineHeight = linkFont.getHeight();
    layoutItems();
    if (visible)
    {
      layout();
      parentScreen.layout();
    }
    if (parentScreen != null) {
      parentScreen.requestRepaint();
    }
  }
  
  public final void setMinHeight(int width, int height)
  {
    if ((minWidth == 0) && (minHeight == height)) {
      return;
    }
    minWidth = 0;
    minHeight = height;
    layoutItems();
    if ((visible) && (layout())) {
      parentScreen.layout();
    }
    if (parentScreen != null) {
      parentScreen.requestRepaint();
    }
  }
  
  public final boolean isEmpty()
  {
    if (items.size() == 0) {
      return true;
    }
    return false;
  }
}
