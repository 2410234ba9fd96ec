/*
 * Repeatedly sleeps for intervalMillis and calls target.tick, either repeatCount times or, when
 * repeatCount is zero or less, until stopTimer sets stopped.
 */
package unnamed;

public final class TimerThread extends Thread
{

  public boolean stopped = false;
  public int     intervalMillis;
  public int     repeatCount;
  public Toast   target;

  public final void stopTimer()
  {
    stopped = true;
  }

  /**
   * Only stores the settings that run reads; as an overload it does not call Thread.start, so the
   * thread must still be started afterwards.
   */
  public final void start(Toast target, int interval, int repeat)
  {
    this.target = target;
    this.intervalMillis = interval;
    this.repeatCount = repeat;
  }

  public final void run()
  {
    if (repeatCount > 0)
    {
      for (int i = 0; i < repeatCount; i++)
      {
        try
        {
          Thread.sleep(intervalMillis);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

        // stopped is checked after each sleep, so a stop ends the loop at the next wake without a
        // further tick.
        if (stopped)
        {
          if (target != null)
          {
            return;
          }
          return;
        }

        if (target != null)
        {
          target.tick();
        }
      }
    }
    else // Infinite timer loop
    {
      while (true)
      {
        try
        {
          Thread.sleep(intervalMillis);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

        if (stopped)
        {
          if (target != null)
          {
            return;
          }
          break;
        }

        if (target != null)
        {
          target.tick();
        }
      }
    }
  }
}
