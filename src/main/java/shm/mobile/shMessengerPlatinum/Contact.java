package shm.mobile.shMessengerPlatinum;

import javax.microedition.lcdui.Image;

import unnamed.MenuItem2;

/**
 * The class to represent a contact on the client's contact list.
 */
public final class Contact extends MenuItem2
{
	public int status;

	public int protocol;

	// username
	public String name;

	public Contact(int protocol, String name, Image image)
	{
		super(name, image);
		this.name = name;
		this.protocol = protocol;
		label = name;
	}
}
