/*
 * Starts and stops the webcam from the roster menu while signed in through SendFileTest. The test
 * watches gateway log lines for frames, the status text a peer reads back through STREQ, and the
 * capture locator. '*' switches the camera from devcam0 to devcam1 while frames keep coming.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Roster: Start/stop webcam, against the camera and gateway stand-ins. */
@RunWith(InPhone.class)
public class WebcamTest {
	static void logged(final String text) {
		waitFor(text, new Until() {
			public boolean done() {
				return Gateway.logged(text);
			}
		});
	}

	static String status() throws Exception {
		SendFileTest.bob.send("0STREQ\0alice");
		return SendFileTest.bob.expect("0STATUS\0alice\0");
	}

	static Object locator() {
		// Reads the player inside the roster's CameraCapture, then the locator field declared on
		// the player's own runtime class.
		Object player = field(BuddyListScreen.getWebcam(AppController.contactList), CameraCapture.class, "player");
		return field(player, player.getClass(), "locator");
	}

	@Test
	public void webcamSendsFramesAndStatusStarSwitchesAndAgainStops() throws Exception {
		SendFileTest.signIn();
		menu("Start/stop webcam");
		logged("IN  webcam demouser frame 2 (");
		assertTrue(status(), status().startsWith(
				"0STATUS\0alice\0View my webcam http://fs.chatservice.example/showWebcam?user=demouser&id="));
		assertEquals("capture://devcam0", locator());

		Phone.keys('*');
		assertEquals("capture://devcam1", locator());
		logged("IN  webcam demouser frame 4 (");

		menu("Start/stop webcam");
		assertFalse(CameraCapture.isPlaying());
		assertNull(BuddyListScreen.getWebcam(AppController.contactList));
		assertEquals("0STATUS\0alice\0Mobile Messenger www.mobile-messenger.example", status());
		// Two seconds after stopping, no sixth frame may have reached the gateway.
		Phone.pause(2000);
		assertFalse(Gateway.logged("IN  webcam demouser frame 6 ("));
	}
}
