/*
 * Drives Capture & send from a chat with the emulator's camera. preview opens the capture form and
 * waits for its result holder; photo waits for the still screen and the form's image. The tests
 * check four things. A camera with no snapshot encodings stays on the preview. The shown photo is
 * scaled down while the sent JPEG stays 320 by 240. Going back drops the photo and a small image
 * is not scaled. '*' switches the camera.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.io.File;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Chat: Capture & send... against the camera stand-in. */
@RunWith(InPhone.class)
public class CaptureTest {
	static CaptureForm preview() {
		menu("Capture & send...");
		waitFor("preview", new Until() {
			public boolean done() {
				return active() instanceof CaptureForm && CaptureForm.getResultHolder((CaptureForm) active()) != null;
			}
		});
		return (CaptureForm) active();
	}

	static CaptureSendScreen photo(final CaptureForm form) {
		waitFor("photo", new Until() {
			public boolean done() {
				return active() instanceof CaptureSendScreen && CaptureForm.getImage(form) != null;
			}
		});
		return (CaptureSendScreen) active();
	}

	@Test
	public void captureOnACameraWithoutSnapshotsStaysOnThePreview() throws Exception {
		SendFileTest.chatWithBob();
		CaptureForm form = preview();
		// Removing the property makes the camera report no snapshot encodings for the length of
		// the try; finally puts it back for later tests.
		String encodings = (String) System.getProperties().remove("video.snapshot.encodings");
		try {
			Phone.keys(Phone.SELECT);
			Phone.pause(1000);
			assertSame(form, active());
		} finally {
			System.setProperty("video.snapshot.encodings", encodings);
		}
		Phone.keys(Phone.RIGHT_SOFT);
		assertSame(AppController.messageList, active());
	}

	@Test
	public void captureShowsTheScaledPhotoAndAcceptSendsItAsJpg() throws Exception {
		ChatScreen chat = SendFileTest.chatWithBob();
		CaptureForm form = preview();
		Player player = (Player) field(form, CaptureForm.class, "player");
		assertEquals(Player.STARTED, player.getState());

		Phone.keys(Phone.SELECT);
		CaptureSendScreen shown = photo(form);
		Image image = CaptureForm.getImage(form);
		// The photo on screen is scaled to fit, below 320 wide, and the image's size matches that
		// screen; the upload checked below keeps the full 320 by 240.
		assertTrue(shown.width < 320);
		assertEquals(shown.width, image.getWidth());
		assertEquals(shown.height, image.getHeight());

		Phone.keys(Phone.RIGHT_SOFT);
		String link = SendFileTest.bob.expect("0MSG\0alice\0http://fs.chat.example/fileTransfer/alice/");
		// The file name is the link's last path segment, used to read back the uploaded bytes.
		String name = link.substring(link.lastIndexOf('/') + 1);
		assertTrue(name, name.endsWith(".jpg"));
		byte[] jpg = SendFileTest.read(SendFileTest.uploaded(name));
		java.awt.image.BufferedImage sent = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(jpg));
		assertEquals(320, sent.getWidth());
		assertEquals(240, sent.getHeight());
		assertEquals(Player.CLOSED, player.getState());
		assertSame(AppController.messageList, active());
		assertTrue(ChatTest.text(chat), ChatTest.text(chat).endsWith("File sent."));
	}

	@Test
	public void cancelBackAndSmallPhotos() throws Exception {
		SendFileTest.chatWithBob();
		CaptureForm form = preview();
		// LEFT_SOFT on the preview also takes a photo; on the photo screen it goes back to the
		// preview and drops the image.
		Phone.keys(Phone.LEFT_SOFT);
		CaptureSendScreen shown = photo(form);
		Phone.keys(Phone.LEFT_SOFT);
		waitFor("preview again", new Until() {
			public boolean done() {
				return active() instanceof CaptureForm;
			}
		});
		assertNull(CaptureForm.getImage(form));

		byte[] small = new byte[4000];
		int n = getClass().getResourceAsStream("/res/img/ymsgOnline.png").read(small);
		byte[] png = new byte[n];
		System.arraycopy(small, 0, png, 0, n);
		// A picture smaller than the screen is kept at its own size by captureAndSend.
		CaptureForm.setImageBytes(form, png);
		shown.captureAndSend();
		Image original = Image.createImage(png, 0, n);
		assertEquals(original.getWidth(), CaptureForm.getImage(form).getWidth());
		assertEquals(original.getHeight(), CaptureForm.getImage(form).getHeight());

		Phone.keys(Phone.LEFT_SOFT);
		Phone.keys(Phone.RIGHT_SOFT);
		assertSame(AppController.messageList, active());
	}

	@Test
	public void starSwitchesTheCameraAndThePreviewGoesOn() throws Exception {
		SendFileTest.chatWithBob();
		CaptureForm form = preview();
		Phone.keys('*');
		Player player = (Player) field(form, CaptureForm.class, "player");
		assertEquals("capture://devcam1", field(player, player.getClass(), "locator"));
		assertEquals(Player.STARTED, player.getState());
		Phone.keys(Phone.RIGHT_SOFT);
		assertSame(AppController.messageList, active());
	}
}
