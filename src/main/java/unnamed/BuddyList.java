package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import shm.mobile.shMessengerPlatinum.Main;

/**
 * Status codes are 0 online, 1 offline, 2 busy and 3 idle. Each group's NamedValue.index counts
 * its buddies that are not offline.
 */
public final class BuddyList extends GroupedList implements CommandListener2 {
	private final MenuItem cmdShowHideOffline=new MenuItem(this,"Show/Hide Offline");
	private final MenuItem cmdSetStatus=new MenuItem(this,"Set Status");
	private final MenuItem cmdAddBuddy=new MenuItem(this,"Add Buddy...");
	private final MenuItem cmdRemoveBuddy=new MenuItem(this,"Remove buddy");
	private final MenuItem cmdGroupIm=new MenuItem(this,"Group IM...");
	private final MenuItem cmdNewIm=new MenuItem(this,"New IM...");
	public static Image imageOnline;
	public static Image imageOffline;
	public static Image imageBusy;
	public static Image imageIdle;
	public Hashtable buddies=new Hashtable(); // Map from string, BuddyEntry
	/**
	 * This vector is static, so every instance shares it, and each constructor empties it. Its
	 * positions must match the GroupedList group indexes.
	 */
	private static Vector groups=new Vector();
	private boolean showOffline=false;
	public BuddyList(Form s) {
		super(s);
		groups.removeAllElements();
		buddies.clear();
		addItem(cmdShowHideOffline);
		addItem(cmdSetStatus);
		addItem(cmdAddBuddy);
		addItem(cmdRemoveBuddy);
		addItem(cmdNewIm);
		addItem(cmdGroupIm);
		addItem(shm.mobile.shMessengerPlatinum.Main.instance.settingsItem);
		addItem(shm.mobile.shMessengerPlatinum.Main.instance.signOutItem);
		addItem(shm.mobile.shMessengerPlatinum.Main.instance.exitItem);
		listener=this;
		listener2=this;
		setTitle("Buddylist");
		// The icons are loaded once for all instances. If one fails, the ones after it stay null.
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
	 * The returned index is what putBuddy expects as gid.
	 */
	public final int addGroup2(String x) {
		groups.addElement(new NamedValue(x));
		addGroup(x);
		return groups.size()-1;
	}
	/**
	 * This only records the group and status. The visible rows and group counts change only when
	 * rebuildList runs.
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
		// n must already be in buddies.
		if (e.status!=1) {
			((NamedValue)groups.elementAt(e.groupIndex)).index--;
			updateGroupLabels();
		}
		int sc=getItemCount(e.groupIndex);
		for (int i=0;i<sc;i++)
			if (getItemText(e.groupIndex,i).equals(n)) {
				removeItem(e.groupIndex,i);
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
		// The count rises only when leaving offline, so going from busy to idle leaves it
		// unchanged.
		if (e.status==1) {
			((NamedValue)groups.elementAt(e.groupIndex)).index++;
			updateGroupLabels();
		}
		e.status=0;
		int sc=getItemCount(e.groupIndex);
		for (int i=0;i<sc;i++)
			if (getItemText(e.groupIndex,i).equals(n)) {
				setItem(e.groupIndex,i,n,imageOnline);
				return;
			}
		insertBuddy(n,imageOnline);
	}
	public final void setOffline(String n) {
		BuddyEntry e=(BuddyEntry)buddies.get(n);
		if (e==null)
			return;
		if (e.status!=1) {
			((NamedValue)groups.elementAt(e.groupIndex)).index--;
			updateGroupLabels();
		}
		e.status=1;
		updateGroupLabels();
		int sc=getItemCount(e.groupIndex);
		for (int i=0;i<sc;i++)
			if (getItemText(e.groupIndex,i).equals(n)) {
				if (showOffline==true)
					setItem(e.groupIndex,i,n,imageOffline);
				else
					removeItem(e.groupIndex,i);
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
			((NamedValue)groups.elementAt(e.groupIndex)).index++;
			updateGroupLabels();
		}
		e.status=2;
		int sc=getItemCount(e.groupIndex);
		for (int i=0;i<sc;i++)
			if (getItemText(e.groupIndex,i).equals(n)) {
				setItem(e.groupIndex,i,n,imageBusy);
				return;
			}
		insertBuddy(n,imageBusy);
	}
	public final void setIdle(String n) {
		BuddyEntry e=(BuddyEntry)buddies.get(n);
		if (e==null)
			return;
		if (e.status==1) {
			((NamedValue)groups.elementAt(e.groupIndex)).index++;
			updateGroupLabels();
		}
		e.status=3;
		int sc=getItemCount(e.groupIndex);
		for (int i=0;i<sc;i++)
			if (getItemText(e.groupIndex,i).equals(n)) {
				setItem(e.groupIndex,i,n,imageIdle);
				return;
			}
		insertBuddy(n,imageIdle);
	}
	public final int getStatus(String n) {
		BuddyEntry e=(BuddyEntry)buddies.get(n);
		if (e != null)
			return e.status;
		return -1;
	}
	private void insertBuddy(String n,Image icon) {
		BuddyEntry e=(BuddyEntry)buddies.get(n);
		int sc=getItemCount(e.groupIndex);
		// Rows in each group stay sorted by String.compareTo. A name that sorts after the last row
		// is appended without scanning.
		if (sc==0 || n.compareTo(getItemText(e.groupIndex,sc-1))>0) {
			insertItem(e.groupIndex,sc,n,icon);
			return;
		}
		for (int i=0;i<sc;i++)
			if (n.compareTo(getItemText(e.groupIndex,i))<0) {
				insertItem(e.groupIndex,i,n,icon);
				return;
			}
	}
	private void rebuildList() {
		clear();
		for (int i=0;i<groups.size();i++) {
			NamedValue a=(NamedValue)groups.elementAt(i);
			// Counts restart from zero and are rebuilt from buddies. Hashtable order is arbitrary,
			// so insertBuddy restores the sort.
			a.index=0;
			addGroup(a.name);
		}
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
				((NamedValue)groups.elementAt(e.groupIndex)).index++;
			}
		}
		updateGroupLabels();
	}
	private void updateGroupLabels() {
		for (int i=0;i<groups.size();i++) {
			NamedValue a=(NamedValue)groups.elementAt(i);
			// For example "Friends (3)", or "Friends (3/5)" when offline buddies are shown: 3 not
			// offline, 5 rows listed.
			setGroupLabel(i,a.name+" ("+a.index+(showOffline ? "/"+getItemCount(i) : "")+")");
		}
	}
	public final void onCommand(MenuItem c) {
		if (c.equals(cmdSetStatus)) {
			shm.mobile.shMessengerPlatinum.Main.instance.showRoster();
		} else if (c.equals(cmdShowHideOffline)) {
			showOffline=!showOffline;
			rebuildList();
		} else if (c.equals(cmdAddBuddy)) {
			shm.mobile.shMessengerPlatinum.Main.instance.showFileSend(groups,"");
		} else if (c.equals(cmdGroupIm)) {
			shm.mobile.shMessengerPlatinum.Main.instance.showGroup(groups);
		} else if (c.equals(cmdRemoveBuddy) && !atGroupStart) {
			String g=getSelectedText();
			String gh=getGroupText();
			// Strips the count suffix, so "My Friends (3/5)" becomes "My Friends".
			gh=gh.substring(0,gh.lastIndexOf(' '));
			int result;
			if ((result=(new QuestionDialog()).ask("Remove "+g+" from your list?"))==0) {
				Main.connection.removeBuddyFromGroup(g,gh);
				removeBuddy(g);
			}
		} else if (c.equals(cmdNewIm)) {
			String s=(new InputDialog(Main.ui)).prompt("Send an Instant Message","Yahoo! ID:");
			// An empty reply cancels.
			if (!s.equals("")) {
				ChatSession chat=Main.getChat(s);
				chat.layoutItems();
			}
		}
	}
	public final void openChat(int groupIndex,int itemIndex) {
		// itemIndex is one higher than the index getItemText expects.
		ChatSession chat=Main.getChat(getItemText(groupIndex,itemIndex-1));
		chat.layoutItems();
	}
	public static int indexOfGroup(String g) {
		for (int i=0;i<groups.size();i++)
			if (((NamedValue)groups.elementAt(i)).name.equals(g))
				return i;
		return -1;
	}
	public static Vector scrollToSelection() {
		// This returns the shared vector itself, not a copy.
		return groups;
	}
}
