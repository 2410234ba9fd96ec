/*
 * Sends the text PING through the given connection every 120 seconds until stopPing sets the stop
 * flag and interrupts the sleep, so the loop exits without sending again.
 */
package unnamed;

final class KeepAliveThread extends Thread 
{
	private SocketChatConnection link;
	private boolean stopped;
	
	KeepAliveThread(SocketChatConnection connection)
	{
		link = connection;
		stopped = false;
	}
	
	public final void stopPing()
	{
		stopped = true;
		try
		{
			this.interrupt();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	public final void run()
	{
		while (!stopped)
		{
			try
			{
				Thread.sleep(120000);
			} 
			catch (Exception e)
			{}

			if (!stopped)
			{
				link.sendText("PING");				

				System.currentTimeMillis();			
			}	
			else return;
		}			
	}	
}
