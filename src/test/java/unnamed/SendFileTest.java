package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

import shm.mobile.shMessengerPlatinum.Main;

/** Job 14 (chat: Send file...); its helpers serve CaptureTest and WebcamTest. */
@RunWith(InPhone.class)
public class SendFileTest {
	static Peer bob;

	static Object field(Object o, Class c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Object top() {
		return field(MainScreen.getInstance(), MainScreen.class, "topScreen");
	}

	static BaseScreen active() {
		return MainScreen.getInstance().getActiveScreen();
	}

	static void waitFor(String what, Phone.Until until) {
		assertTrue(what, Phone.waitFor(until));
	}

	/** Options, then the command with the label. */
	static void menu(String label) {
		Phone.keys(Phone.LEFT_SOFT);
		ChoiceMenu m = (ChoiceMenu) top();
		Vector items = (Vector) field(m, ChoiceMenu.class, "items6");
		for (int i = 0; !((Command2) items.elementAt(m.selectedIndex)).getLabel().equals(label); i++) {
			assertTrue("no command " + label, i < items.size());
			Phone.keys(Phone.DOWN);
		}
		Phone.keys(Phone.SELECT);
	}

	static void type(ItemList list, int n, String text) {
		Phone.keys(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP);
		for (int i = 0; i < n; i++)
			Phone.keys(Phone.DOWN);
		((TextField) field(list, ItemList.class, "selected")).setText(text);
	}

	static String text(TextArea area) {
		StringBuffer b = new StringBuffer();
		Vector items = (Vector) field(area, TextArea.class, "items");
		for (int i = 0; i < items.size(); i++)
			if (items.elementAt(i) instanceof TextToken)
				b.append(((TextToken) items.elementAt(i)).buffer);
		return b.toString();
	}

	/** Waits for a message dialog and returns its text. */
	static String dialog() {
		waitFor("dialog", new Phone.Until() {
			public boolean done() {
				return top() instanceof InfoDialog;
			}
		});
		return text((TextArea) field(top(), InfoDialog.class, "messageText"));
	}

	/** bob on the gateway; alice signs in on the services form (Yahoo! ticked): the roster shows. */
	static void signIn() throws Exception {
		if (bob == null) {
			bob = new Peer("bob", "bob123", "bob", "bob-y");
			waitFor("services form", new Phone.Until() {
				public boolean done() {
					return MainScreen.getInstance() != null && active() == AppController.menuScreen;
				}
			});
			type(AppController.menuScreen, 0, "alice");
			type(AppController.menuScreen, 1, "alice123");
			Phone.keys(Phone.DOWN, Phone.SELECT);
			type((LoginScreen) top(), 0, "alice");
			type((LoginScreen) top(), 1, "alice-y");
			menu("Set");
			menu("Sign in");
			waitFor("roster", new Phone.Until() {
				public boolean done() {
					return top() == null && active() == AppController.messageList && Main.link.isLoggedIn(0);
				}
			});
		}
	}

	/** Signs in and opens bob's chat from the roster. */
	static ChatScreen chatWithBob() throws Exception {
		if (AppController.findChat(0, "bob") == null) {
			signIn();
			Phone.keys(Phone.SELECT, Phone.DOWN, Phone.SELECT);
		}
		final ChatScreen chat = AppController.findChat(0, "bob");
		assertNotNull(chat);
		waitFor("chat", new Phone.Until() {
			public boolean done() {
				return top() == null && field(AppController.messageList, TabBar.class, "activeTab") == chat;
			}
		});
		return chat;
	}

	static String chatText(ChatScreen chat) {
		return text((TextArea) field(chat, ChatScreen.class, "chatBox"));
	}

	static File uploaded(String name) {
		return new File(new File(System.getProperty("fsroot")).getParentFile(), "uploads/alice/" + name);
	}

	static byte[] read(final File file) throws Exception {
		waitFor(file.toString(), new Phone.Until() {
			public boolean done() {
				return file.exists();
			}
		});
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
		waitFor("root list", new Phone.Until() {
			public boolean done() {
				return active() instanceof FileBrowser && ((FileBrowser) active()).getItemText(0) != null;
			}
		});
		return (FileBrowser) active();
	}

	static void pick(FileBrowser browser, String name) {
		while (!name.equals(browser.getItemText(browser.selectedIndex)))
			Phone.keys(Phone.DOWN);
		Phone.keys(Phone.SELECT);
	}

	@Test
	public void sendFileUploadsTheChosenFileAndSendsTheLink() throws Exception {
		byte[] data = new byte[40960];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7 + i / 256);
		File c = new File(System.getProperty("fsroot"), "c");
		FileOutputStream out = new FileOutputStream(new File(c, "notes.bin"));
		out.write(data);
		out.close();
		ChatScreen chat = chatWithBob();

		final FileBrowser browser = browse();
		assertEquals("c/", browser.getItemText(0));
		Phone.keys(Phone.SELECT);
		waitFor("c/ listed", new Phone.Until() {
			public boolean done() {
				return "..".equals(browser.getItemText(0));
			}
		});
		pick(browser, "notes.bin");
		assertArrayEquals(data, read(uploaded("notes.bin")));
		assertEquals("0MSG\0alice\0http://fs.chat.example/fileTransfer/alice/notes.bin",
				bob.expect("0MSG\0alice\0http://"));
		assertTrue(chatText(chat), chatText(chat).endsWith("Sending file (40.0KB)...\nFile sent."));
		assertSame(AppController.messageList, active());
		assertTrue(Gateway.logged("IN  upload alice/notes.bin 40960 bytes (session "));
	}

	@Test
	public void refusedRootShowsAccessDenied() throws Exception {
		chatWithBob();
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
		Phone.keys(Phone.RIGHT_SOFT);
		assertSame(AppController.messageList, active());
	}
}
