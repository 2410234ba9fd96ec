/*
 * Checks the buddy list two ways. Against a live session, peer status lines, disconnects and
 * sign-ins change icons, counts, toasts and sounds. On a BuddyListScreen built in the test,
 * addBuddy and setBuddyStatus are called directly to pin down header counts, sort order, hidden
 * offline rows and where the focus goes. icon and waitLabel read private state and poll header
 * labels for both.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import shm.mobile.shMessengerPlatinum.Contact;
import shm.mobile.shMessengerPlatinum.Main;

/** The buddy list against the stand-in, and the rules of its grouped list. */
@RunWith(InPhone.class)
public class BuddyListTest {
	/**
	 * Indexed by network, then status; tests compare these by identity with a buddy's icon.
	 */
	static Image icon(int network, int status) {
		return ((Image[][]) field(null, BuddyListScreen.class, "statusIcons"))[network][status];
	}

	/**
	 * The failure message shows the label read when the wait began, not the one at timeout.
	 */
	static void waitLabel(final BuddyListScreen list, final int group, final String label) {
		waitFor(label + ", not " + list.getItem(group, -1), new Until() {
			public boolean done() {
				return list.getItem(group, -1).label.equals(label);
			}
		});
	}

	@Test
	public void job4RosterFollowsPresenceAndShowsOrHidesOffline() throws Exception {
		ChatTest.signIn();
		BuddyListScreen roster = AppController.contactList;
		waitLabel(roster, 0, "Friends (1)");
		Contact bob = roster.findBuddy(0, "bob");
		assertSame(icon(0, 0), ((MenuItem2) bob).icon);
		assertTrue(roster.isFocusOnGroup());
		// SELECT on a header flips its checked flag, which the rules test below treats as
		// expanding the group.
		Phone.keys(Phone.SELECT);
		assertTrue(((MenuItem) roster.getItem(0, -1)).checked);
		Phone.keys(Phone.SELECT);
		assertFalse(((MenuItem) roster.getItem(0, -1)).checked);

		ChatTest.bob.send("STATUS\0Busy\0" + "1");
		waitFor("busy icon", new Until() {
			public boolean done() {
				return ((MenuItem2) AppController.contactList.findBuddy(0, "bob")).icon == icon(0, 2);
			}
		});
		// Closing the peer's connection signs the buddy out: the count drops to 0, the row is
		// disabled and it gets the status-1 icon.
		ChatTest.bob.close();
		waitLabel(roster, 0, "Friends (0)");
		ChatTest.waitToast("bob - offline.");
		assertFalse(((MenuItem2) bob).enabled);
		assertSame(icon(0, 1), ((MenuItem2) bob).icon);
		// With offline buddies shown, the label becomes online/total and the offline row is
		// enabled.
		menu("Show/Hide Offline");
		waitLabel(roster, 0, "Friends (0/1)");
		assertTrue(((MenuItem2) bob).enabled);

		ChatTest.bob = new Peer("bob", "bob123", "bob", "bob-y");
		waitLabel(roster, 0, "Friends (1/1)");
		ChatTest.waitToast("bob - online.");
		assertEquals("/res/snd/online.wav", field(Main.instance, Main.class, "currentSound"));
		menu("Show/Hide Offline");
		waitLabel(roster, 0, "Friends (1)");
	}

	@Test
	public void removingAServiceWhoseBuddyIsListedTwiceEmptiesTheRoster() throws Exception {
		ChatTest.signIn();
		// Adding bob while he is already in the roster lists him twice, hence the count of 2.
		menu("Buddy", "Add...");
		((TextField) focused((AddBuddyScreen) active())).setText("bob");
		menu("Add");
		ChatTest.bob.expect("0ADD_REQ");
		ChatTest.bob.send("0ADD_RESP\0alice\0" + "0");
		waitLabel(AppController.contactList, 0, "Friends (2)");
		menu("IM services...");
		// Selecting the form's item at index 2 removes the service both entries belong to; the
		// roster then holds no buddy and no group.
		focus(form(), 2);
		Phone.keys(Phone.SELECT);
		assertNull(AppController.contactList.findBuddy(0, "bob"));
		assertEquals(0, AppController.contactList.getGroups().size());
	}

