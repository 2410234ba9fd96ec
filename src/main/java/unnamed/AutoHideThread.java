/*
 * Hides a pending main-screen message after a delay, on its own thread. While no message is
 * pending it waits on its own monitor. Otherwise it polls every 200 ms until the delay passes or
 * requestSkip sets the flag. A skip only clears the flag; a full wait clears the message and
 * repaints.
 */
package unnamed;

final class AutoHideThread
    extends
    Thread
{
  int             delayMillis;
  private boolean skipRequested;
  private MainScreen ctx;

  AutoHideThread( MainScreen ctx )
  {
    this.ctx = ctx;
    delayMillis = 2000;
  }

  public final synchronized void requestSkip()
  {
    skipRequested = true;
  }

  public final void run()
  {
    while( true )
      try
      {
        if( !MainScreen.isMessagePending( ctx ) )
        {
          try
          {
            synchronized( this )
            {
              wait();
            }
          }
          catch( Exception ex )
          {
          }
        }
        // The delay is read once per cycle, so a change applies to the next message; the default
        // 2000 ms takes about ten 200 ms polls.
        int delay = delayMillis;
        long time = System.currentTimeMillis();
        while( System.currentTimeMillis() - time < delay )
        {
          try
          {
            Thread.sleep( 200 );
          }
          catch( Exception ex )
          {
          }
          if( skipRequested ) break;
        }
        // Close the message box.
        if( skipRequested )
          skipRequested = false;
        else
        {
          MainScreen.clearMessagePending( ctx, false );
          ctx.requestRepaint();
        }
      }
      catch( Exception ex )
      {
      }
  }
}
