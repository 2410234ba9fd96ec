package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A one-line input box under an optional label. While focused, keys are typed through
 * MultiTapInput; select or a tap opens the full editor.
 */
public class TextField extends BaseScreen
{
  /**
   * The font of the text.
   */
  protected Font    boldFont         = Font.getFont( Font.FACE_SYSTEM,
                                         Font.STYLE_BOLD,
                                         Font.SIZE_SMALL );

  /**
   * The font of the label.
   */
  protected Font    plainFont        = Font.getFont( Font.FACE_SYSTEM,
                                         Font.STYLE_PLAIN, Font.SIZE_SMALL );

  /**
   * The number of lines necessary to render the text.
   */
  private int       lineCount        = 1;

  /**
   * The character still being cycled by multi-tap at caretPos, or 0 when none is pending.
   */
  protected char    lastChar         = 0;

  protected boolean cursorVisible;

  protected int     caretPos         = 0;

  protected StringBuffer       text             = new StringBuffer();

  /**
   * The scroll offset.
   */
  protected int     scrollX;

  // Padding around the container view drawn area.
  protected int     padding          = 5;

  // The internal padding for the text relatively constant
  // independent of padding.
  protected int     innerPadding     = 4;

  protected String  label            = null;

  private int       flags            = 0;

  public TextField( BackgroundScreen parent )
  {
    super( parent );

    addCommand( new Command2( this, "Clear" ) );
    title = "textField";
  }

  public TextField( BackgroundScreen parent, String label )
  {
    super( parent );
    this.label = label;
    title = "textField";
    addCommand( new Command2( this, "Clear" ) );
  }

  protected void paint( Graphics g )
  {
    if( !visible ) return;
    // Clip to the allocated area.
    g.setClip( posX, posY, width, height );

    // This is the real start of the text widget, excluding inset.
    // It is used to keep from having to use offsets repeatedly.
    int textPosX = scrollOffsetX + 4 + padding;
    int textPosY = scrollOffsetY + 4 + innerPadding;
    // This is the width of the text area without inset so
    // it can be added to textPosX.
    int textWidth = contentWidth - ( 2 * ( 4 + padding ) );
    int textHeight = contentHeight - ( 2 * ( 4 + innerPadding ) );

    if( label != null )
    {
      g.setColor( 30, 30, 30 );
      g.setFont( plainFont );
      g.drawString( label, scrollOffsetX + 4, scrollOffsetY + 3,
                    Graphics.TOP | Graphics.LEFT );
      // Make room for the label.
      textPosY += plainFont.getHeight();
      textHeight -= plainFont.getHeight();
    }

    // Draw the box around the text area.
    MainScreen.drawStretchedFrame( g, Theme.fieldFrameImage, scrollOffsetX + 4, textPosY - innerPadding, contentWidth - 8, textHeight
                                   + ( 2 * innerPadding ) );

    // Draw the text.
    g.setFont( boldFont );
    g.setColor( 30, 30, 30 );

    // Measure the text up to the caret position.
    char[] beforeCaret = new char[caretPos];
    try
    {
      text.getChars( 0, caretPos, beforeCaret, 0 );
    }
    catch( Exception ex )
    {
    }
    int xPos = 0;

    // scrollX stays 0 or negative and keeps the caret in view. Example: take a text width of 100,
    // a caret 110 pixels in and a pending character 6 wide. The text then shifts 16 pixels left.
    xPos = textPosX + boldFont.charsWidth( beforeCaret, 0, beforeCaret.length ) + scrollX;
    // Scroll the text right.
    if( xPos + boldFont.charWidth( lastChar ) > textPosX + textWidth )
    {
      scrollX -= ( xPos - textPosX - textWidth ) + boldFont.charWidth( lastChar );
      xPos = textPosX + boldFont.charsWidth( beforeCaret, 0, beforeCaret.length ) + scrollX;
    }
    // Scroll the text left.
    else if( xPos < textPosX )
    {
      scrollX += ( textPosX - xPos );
      xPos = textPosX + boldFont.charsWidth( beforeCaret, 0, beforeCaret.length ) + scrollX;
    }

    if( cursorVisible ) // Draw the caret cursor.
    {
      g.setColor( 0, 0, 0 );
      g.drawLine( xPos, textPosY, xPos, textPosY + boldFont.getHeight() );
    }
    // Narrowed to the text area so scrolled text does not spill into the frame.
    g.setClip( textPosX, posY, textWidth, height );
    g.drawString( text.toString(), textPosX + scrollX,
                  textPosY + textHeight, Graphics.BOTTOM
                                         | Graphics.LEFT );
  }

