/*
 * Covers the MIDlet user answering a peer's add request. request signs in once per class, has the
 * peer send ADD_REQ with the target id and a message after ':', and returns the dialog it raises.
 * A no sends ADD_RESP with 1 and nothing more; a yes sends 0, asks whether to add the requester
 * back, then opens the Add form filled with the requester's id and the message as group.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Answering an add request: the MIDlet is carol, who answers alice's add requests; alice is a Peer. */
@RunWith(InPhone.class)
public class AddRequestTest {
	static Peer alice;

	static String request() throws Exception {
		if (alice == null) {
			alice = new Peer("alice", "alice123", "alice", "alice-y");
			signIn("carol", "carol123", "carol", "carol-y");
			onRoster();
		}
		alice.send("0ADD_REQ\0carol:Friends");
		return dialog();
	}

	@Test
	public void answerNoRejectsAndAsksNothingMore() throws Exception {
		request();
		Phone.keys(Phone.RIGHT_SOFT);
		assertEquals("0ADD_RESP\0" + "1\0carol", alice.expect("0ADD_RESP"));
		// The pause gives any follow-up dialog time to show before asserting there is none.
		Phone.pause(300);
		assertNull(top());
	}

	@Test
	public void answerYesThenOffersTheAddFormFilledIn() throws Exception {
		assertEquals("alice wants to add you to his/her buddy list.\nMessage: \"Friends\"\nAccept?", request());
		Phone.keys(Phone.LEFT_SOFT);
		assertEquals("0ADD_RESP\0" + "0\0Friends:carol\0" + "0", alice.expect("0ADD_RESP"));
		assertEquals("Add alice to your buddy list?", dialog());
		Phone.keys(Phone.LEFT_SOFT);
		assertTrue(waitFor(new Until() {
			public boolean done() {
				return active() instanceof AddBuddyScreen;
			}
		}));
		AddBuddyScreen form = (AddBuddyScreen) active();
		assertEquals("alice", ((TextField) focused(form)).getText());
		assertEquals(0, ((ChoiceList) field(form, AddBuddyScreen.class, "protocolChoice")).getSelectedIndex());
		assertEquals("Friends", ((ChoiceList) field(form, AddBuddyScreen.class, "groupChoice")).getSelectedItem());
	}
}
