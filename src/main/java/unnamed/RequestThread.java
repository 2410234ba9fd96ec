/*
 * A thread that hands one stored command to the owner's listener, so the handler runs off the
 * caller's thread.
 */
package unnamed;

final class RequestThread
  extends Thread
{
  private ActionSource owner;
  private final Command2 request;
  
  RequestThread(ActionSource owner, Command2 command)
  {
    this.owner = owner;
    request = command;
  }
  
  public final void run()
  {
    owner.listener.onCommand(request);
  }
}
