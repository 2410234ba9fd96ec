/*
 * Turns keypad presses into text for the focused TextField by multi-tap. Pressing the same digit
 * again within 700 ms steps through that key's table, and insertChar rewrites the still-pending
 * character at the caret until commitChar moves past it. The '#' key (or 19) cycles four entry
 * modes, and '*' opens a character picker overlay. All state is static and shared with
 * CursorBlinkThread, which commits a pending character after 700 ms without presses and returns
 * capitalize mode to lower case.
 */
package unnamed;

public final class MultiTapInput
    extends
    Thread
{
  
  /**
   * The characters that can be input by pressing the number 2 key.
   */
  private static final char[] KEY2CHARS = new char[]
                                {
                                    'a', 'b', 'c', '2'
                                };


  /**
   * The characters that can be input by pressing the number 3 key.
   */
  private static final char[] KEY3CHARS = new char[]
                                {
                                    'd', 'e', 'f', '3'
                                };

  /**
   * The characters that can be input by pressing the number 4 key.
   */
  private static final char[] KEY4CHARS = new char[]
                                {
                                    'g', 'h', 'i', '4'
                                };

  /**
   * The characters that can be input by pressing the number 5 key.
   */
  private static final char[] KEY5CHARS = new char[]
                                {
                                    'j', 'k', 'l', '5'
                                };

  /**
   * The characters that can be input by pressing the number 6 key.
   */
  private static final char[] KEY6CHARS = new char[]
                                {
                                    'm', 'n', 'o', '6'
                                };

  /**
   * The characters that can be input by pressing the number 7 key.
   */
  private static final char[] KEY7CHARS = new char[]
                                {
                                    'p', 'q', 'r', 's', '7'
                                };

  /**
   * The characters that can be input by pressing the number 8 key.
   */
  private static final char[] KEY8CHARS = new char[]
                                {
                                    't', 'u', 'v', '8'
                                };

  /**
  * The characters that can be input by pressing the number 9 key.
  */
  private static final char[] KEY9CHARS = new char[]
                                {
                                    'w', 'x', 'y', 'z', '9'
                                };

  /**
    * The characters that can be input by pressing the number 0 key.
   */
  private static final char[] KEY0CHARS = new char[]
                                {
                                        ' ', '0'
                                };

  /**
   * The characters that can be input by pressing the number 1 key.
   */
  private static final char[] KEY1CHARS = new char[]
                                {
                                    '.', ',', '?', '!', '1', '@',
                                    '-', '=', ':', ')', '(', '_'
                                };

  /**
   * The text field receiving the input.
   */
  protected static TextField currentField      = null;

  /**
   * The previous key pressed; only a repeat of this same key within 700 ms advances pressCount.
   */
  private static int         lastKey;

  /**
   * Time of the last press in milliseconds. The blink thread also checks it against 700 ms to
   * commit the pending character.
   */
  protected static long      lastKeyTime;

  /**
   * Index into the pressed key's table, wrapped to 0 at the table length. Example: '2' pressed
   * quickly gives 0 'a', 1 'b', 2 'c', 3 '2', then 4 wraps to 0 'a'.
   */
  private static byte        pressCount;

  /**
   * Created in init; handleKey, setField and resetLastKey all call reset on it, so init must run
   * before any of them.
   */
  private static CursorBlinkThread cursorBlinker;

  /**
   * The picker opened with the '*' key.
   */
  private static CharPicker  charPicker;

  /**
   * Letters are passed through Character.toUpperCase when set; the '0' and '1' tables are used as
   * they stand.
   */
  protected static boolean   upperCase    = false;

  /**
   * True while a multi-tap character is pending; the blink thread does not blink while it is set
   * and clears it after committing.
   */
  protected static boolean   typing       = false;

  /**
   * 0 is lower case, 1 capitalizes one character (the blink thread drops it back to 0 after a
   * commit), 2 is all upper case and 3 is digits.
   */
  protected static int       multiTapMode = 0;

  /**
   * Starts the blink thread, whose loop never returns.
   */
  public static void init()
  {
    charPicker = new CharPicker();
    cursorBlinker = new CursorBlinkThread();
    cursorBlinker.start();
  }

  public static void handleKey( int key )
  {
    // Format button.
    if( key == '*' )
    {
      // Commits any pending character before the picker opens; this branch dereferences
      // currentField, so a field must be set.
      currentField.commitChar();
      charPicker.setListener(currentField);
      BaseScreen.display.setOverlay(charPicker);
      return;
    }
    // Capitalization button.
    else if( key == '#' || key == 19 )
    {
      currentField.commitChar();
      typing = false;
      // Cycles 0, 1, 2, 3, 0; example: from mode 3 the increment gives 4, which wraps to 0 and
      // shows "abc" for 1000 ms.
      multiTapMode++;
      if( multiTapMode > 3 )
        multiTapMode = 0;
      switch( multiTapMode )
      {
        case 0: // Normal
          upperCase = false;
          multiTapMode = 0;
          MainScreen.showMessage( "abc", 1000 );
          break;

        case 1: // Capitalized
          upperCase = true;
          multiTapMode = 1;
          MainScreen.showMessage( "Abc", 1000 );
          break;

        case 2: // Upper case
          upperCase = true;
          multiTapMode = 2;
          MainScreen.showMessage( "ABC", 1000 );
          break;

        case 3: // Numeric
          upperCase = false;
          multiTapMode = 3;
          MainScreen.showMessage( "123", 1000 );
          break;
      }
      return;
    }
    else if( multiTapMode == 3 )
    {
      // In numeric mode a digit is inserted and committed at once, so no accumulation happens;
      // non-digit keys continue to the multi-tap path below.
      if( key >= '0' && key <= '9' ) // Numbers
      {
        currentField.insertChar( (char)key );
        currentField.commitChar();
        cursorBlinker.reset();
        return;
      }
      // Handle others in normal case fallout.
    }

    // Reset accumulation if some time passes.
    long time = System.currentTimeMillis();
    // If the key differs or more than 700 ms have passed, the pending character is committed, so
    // the new one lands after it, and counting restarts at 0.
    if( ( time - lastKeyTime ) < 700L && lastKey == key )
      pressCount++;
    else
    {
      if( currentField != null )
        currentField.commitChar();
      pressCount = 0;
    }
    lastKeyTime = System.currentTimeMillis();
    // Hides the cursor, restores the blinker's nine ticks and wakes its thread.
    cursorBlinker.reset();
    // With no field the press is still timed, but nothing is inserted and lastKey is not updated.
    if( currentField == null ) return;
    typing = true;

    switch( key )
    {
      case '0':
      {
        // Each case wraps pressCount to its table's start before indexing, so holding a key cycles
        // through its characters and its digit.
        if( pressCount >= KEY0CHARS.length ) pressCount = 0;
        currentField.insertChar( KEY0CHARS[pressCount] );
        break;
      }

      case '1':
      {
        if( pressCount >= KEY1CHARS.length ) pressCount = 0;
        currentField.insertChar( KEY1CHARS[pressCount] );
        break;
      }

      case '2':
      {
        if( pressCount >= KEY2CHARS.length ) pressCount = 0;
        // insertChar overwrites the character still pending at the caret, so repeated presses
        // replace it rather than append.
        currentField.insertChar( ( upperCase ) ? Character.toUpperCase( KEY2CHARS[pressCount] )
                                               : KEY2CHARS[pressCount] );
        break;
      }

      case '3':
      {
        if( pressCount >= KEY3CHARS.length ) pressCount = 0;
        currentField.insertChar( ( upperCase ) ? Character.toUpperCase( KEY3CHARS[pressCount] )
                                               : KEY3CHARS[pressCount] );
        break;
      }

      case '4':
      {
        if( pressCount >= KEY4CHARS.length ) pressCount = 0;
        currentField.insertChar( ( upperCase ) ? Character.toUpperCase( KEY4CHARS[pressCount] )
                                               : KEY4CHARS[pressCount] );
        break;
      }

      case '5':
      {
        if( pressCount >= KEY5CHARS.length ) pressCount = 0;
        currentField.insertChar( ( upperCase ) ? Character.toUpperCase( KEY5CHARS[pressCount] )
                                               : KEY5CHARS[pressCount] );
        break;
      }

      case '6':
      {
        if( pressCount >= KEY6CHARS.length ) pressCount = 0;
        currentField.insertChar( ( upperCase ) ? Character.toUpperCase( KEY6CHARS[pressCount] )
                                               : KEY6CHARS[pressCount] );
        break;
      }

      case '7':
      {
        if( pressCount >= KEY7CHARS.length ) pressCount = 0;
        currentField.insertChar( ( upperCase ) ? Character.toUpperCase( KEY7CHARS[pressCount] )
                                               : KEY7CHARS[pressCount] );
        break;
      }

      case '8':
      {
        if( pressCount >= KEY8CHARS.length ) pressCount = 0;
        currentField.insertChar( ( upperCase ) ? Character.toUpperCase( KEY8CHARS[pressCount] )
                                               : KEY8CHARS[pressCount] );
        break;
      }

      case '9':
      {
        if( pressCount >= KEY9CHARS.length ) pressCount = 0;
        currentField.insertChar( ( upperCase ) ? Character.toUpperCase( KEY9CHARS[pressCount] )
                                               : KEY9CHARS[pressCount] );
        break;
      }

      default:
      {
        // Other keys insert nothing but still become lastKey, so the next digit press counts as a
        // new key rather than a repeat.
        break;
      }
    }
    lastKey = key;
  }

  /**
   * A field calls this with itself on gaining focus and with null on losing it. Mode and case
   * return to lower case and typing is cleared.
   */
  protected static void setField( TextField aField )
  {
    currentField = aField;
    multiTapMode = 0;
    typing = false;
    upperCase = false;
    cursorBlinker.reset();
  }

  static void resetLastKey()
  {
    // Zeroing the time makes the next press fail the 700 ms repeat test, so it starts a new
    // character even on the same key.
    lastKeyTime = 0;
    cursorBlinker.reset();
  }
}
