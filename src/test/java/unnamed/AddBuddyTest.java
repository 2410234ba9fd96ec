/*
 * Drives adding a buddy through the phone's menus, with a peer connection playing the other side
 * and answering with ADD_RESP. openAddForm signs in once per class, waits for the roster's second
 * group, presses DOWN once, then opens the Add form. add fills the form's focused field and
 * submits. Sign-in, roster and highlight carry over from test to test, so each test starts from
 * the state the one before left.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import shm.mobile.shMessengerPlatinum.GroupEntry;

/** Add buddy: the MIDlet is alice, who adds carol while the header of her GTalk group "Work" is highlighted; carol is a Peer. */
@RunWith(InPhone.class)
public class AddBuddyTest {
	static Peer carol;

	/**
	 * The peer field doubles as the flag that sign-in is done, so every later call only reopens
	 * the form from the menu.
	 */
	static AddBuddyScreen openAddForm() throws Exception {
		if (carol == null) {
			carol = new Peer("carol", "carol123", "carol", "carol-y");
			signIn("alice", "alice123", "alice", "alice-y", null, null, "alice@gtalk.example", "alice-g");
			onRoster();
			// Waiting for two groups keeps the DOWN press from landing while the roster is still
			// filling.
			waitFor("Work loaded", new Until() {
				public boolean done() {
					return AppController.contactList.getGroups().size() == 2;
				}
			});
			Phone.keys(Phone.DOWN);
		}
		menu("Buddy", "Add...");
		assertTrue(active() instanceof AddBuddyScreen);
		return (AddBuddyScreen) active();
	}

	static void add(String id) throws Exception {
		((TextField) focused(openAddForm())).setText(id);
		menu("Add");
	}

	@Test
	public void addAcceptedPutsTheBuddyInTheChosenGroup() throws Exception {
		add("carol");
		assertSame(AppController.messageList, active());
		// The request names Friends, group 0, which is also where the accepted buddy is found
		// below.
		assertEquals("0ADD_REQ\0alice\0Friends", carol.expect("0ADD_REQ"));
		carol.send("0ADD_RESP\0alice\0" + "0");
		assertTrue(waitFor(new Until() {
			public boolean done() {
				return AppController.contactList.findBuddy(0, "carol") != null;
			}
		}));
		GroupEntry friends = (GroupEntry) AppController.contactList.getGroups().elementAt(0);
		assertEquals("Friends", friends.groupName);
		assertEquals(0, AppController.contactList.findBuddy(0, "carol").groupNumber);
		assertEquals(2, AppController.contactList.getGroups().size());
		assertEquals(1, friends.onlineCount);
		// carol takes the highlighted header's position: the header stays the selected, focused row
		assertSame(AppController.contactList.getItem(1, -1), AppController.contactList.getFocusedItem());
		assertTrue(AppController.contactList.isFocusOnGroup());
	}

	@Test
	public void addRejectedSaysSoAndTheBuddyIsGone() throws Exception {
		add("carol");
		carol.expect("0ADD_REQ");
		carol.send("0ADD_RESP\0alice\0" + "1");
		assertEquals("carol has rejected your add request.", dialog());
		Phone.keys(Phone.RIGHT_SOFT);
		assertNull(AppController.contactList.findBuddy(0, "carol"));
		assertEquals(0, ((GroupEntry) AppController.contactList.getGroups().elementAt(0)).onlineCount);
	}

	@Test
	public void addWithEmptyIdOrInactiveServiceSendsNothing() throws Exception {
		AddBuddyScreen form = openAddForm();
		((TextField) focused(form)).setText("");
		menu("Add");
		assertSame(form, active());
		assertNull(top());
		((TextField) focused(form)).setText("dave");
		// These keys move to the protocol choice and pick another entry, one whose service is not
		// signed in, as the dialog below confirms.
		Phone.keys(Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT);
		menu("Add");
		assertEquals("The chosen protocol is not active.", dialog());
		Phone.keys(Phone.RIGHT_SOFT);
		assertSame(form, active());
		menu("Cancel");
		assertSame(AppController.messageList, active());
		// The patterns hold a literal backslash and 0 where the log shows the separator; neither
		// an empty-id request nor one for dave may appear.
		assertFalse(Gateway.logged("ADD_REQ\\0:"));
		assertFalse(Gateway.logged("ADD_REQ\\0dave"));
	}
}
