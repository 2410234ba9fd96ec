package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import shm.mobile.shMessengerPlatinum.GroupEntry;

/** Remove buddy: the MIDlet is alice, who removes bob (a Peer, online) from "Friends"; her GTalk group "Work" follows it. */
@RunWith(InPhone.class)
public class RemoveBuddyTest {
	static Peer bob;

	static String askToRemoveBob() throws Exception {
		if (bob == null) {
			bob = new Peer("bob", "bob123", "bob", "bob-y");
			signIn("alice", "alice123", "alice", "alice-y", null, null, "alice@gtalk.example", "alice-g");
			onRoster();
			waitFor("bob online, Work loaded", new Until() {
				public boolean done() {
					return AppController.contactList.getItem(0, -1).label.equals("Friends (1)")
							&& AppController.contactList.getGroups().size() == 2;
				}
			});
			if (!((MenuItem) AppController.contactList.getGroups().elementAt(0)).checked)
				Phone.keys(Phone.SELECT);
			Phone.keys(Phone.DOWN);
		}
		assertEquals("bob", AppController.contactList.getFocusedItem().toString());
		menu("Buddy", "Remove...");
		return dialog();
	}

	@Test
	public void removeAnsweredNoKeepsTheBuddy() throws Exception {
		assertEquals("Remove bob from your list?", askToRemoveBob());
		Phone.keys(Phone.RIGHT_SOFT);
		Phone.pause(300);
		assertNotNull(AppController.contactList.findBuddy(0, "bob"));
		assertFalse(Gateway.logged("RM_USER"));
	}

	@Test
	public void removeAnsweredYesRemovesHereAndOnTheServer() throws Exception {
		askToRemoveBob();
		Phone.keys(Phone.LEFT_SOFT);
		assertTrue(waitFor(new Until() {
			public boolean done() {
				return Gateway.logged("bob removed from alice's list");
			}
		}));
		assertTrue(Gateway.logged("0RM_USER\\0bob:Friends"));
		assertNull(AppController.contactList.findBuddy(0, "bob"));
		GroupEntry friends = (GroupEntry) AppController.contactList.getGroups().elementAt(0);
		assertEquals(0, friends.onlineCount);
		assertEquals("Friends (0)", friends.toString());
		// the highlight is on the header that followed bob: Select folds or unfolds it, and keys go on working
		MenuItem work = (MenuItem) AppController.contactList.getItem(1, -1);
		assertSame(work, AppController.contactList.getFocusedItem());
		boolean open = work.checked;
		Phone.keys(Phone.SELECT);
		assertEquals(!open, work.checked);
		Phone.keys(Phone.UP);
		assertSame(friends, AppController.contactList.getFocusedItem());
		// signing in again: the stand-in's roster for alice no longer holds bob
		Peer again = new Peer("alice", "alice123", "alice", "alice-y");
		assertEquals("0GROUP\0Friends:", again.expect("0GROUP"));
	}
}