	@Test
	public void rulesGroupsCountSortHideAndMoveTheSelection() {
		BuddyListScreen list = new BuddyListScreen(AppController.messageList);
		list.active = true;
		int a = list.getOrCreateGroup("A");
		// Here status 1 is offline and hidden, while 0, 2 and 3 count as online, so A's header
		// starts at 2.
		list.addBuddy(0, a, "zed", "zed", 0, false);
		list.addBuddy(0, a, "amy", "amy", 1, false);
		list.addBuddy(0, a, "Bob", "Bob", 3, false);
		int b = list.getOrCreateGroup("B");
		list.addBuddy(1, b, "cat", "cat", 0, true);
		assertEquals(a, list.getOrCreateGroup("A"));
		assertEquals("A (2)", list.getItem(a, -1).label);
		assertEquals("B (1)", list.getItem(b, -1).label);
		// Order ignores case, so Bob sorts between amy and zed, and the hidden amy still holds
		// index 0.
		assertEquals("amy Bob zed", list.getItem(a, 0) + " " + list.getItem(a, 1) + " " + list.getItem(a, 2));

		// collapsed A: down goes to B's header, and from the last row back to the first
		list.handleKey(Phone.DOWN);
		assertSame(list.getItem(b, -1), list.getFocusedItem());
		list.handleKey(Phone.DOWN);
		assertSame(list.getItem(a, -1), list.getFocusedItem());
		list.handleKey(Phone.SELECT); // expands A; amy (offline) stays hidden
		list.handleKey(Phone.DOWN);
		assertSame(list.findBuddy(0, "Bob"), list.getFocusedItem());
		list.handleKey(Phone.DOWN);
		assertSame(list.findBuddy(0, "zed"), list.getFocusedItem());
		// From zed, the three UPs reach Bob, then A's header, then wrap to the last row, which is
		// B's header because B is still collapsed.
		list.handleKey(Phone.UP);
		list.handleKey(Phone.UP);
		list.handleKey(Phone.UP); // wraps to the last row
		assertSame(list.getItem(b, -1), list.getFocusedItem());
		list.handleKey(Phone.SELECT);
		list.handleKey(Phone.DOWN);
		assertSame(list.getItem(b, 0), list.getFocusedItem());

		// zed goes offline while B's member is focused: the focus stays on cat
		list.setBuddyStatus(0, "zed", 1);
		assertEquals("A (1)", list.getItem(a, -1).label);
		assertSame(list.getItem(b, 0), list.getFocusedItem());
		// zed is hidden now, so two UPs from cat pass B's header and land on Bob.
		list.handleKey(Phone.UP);
		list.handleKey(Phone.UP);
		assertSame(list.findBuddy(0, "Bob"), list.getFocusedItem());
		// the focused buddy goes offline: the focus moves on to the next shown row
		list.setBuddyStatus(0, "Bob", 1);
		assertEquals("A (0)", list.getItem(a, -1).label);
		assertSame(list.getItem(b, -1), list.getFocusedItem());

		list.setBuddyStatus(0, "amy", 2); // busy counts as online
		list.onCommand((Command2) field(list, BuddyListScreen.class, "showHideCommand"));
		assertEquals("A (1/3)", list.getItem(a, -1).label);
		assertSame(list.getItem(b, -1), list.getFocusedItem());
		// With offline rows shown, zed is back as the last row of A, just above B's header.
		list.handleKey(Phone.UP);
		assertSame(list.findBuddy(0, "zed"), list.getFocusedItem());
		list.setBuddyStatus(0, "amy", 1);
		assertEquals("A (0/3)", list.getItem(a, -1).label);
		assertTrue(((MenuItem2) list.findBuddy(0, "amy")).enabled);
	}

	@Test
	public void job7NewImPromptIgnoresALetterWhileItIsLaidOut() throws Exception {
		ChatTest.signIn();
		ChatTest.keysWhilePromptIsLaidOut(new Runnable() {
			public void run() {
				Phone.keys('2');
			}
		});
		final Object prompt = top();
		waitFor("prompt laid out", new Phone.Until() {
			public boolean done() {
				return ((Boolean) field(prompt, InputPrompt.class, "ready")).booleanValue();
			}
		});
		assertEquals("", ((TextField) field(prompt, InputPrompt.class, "inputField")).getText());
		Phone.keys(Phone.LEFT_SOFT); // empty: no chat
		assertNull(top());
	}
}
