/*
 * Drives the group message form the way a user would and checks what reaches bob and what the
 * gateway logs. sendToGroup signs in only on its first call and keeps bob in a static field, so
 * later tests reuse the same session. On each call it opens the form, checks that "Friends" is
 * preselected, types the text and sends, then expects the message list to be active again.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Group IM: the MIDlet is alice on Yahoo! and MSN; bob (a Peer on both) is in her "Friends" on each. */
@RunWith(InPhone.class)
public class GroupMessageTest {
	static Peer bob;

	static void sendToGroup(String text) throws Exception {
		// bob is null only before the first call; after that the peer and alice's Yahoo! and MSN
		// sign-in are reused.
		if (bob == null) {
			bob = new Peer("bob", "bob123", "bob", "bob-y");
			// bob also signs in on MSN (records prefixed 1), so the group has one recipient on
			// each service.
			bob.send("1LOGIN\0bob@msn.example\0bob-m");
			bob.expect("1LOGIN\0");
			signIn("alice", "alice123", "alice", "alice-y", "alice@msn.example", "alice-m");
			onRoster();
		}
		menu("IM", "Group...");
		assertSame(AppController.groupMessageForm, active());
		assertEquals("Friends", ((ChoiceList) field(AppController.groupMessageForm, GroupMessageForm.class, "groupChoice")).getSelectedItem());
		((TextField) field(AppController.groupMessageForm, GroupMessageForm.class, "messageField")).setText(text);
		menu("Send");
		assertSame(AppController.messageList, active());
	}

	@Test
	public void groupMessageEmptyIsNotSent() throws Exception {
		sendToGroup("");
		Phone.pause(300);
		// The pause gives a send time to show up in the log; an empty text must leave no group
		// entry at all.
		assertFalse(Gateway.logged("MSG_GRP"));
	}

	@Test
	public void groupMessageReachesEveryBuddyOfTheGroup() throws Exception {
		sendToGroup("hi: all");
		// One record arrives per service, each naming alice by her id on that service.
		assertEquals("0MSG\0alice\0hi: all", bob.expect("0MSG"));
		assertEquals("1MSG\0alice@msn.example\0hi: all", bob.expect("1MSG"));
		// The doubled backslash searches for a backslash followed by 0, not for a NUL character.
		assertTrue(Gateway.logged("MSG_GRP\\0Friends:hi: all"));
	}
}
