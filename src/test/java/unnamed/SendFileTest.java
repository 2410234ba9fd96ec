/*
 * Tests sending a file from a chat. signIn creates bob and signs alice in on Yahoo! only once per
 * class run, keeping bob static. chatWithBob opens bob's chat from the roster only when none
 * exists, then waits for its tab. browse opens the file browser at its roots. uploaded names where
 * the gateway puts an upload, and read waits for that file before returning its bytes.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;


/** Chat: Send file...; its sign-in and upload helpers serve CaptureTest and WebcamTest. */
@RunWith(InPhone.class)
public class SendFileTest {
	static Peer bob;

	/** bob on the gateway; alice signs in on the services form (Yahoo! ticked): the roster shows. */
	static void signIn() throws Exception {
		if (bob == null) {
			bob = new Peer("bob", "bob123", "bob", "bob-y");
			Phone.signIn("alice", "alice123", "alice", "alice-y");
			onRoster();
		}
	}

	/** Signs in and opens bob's chat from the roster. */
	static ChatScreen chatWithBob() throws Exception {
		if (AppController.findChat(0, "bob") == null) {
			signIn();
			// Select opens the group, Down moves to bob, and Select opens his chat; this assumes
			// the group starts closed with bob as its first entry.
			Phone.keys(Phone.SELECT, Phone.DOWN, Phone.SELECT);
		}
		final ChatScreen chat = AppController.findChat(0, "bob");
		assertNotNull(chat);
		waitFor("chat", new Phone.Until() {
			public boolean done() {
				// The chat is ready when nothing is over it and its tab is the message list's
				// active one.
				return top() == null && field(AppController.messageList, TabBar.class, "activeTab") == chat;
			}
		});
		return chat;
	}

	static File uploaded(String name) {
		// Uploads land in uploads/alice/ in the directory that holds the phone's file root.
		return new File(new File(System.getProperty("fsroot")).getParentFile(), "uploads/alice/" + name);
	}

	static byte[] read(final File file) throws Exception {
		waitFor(file.toString(), new Phone.Until() {
			public boolean done() {
				return file.exists();
			}
		});
		// The file can exist before it is fully written, so the short pause comes before its
		// length is read.
		Phone.pause(300);
		byte[] b = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		new java.io.DataInputStream(in).readFully(b);
		in.close();
		return b;
	}

	/** Opens Send file... and waits for the roots. */
	static FileBrowser browse() {
		menu("Send file...");
		FileBrowser browser = (FileBrowser) active(FileBrowser.class);
		listed(browser, "c/");
		return browser;
	}

	@Test
	public void sendFileUploadsTheChosenFileAndSendsTheLink() throws Exception {
		// 40960 bytes is shown as 40.0KB in the chat. The i / 256 term breaks the 256-byte period,
		// so byte 256 is 1 (1792 + 1 truncated) while byte 0 is 0.
		byte[] data = new byte[40960];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7 + i / 256);
		File c = new File(System.getProperty("fsroot"), "c");
		FileOutputStream out = new FileOutputStream(new File(c, "notes.bin"));
		out.write(data);
		out.close();
		ChatScreen chat = chatWithBob();

		FileBrowser browser = browse();
		Phone.keys(Phone.SELECT);
		listed(browser, "..");
		pick(browser, "notes.bin");
		assertArrayEquals(data, read(uploaded("notes.bin")));
		assertEquals("0MSG\0alice\0http://fs.chat.example/fileTransfer/alice/notes.bin",
				bob.expect("0MSG\0alice\0http://"));
		assertTrue(ChatTest.text(chat), ChatTest.text(chat).endsWith("Sending file (40.0KB)...\nFile sent."));
		assertSame(AppController.messageList, active());
		assertTrue(Gateway.logged("IN  upload alice/notes.bin 40960 bytes (session "));
	}

	@Test
	public void refusedRootShowsAccessDenied() throws Exception {
		chatWithBob();
		// The directory is created so it is listed, then deleted once the listing is built, so
		// opening it fails with the access message.
		File gone = new File(System.getProperty("fsroot"), "gone");
		gone.mkdirs();
		FileBrowser browser = browse();
		gone.delete();
		pick(browser, "gone/");
		assertEquals("Access denied.", dialog());
		waitFor("dialog closes", new Phone.Until() {
			public boolean done() {
				return top() == null;
			}
		});
		assertSame(browser, active());
		// The right soft key leaves the browser and returns to the message list.
		Phone.keys(Phone.RIGHT_SOFT);
		assertSame(AppController.messageList, active());
	}
}
