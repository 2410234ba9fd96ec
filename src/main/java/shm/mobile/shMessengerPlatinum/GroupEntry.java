package shm.mobile.shMessengerPlatinum;

import unnamed.MenuItem;

/**
 * A class used to represent a group of contacts on the client's contact list.
 */
public final class GroupEntry extends MenuItem
{
	public int groupId;
	public int onlineCount;
	public String groupName;

	public GroupEntry(String name)
	{
		super(name);
		groupName = name;
	}
}
