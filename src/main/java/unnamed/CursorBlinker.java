/*
 * Blinks the cursor of KeypadInput.target on a background thread, and commits a multi-tap
 * character once typing pauses. The run loop sleeps 400 ms per step and toggles the cursor while
 * ticksLeft lasts. With no target or no ticks left it waits on this object until reset restores
 * the count and calls notifyAll.
 */
package unnamed;

/**
 * Controls the cursor blinking thread.
 */
public final class CursorBlinker extends Thread
{
  
    private boolean cursorVisible;
    private int ticksLeft = 9;
    
    private void pauseUntilNotified()
    {
      synchronized (this)
      {
        try
        {
          // Rechecked in a loop, so a wake-up that still finds no target or no ticks goes back to
          // waiting.
          while (KeypadInput.target == null || ticksLeft == 0)
          {
            wait();
          }
        }
        catch (Exception e)
        {
        }
      }
    }
    
    /**
     * Recommences the blinking cycle from its initial state.
     */
    public final void reset()
    {
      ticksLeft = 9;
      if (KeypadInput.target != null)
      {
        KeypadInput.target.setCursorVisible(false);
      }
      cursorVisible = false;
      
      synchronized (this)
      {
        notifyAll();
      }
    }
    
    public final void run()
    {
      while (true)
      {
        if (KeypadInput.target == null || 
                ticksLeft == 0)
        {
          pauseUntilNotified();
        }
        else
        {
          try
          {
            Thread.sleep(400);
          }
          catch (Exception e)
          {
          }
        }

        if (KeypadInput.target == null)
        {
          continue;
        }
        
        if (System.currentTimeMillis() - KeypadInput.lastPressTime 
                > 500 && KeypadInput.typed)
        {
          KeypadInput.target.commitComposing();
          if (KeypadInput.mode == 1)
          {  
            KeypadInput.mode = 0;
            KeypadInput.uppercase = false;
          }
          KeypadInput.typed = false;
        }
        
        if (ticksLeft > 0 && !KeypadInput.typed)
        {
          // Starting hidden, nine toggles end with the cursor shown; a pending typed character
          // holds blinking until it is committed.
          KeypadInput.target.setCursorVisible(cursorVisible = !cursorVisible);
          ticksLeft--;
        }
      }
    }
}
