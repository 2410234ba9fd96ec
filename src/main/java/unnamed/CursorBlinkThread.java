package unnamed;

/**
 * Blinks the focused field's caret every 600 ms, for 9 toggles after each reset; the count is odd,
 * so the caret ends shown. It also ends a multi-tap character after 700 ms without a key.
 */
final class CursorBlinkThread
    extends
    Thread
{
  private boolean toggle;
  private int     remainingTicks;

  CursorBlinkThread()
  {
    remainingTicks = 9;
  }

  public final void reset()
  {
    remainingTicks = 9;
    if( MultiTapInput.currentField != null )
      MultiTapInput.currentField.setCursorVisible( false );
    toggle = false;
    synchronized( this )
    {
      this.notify();
    }
  }

  public final void run()
  {
    while( true )
    {
      // Check pausing conditions.
      if( !( MultiTapInput.currentField != null && remainingTicks != 0 ) )
      {
        synchronized( this )
        {
          try
          {
            while( !( MultiTapInput.currentField != null && remainingTicks != 0 ) )
              this.wait();
          }
          catch( Exception ex )
          {
          }
        }
      }
      else
      {
        try
        {
          // Wait between blinks.
          sleep( 600 );
        }
        catch( InterruptedException ex )
        {
          ex.printStackTrace();
        }
      }
      // Blink the cursor.
      if( MultiTapInput.currentField != null )
      {
        // If some time passes, stop accumulating input.
        if( ( System.currentTimeMillis() - MultiTapInput.lastKeyTime ) > 700L
            && MultiTapInput.typing )
        {
          // To keep it from messing up when a character is inserted.
          MultiTapInput.currentField.commitChar();
          // Capitalised mode falls back to lower case once a character is committed.
          if( MultiTapInput.multiTapMode == 1 )
          {
            MultiTapInput.multiTapMode = 0;
            MultiTapInput.upperCase = false;
          }
          MultiTapInput.typing = false;
        }
        // No blinking while a character is still being typed.
        if( remainingTicks > 0 && !MultiTapInput.typing )
        {
          // Toggle the cursor.
          MultiTapInput.currentField.setCursorVisible( toggle = !toggle );
          // Decrement the remaining number of blinks.
          remainingTicks--;
        }
      }
    }
  }
}
