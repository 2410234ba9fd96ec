package shm.mobile.shMessengerPlatinum;

import unnamed.AppController;

/**
 * Runs asynchronously to handle add requests
 */
final class AddRequestThread extends Thread
{
	private final String sender;
	private final String message;
	private final int protocol;

	AddRequestThread(Main parent, String sender, String message, int protocol)
	{
		this.sender = sender;
		this.message = message;
		this.protocol = protocol;
	}

	public final void run()
	{
		// create dialog with who requested
		int result = AppController.confirm(sender + " wants to add "
				+ "you to his/her buddy list."
				+ ((message != null && !message.equals("")) ? "\nMessage: "
						+ "\"" + message + "\""
						: "") + "\nAccept?");

		Main.link.sendAddResponse(protocol, sender, result);
		// 0 means the user accepted; -1 means the sender is not on the list yet
		if(result == 0 && AppController.contactList.getBuddyStatus(protocol, sender) == -1)
		{
			int addResult = AppController.confirm("Add " + sender
					+ " to your buddy list?");
			if(addResult == 0)
			{
				AppController.showSearch(
						AppController.contactList.getGroups(), sender, protocol);
				return;
			}
		}
	}
}