  final boolean layout()
  {
    contentWidth = width;
    // A frame of 4 on each side, one font line per text line, and the inner padding twice. For
    // example, a 14-pixel font with padding 4 gives 30, plus the label's height.
    contentHeight = ( ( 4 + 4 ) + boldFont.getHeight() * lineCount ) + ( 2 * innerPadding );
    // Room for a text label.
    if( label != null )
      contentHeight += plainFont.getHeight();

    return false;
  }

  /**
   * Focus routes multi-tap keys to this field; losing it hides the caret and detaches the field.
   */
  final void setActive( boolean newFocus )
  {
    super.setActive( newFocus );
    if( newFocus )
    {
      MultiTapInput.setField( this );
    }
    else
    {
      cursorVisible = false;
      MultiTapInput.setField( null );
    }
  }

  public final void setCursorVisible( boolean visible )
  {
    cursorVisible = visible;
    requestRepaint();
  }

  /**
   * Insert the character into the text.
   * 
   * @param character
   *          The character inserted at the caret, or written over the
   *          character still being edited there.
   */
  public final void insertChar( char character )
  {
    // A first multi-tap press inserts at the caret. Later presses overwrite that character until
    // commitChar moves the caret past it. Because 0 marks nothing pending, inserting character 0
    // leaves nothing pending.
    if( lastChar == 0 ) // If no char inserted, insert a char.
    {
      text.insert( caretPos, character );
      lastChar = character;
    }
    else
    // If a char inserted, overwrite the current char.
    {
      text.setCharAt( caretPos, character );
      lastChar = character;
    }
  }

  /**
   * Ends the pending character and moves the caret after it; does nothing when none is pending.
   */
  public final void commitChar()
  {
    if( lastChar != 0 )
    {
      lastChar = 0;
      caretPos++;
    }
  }

  public final String getText()
  {
    return text.toString();
  }

  /**
   * The caret goes to the start and any pending character is dropped.
   */
  public final void setText( String text )
  {
    this.text = new StringBuffer( text );
    caretPos = 0;
    lastChar = 0;
    requestRepaint();
  }

  public final void insertText( String content )
  {
    text.insert( caretPos, content );
    caretPos += content.length();
    requestRepaint();
  }

  public final void setLabel( String newLabel )
  {
    label = newLabel.toString();
    layout();
    requestRepaint();
  }

  protected final boolean handleKey( int keyCode )
  {
    if( keyListener != null && keyListener.handleKey( keyCode ) )
      return true;
    // Handle pressing up and down and the textEntry mode.
    if( keyCode == -3 ) // Left
    {
      // Empty text leaves the key to the caller.
      if( text.length() == 0 )
        return false;
      MultiTapInput.resetLastKey();
      // A pending character is committed instead of moving, which already puts the caret after it.
      // Left from the start wraps to the end.
      if( lastChar == 0 ) // If no char inserted, move left.
      {
        caretPos--;
        if( caretPos < 0 )
          caretPos = text.length();
      }
      commitChar();
      setCursorVisible( true );
      return true;
    }
    else if( keyCode == -4 ) // Right
    {
      if( text.length() == 0 )
        return false;
      MultiTapInput.resetLastKey();
      // Right from the end wraps to the start.
      if( lastChar == 0 ) // If no char inserted, move right.
      {
        caretPos++;
        if( caretPos > text.length() )
          caretPos = 0;
      }
      commitChar();
      setCursorVisible( true );
      return true;
    }
    else if( keyCode == -8 // Delete
        || keyCode == -7
        || keyCode == 127
        || keyCode == 8 )
    {
      MultiTapInput.resetLastKey();
      // Committing first makes Delete remove a character still being cycled.
      commitChar();
      if( caretPos > 0 )
        text.deleteCharAt( --caretPos );
      setCursorVisible( true );
      return true;
    }
    else if( keyCode == -2 ) // scroll down
    {
      // Up and down end the pending character and are passed on to the caller.
      commitChar();
      return false;
    }
    else if( keyCode == -1 ) // scroll up
    {
      commitChar();
      return false;
    }
    else if( keyCode == -5
        || keyCode == 13 ) // select
    {
      openEditor();
      return true;
    }
    // Other keys go to multi-tap but are still reported as unhandled.
    MultiTapInput.handleKey( keyCode );
    return false;
  }

  void openEditor()
  {
    TextInputScreen.show( this,
                          ( label == null ) ? "" : label,
                          text.toString(), 0 );
  }

  protected final void handlePointerPressed( int x, int y )
  {
    openEditor();
  }

  protected final void handlePointerReleased( int x, int y )
  {
  }
}
