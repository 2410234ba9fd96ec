/*
 * Keeps a grouped, alphabetically ordered buddy display in step with a table of buddy entries and
 * a static list of groups. Callers create groups with addBuddyGroup and record buddies with
 * putBuddy. The status setters then add, relabel or drop rows and keep each group's online count
 * current, while rebuildList redraws everything from the table. Offline buddies show only while
 * showOffline is on. Menu commands go through onCommand to other screens, the status chooser or
 * the server link.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import shm.mobile.shMessengerPlatinum.Contact;
import shm.mobile.shMessengerPlatinum.Main;

/**
 * Status codes are 0 online, 1 offline, 2 busy and 3 idle. Each group's NamedValue.onlineCount counts
 * its buddies that are not offline.
 */
public final class BuddyList extends GroupedList implements ActionListener {
	private final Command2 cmdShowHideOffline=new Command2(this,"Show/Hide Offline");
	private final Command2 cmdSetStatus=new Command2(this,"Set Status");
	private final Command2 cmdAddBuddy=new Command2(this,"Add Buddy...");
	private final Command2 cmdRemoveBuddy=new Command2(this,"Remove buddy");
	private final Command2 cmdGroupIm=new Command2(this,"Group IM...");
	private final Command2 cmdNewIm=new Command2(this,"New IM...");
	public static Image imageOnline;
	public static Image imageOffline;
	public static Image imageBusy;
	public static Image imageIdle;
	public Hashtable buddies=new Hashtable(); // Map from string, BuddyEntry
	/**
	 * Static, so every BuddyList shares it, and the constructor empties it; a BuddyEntry's
	 * groupIndex is an index into this vector.
	 */
	private static Vector groups=new Vector();
	private boolean showOffline=false;
	public BuddyList(BackgroundScreen s) {
		super(s);
		groups.removeAllElements();
		buddies.clear();
		addCommand(cmdShowHideOffline);
		addCommand(cmdSetStatus);
		addCommand(cmdAddBuddy);
		addCommand(cmdRemoveBuddy);
		addCommand(cmdNewIm);
		addCommand(cmdGroupIm);
		addCommand(AppController.settingsCommand);
		addCommand(new Command2(this,"Sign out"));
		addCommand(AppController.exitCommand);
		setListener((ActionListener)this);
		setListener(AppController.contactList);
		setTitle("Buddylist");
		// The icons are static and load once; if one load throws, the icons after it stay null and
		// the error is only printed.
		if (imageOnline==null) {
			try {
				imageOnline=Image.createImage(this.getClass().getResourceAsStream("/res/img/online.png"));
				imageOffline=Image.createImage(this.getClass().getResourceAsStream("/res/img/offline.png"));
				imageBusy=Image.createImage(this.getClass().getResourceAsStream("/res/img/busy.png"));
				imageIdle=Image.createImage(this.getClass().getResourceAsStream("/res/img/idle.png"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Returns the new group's index in groups, which is the gid that putBuddy expects.
	 */
	public final int addBuddyGroup(String x) {
		groups.addElement(new NamedValue(x));
		addGroup(new MenuItem(x));
		return groups.size()-1;
	}
	/**
	 * Creates or overwrites the entry, but adds no row and leaves the online counts alone;
	 * updateScrollBar rebuilds both from the table.
	 */
	public final void putBuddy(int gid,String nickname,int status) {
		BuddyEntry e=(BuddyEntry)buddies.get(nickname);
		if (e==null)
			buddies.put(nickname,e=new BuddyEntry(this,null));
		e.groupIndex=gid;
		e.status=status;
	}
	public final void removeBuddy(String n) {
		BuddyEntry e=(BuddyEntry)buddies.get(n);
		// Offline buddies were never counted, so only a counted buddy lowers its group's online
		// count.
		if (e.status!=1) {
			((NamedValue)groups.elementAt(e.groupIndex)).onlineCount--;
			updateGroupLabels();
		}
		int sc=getGroupItemCount(e.groupIndex);
		// Rows are matched by their label, which is the nickname.
		for (int i=0;i<sc;i++)
			if (getItem(e.groupIndex,i).label.equals(n)) {
				removeItem(getItem(e.groupIndex,i),true);
				buddies.remove(n);
				return;
			}
	}
	public final void updateScrollBar() {
		rebuildList();
	}
	public final void setOnline(String n) {
		BuddyEntry e=(BuddyEntry)buddies.get(n);
		if (e==null)
			return;
		// Busy and idle buddies already count as online, so only a change from offline raises the
		// count.
		if (e.status==1) {
			((NamedValue)groups.elementAt(e.groupIndex)).onlineCount++;
			updateGroupLabels();
		}
		e.status=0;
		int sc=getGroupItemCount(e.groupIndex);
		for (int i=0;i<sc;i++)
			if (getItem(e.groupIndex,i).label.equals(n)) {
				setItemLabelAndImage(getItem(e.groupIndex,i),n,imageOnline);
				return;
			}
		// There is no row yet, as when offline rows were hidden, so one is inserted in sorted
		// place.
		insertBuddy(n,imageOnline);
	}
	public final void setOffline(String n) {
		BuddyEntry e=(BuddyEntry)buddies.get(n);
		if (e==null)
			return;
		if (e.status!=1) {
			((NamedValue)groups.elementAt(e.groupIndex)).onlineCount--;
			updateGroupLabels();
		}
		e.status=1;
		updateGroupLabels();
		int sc=getGroupItemCount(e.groupIndex);
		for (int i=0;i<sc;i++)
			if (getItem(e.groupIndex,i).label.equals(n)) {
				// With offline hidden, the row is dropped but the entry stays in the table, so a
				// later status change can insert it again.
				if (showOffline==true)
					setItemLabelAndImage(getItem(e.groupIndex,i),n,imageOffline);
				else
					removeItem(getItem(e.groupIndex,i),true);
				return;
			}
		if (showOffline==true)
			insertBuddy(n,imageOffline);
	}
	public final void setBusy(String n) {
		BuddyEntry e=(BuddyEntry)buddies.get(n);
		if (e==null)
			return;
		if (e.status==1) {
			((NamedValue)groups.elementAt(e.groupIndex)).onlineCount++;
			updateGroupLabels();
		}
		e.status=2;
		int sc=getGroupItemCount(e.groupIndex);
		for (int i=0;i<sc;i++)
			if (getItem(e.groupIndex,i).label.equals(n)) {
				setItemLabelAndImage(getItem(e.groupIndex,i),n,imageBusy);
				return;
			}
		insertBuddy(n,imageBusy);
	}
	public final void setIdle(String n) {
		BuddyEntry e=(BuddyEntry)buddies.get(n);
		if (e==null)
			return;
		if (e.status==1) {
			((NamedValue)groups.elementAt(e.groupIndex)).onlineCount++;
			updateGroupLabels();
		}
		e.status=3;
		int sc=getGroupItemCount(e.groupIndex);
		for (int i=0;i<sc;i++)
			if (getItem(e.groupIndex,i).label.equals(n)) {
				setItemLabelAndImage(getItem(e.groupIndex,i),n,imageIdle);
				return;
			}
		insertBuddy(n,imageIdle);
	}
	public final int getStatus(String n) {
		BuddyEntry e=(BuddyEntry)buddies.get(n);
		if (e != null)
			return e.status;
		// -1 means the name is not in the table.
		return -1;
	}
	private void insertBuddy(String n,Image icon) {
		BuddyEntry e=(BuddyEntry)buddies.get(n);
		int sc=getGroupItemCount(e.groupIndex);
		// Keeps each group sorted by compareTo. For example, with rows "amy" and "zed", "zoe" is
		// greater than the last label and is appended at index 2, while "bob" goes in front of
		// "zed" at index 1.
		if (sc==0 || n.compareTo(getItem(e.groupIndex,sc-1).label)>0) {
			insertItem(e.groupIndex,sc,new Contact(0,n,icon));
			return;
		}
		for (int i=0;i<sc;i++)
			if (n.compareTo(getItem(e.groupIndex,i).label)<0) {
				insertItem(e.groupIndex,i,new Contact(0,n,icon));
				return;
			}
	}
	private void rebuildList() {
		clear();
		for (int i=0;i<groups.size();i++) {
			NamedValue group=(NamedValue)groups.elementAt(i);
			// Counts restart at zero and are recounted below, so they match the table even after
			// putBuddy calls that did no counting.
			group.onlineCount=0;
			addGroup(new MenuItem(group.name));
		}
		// Hashtable key order is arbitrary; insertBuddy still places each row in order within its
		// group.
		Enumeration en=buddies.keys();
		while (en.hasMoreElements()) {
			String k=(String)en.nextElement();
			BuddyEntry e=(BuddyEntry)buddies.get(k);
			if (e.status==0)
				insertBuddy(k,imageOnline);
			else if (e.status==2)
				insertBuddy(k,imageBusy);
			else if (e.status==3)
				insertBuddy(k,imageIdle);
			else if (showOffline==true)
				insertBuddy(k,imageOffline);
			if (e.status!=1) {
				((NamedValue)groups.elementAt(e.groupIndex)).onlineCount++;
			}
		}
		updateGroupLabels();
	}
	private void updateGroupLabels() {
		for (int i=0;i<groups.size();i++) {
			NamedValue group=(NamedValue)groups.elementAt(i);
			// For a group "Friends" with 2 counted buddies and 5 rows, the label is "Friends (2)",
			// or "Friends (2/5)" while offline buddies are shown.
			setGroupLabel(i,group.name+" ("+group.onlineCount+(showOffline ? "/"+getGroupItemCount(i) : "")+")");
		}
	}
	public final void onCommand(Command2 c) {
		if (c.equals(cmdSetStatus)) {
			AppController.canvas.setActiveScreen(AppController.statusChooser);
		} else if (c.equals(cmdShowHideOffline)) {
			showOffline=!showOffline;
			rebuildList();
		} else if (c.equals(cmdAddBuddy)) {
			AppController.showSearch(groups,"",0);
		} else if (c.equals(cmdGroupIm)) {
			AppController.groupMessageForm.setGroups(groups);
			AppController.canvas.setActiveScreen(AppController.groupMessageForm);
		} else if (c.equals(cmdRemoveBuddy) && !isFocusOnGroup()) {
			String g=getFocusedItem().label;
			// Index -1 gives the group header; cutting at the last space drops the count suffix,
			// so "Friends (2/5)" becomes "Friends".
			String gh=getItem(getFocusedItem().groupNumber,-1).label;
			gh=gh.substring(0,gh.lastIndexOf(' '));
			int result;
			// Both the server and the local list change only when the dialog returns 0.
			if ((result=(new ConfirmDialog()).ask("Remove "+g+" from your list?"))==0) {
				Main.link.removeBuddy(0,g,gh);
				removeBuddy(g);
			}
		} else if (c.equals(cmdNewIm)) {
			String s=(new InputPrompt(BaseScreen.display)).promptText("Send an Instant Message","Yahoo! ID:");
			// An empty ID opens no chat.
			if (!s.equals("")) {
				ChatScreen chat=AppController.openChat(0,s);
				chat.show();
			}
		}
	}
	public final void openChat(int groupIndex,int itemIndex) {
		// itemIndex runs one higher than the index getItem takes.
		ChatScreen chat=AppController.openChat(0,getItem(groupIndex,itemIndex-1).label);
		chat.show();
	}
	public static int indexOfGroup(String g) {
		for (int i=0;i<groups.size();i++)
			if (((NamedValue)groups.elementAt(i)).name.equals(g))
				return i;
		// Returns -1 when no group has that name; if names repeat, the first match wins.
		return -1;
	}
	public static Vector getGroups() {
		return groups;
	}
}
