/*
 * Exercises the chat tabs over a live session with the peer bob, plus rules run on tabs opened
 * directly. signIn signs in only when Main.link is null, so one session serves every test in the
 * JVM. The helpers read private fields by reflection. text renders the chat box, turning smiley
 * images into [n] and wrap marks back into plain text, and toTab and openBobFromRoster move by
 * keys. keysWhilePromptIsLaidOut holds MainScreen's lock around a key sequence. Tests cover
 * messaging, hidden-chat notices, menu extras, New IM, smileys, tab switching and closing,
 * wrapping and links.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.io.DataInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import shm.mobile.shMessengerPlatinum.Main;

/** The chat, its extras and New IM against the stand-in, and the rules of the chat tabs. */
@RunWith(InPhone.class)
public class ChatTest {
	/**
	 * Set by the first signIn and shared with other test classes, which may replace it after
	 * closing its connection.
	 */
	static Peer bob;

	static BaseScreen tab() {
		return (BaseScreen) field(AppController.messageList, TabBar.class, "activeTab");
	}

	/** Bob (Yahoo! bob) signs in, then alice on the phone, on the services form as a user does. */
	static void signIn() throws Exception {
		// A live link means some earlier test already signed in, so the peer and roster are
		// reused.
		if (Main.link != null)
			return;
		bob = new Peer("bob", "bob123", "bob", "bob-y");
		Phone.signIn("alice", "alice123", "alice", "alice-y");
		onRoster();
	}

	/** The conversation as shown: text, with [n] for the image of smiley n. */
	static String text(ChatScreen chat) {
		StringBuffer b = new StringBuffer();
		Vector items = (Vector) field(field(chat, ChatScreen.class, "chatBox"), TextArea.class, "items");
		Image[] smileys = (Image[]) field(null, ChatScreen.class, "smileyImages");
		// Each item is checked both ways: a text token adds its buffer, and an item that is one of
		// the smiley images adds its index in brackets, matched by identity.
		for (int i = 0; i < items.size(); i++) {
			Object o = items.elementAt(i);
			if (o instanceof TextToken)
				b.append(((TextToken) o).buffer.toString());
			for (int s = 0; s < smileys.length; s++)
				if (o == smileys[s])
					b.append("[" + s + "]");
		}
		// The box marks a wrap at a space with NUL and a wrap inside a word with \1; this turns
		// both back into the text as sent.
		return b.toString().replace('\0', ' ').replace("\1", "");
	}

	static void waitText(final ChatScreen chat, final String part) {
		waitFor("chat shows " + part + " in " + text(chat), new Phone.Until() {
			public boolean done() {
				return text(chat).indexOf(part) >= 0;
			}
		});
	}

	/** The moving message in the top corner, while it shows. */
	static String toast() {
		// Empty while no message is pending, so waitToast can compare with equals.
		return MainScreen.isMessagePending(MainScreen.getInstance())
				? (String) field(MainScreen.getInstance(), MainScreen.class, "messageText") : "";
	}

	static void waitToast(final String text) {
		waitFor("message " + text, new Phone.Until() {
			public boolean done() {
				return toast().equals(text);
			}
		});
	}

	/** Moves to the tab with the arrow key. */
	static void toTab(BaseScreen t, int key) {
		for (int i = 0; tab() != t; i++) {
			// Eight presses without reaching the tab fail the test instead of looping forever.
			assertTrue("at tab " + tab().getTitle() + ", top " + top(), i < 8);
			Phone.keys(key);
		}
	}

	/** Opens the chat with bob from the roster: expand the group, down to bob, select. */
	static ChatScreen openBobFromRoster() {
		toTab(AppController.contactList, Phone.LEFT);
		// Moves down until the first group's header has the focus, expands it if its checked flag
		// is off, then opens its first shown member, which these tests expect to be bob.
		while (!(AppController.contactList.isFocusOnGroup() && AppController.contactList.getFocusedItem() == AppController.contactList.getItem(0, -1)))
			Phone.keys(Phone.DOWN);
		if (!((MenuItem) AppController.contactList.getItem(0, -1)).checked)
			Phone.keys(Phone.SELECT);
		Phone.keys(Phone.DOWN, Phone.SELECT);
		waitFor("chat tab", new Phone.Until() {
			public boolean done() {
				return tab() instanceof ChatScreen;
			}
		});
		return (ChatScreen) tab();
	}

	/** Entry id of the pak (from 1) as the image the chat shows for that smiley. */
	static boolean isPakImage(Image shown, int id) throws Exception {
		DataInputStream in = new DataInputStream(ChatTest.class.getResourceAsStream("/res/img/smileys/smileys.pak"));
		// The pak is a run of entries, each an unsigned big-endian 16-bit length followed by that
		// many image bytes; for id 3 the loop skips two entries, for id 1 none.
		for (int i = 1; i < id; i++)
			in.skipBytes(in.readUnsignedShort());
		byte[] b = new byte[in.readUnsignedShort()];
		in.readFully(b);
		Image pak = Image.createImage(b, 0, b.length);
		int w = pak.getWidth(), h = pak.getHeight();
		// A size mismatch fails early; otherwise every ARGB pixel of both images must agree.
		if (shown.getWidth() != w || shown.getHeight() != h)
			return false;
		int[] p = new int[w * h], q = new int[w * h];
		pak.getRGB(p, 0, w, 0, 0, w, h);
		shown.getRGB(q, 0, w, 0, 0, w, h);
		return java.util.Arrays.equals(p, q);
	}

	@Test
	public void job5ChatSendsReceivesAndNotifiesWhileHidden() throws Exception {
		signIn();
		ChatScreen chat = openBobFromRoster();
		assertEquals("bob", chat.getTitle());
		((TextField) focused(chat)).setText("hi :)");
		Phone.keys(Phone.SELECT);
		assertEquals("0MSG\0alice\0hi :)", bob.expect("0MSG\0"));
		// The line shows a new line, the sender, the time as two digits, a colon and two digits,
		// and the ':)' as smiley image 1.
		assertTrue(text(chat), text(chat).matches("(?s).*\nalice \\(\\d\\d:\\d\\d\\)> hi \\[1\\]"));
		assertEquals("", ((TextField) focused(chat)).getText());

		// what the other side's chat shows for it: the smiley's image out of smileys.pak
		bob.send("0MSG\0alice\0hi :)");
		waitText(chat, "bob (");
		Vector items = (Vector) field(field(chat, ChatScreen.class, "chatBox"), TextArea.class, "items");
		// The last item is the image itself, compared pixel by pixel with entry 1 of the pak.
		assertTrue(isPakImage((Image) items.lastElement(), 1));

		Phone.keys(Phone.LEFT);
		assertSame(AppController.contactList, tab());
		// With the roster tab in front, an incoming message raises a toast and a sound, and is
		// still added to the hidden chat.
		bob.send("0MSG\0alice\0are you there?");
		waitToast("Msg. from bob");
		assertEquals("/res/snd/message.wav", field(Main.instance, Main.class, "currentSound"));
		waitText(chat, "> are you there?");
		Phone.keys(Phone.RIGHT);
		assertSame(chat, tab());

		menu("Close");
		waitFor("tab closed", new Phone.Until() {
			public boolean done() {
				return tab() == AppController.contactList && AppController.findChat(0, "bob") == null;
			}
		});
	}

	@Test
	public void job6ChatExtras() throws Exception {
		signIn();
		// The trailing 1 in this status line is expected to show as status 2 in the roster; the
		// bytes sent next become the avatar.
		bob.send("STATUS\0Out to lunch\0" + "1");
		byte[] png = new byte[8000];
		int n = getClass().getResourceAsStream("/res/img/msnBusy.png").read(png);
		final byte[] icon = java.util.Arrays.copyOf(png, n);
		bob.sendData(icon);
		waitFor("bob busy", new Phone.Until() {
			public boolean done() {
				return AppController.contactList.getBuddyStatus(0, "bob") == 2;
			}
		});
		ChatScreen chat = openBobFromRoster();
		menu("BUZZ");
		assertEquals("0BUZZ\0alice", bob.expect("0BUZZ\0"));
		waitText(chat, "BUZZ!!!");
		bob.send("0BUZZ\0alice");
		waitText(chat, "BUZZ!!!\nBUZZ!!!");

		menu("Show Status");
		waitText(chat, "*STATUS: \" Out to lunch \"");
		menu("Spy");
		waitText(chat, "*SPY: online (busy), status \"Out to lunch\"");
		menu("View Icon");
		waitFor("avatar", new Phone.Until() {
			public boolean done() {
				return field(chat(), ChatScreen.class, "avatar") != null;
			}
		});
		// The avatar is compared with the decoded icon by height only.
		assertEquals(Image.createImage(icon, 0, n).getHeight(), ((Image) field(chat, ChatScreen.class, "avatar")).getHeight());

		menu("Insert smiley...");
		assertTrue(top() instanceof SmileySelectorScreen);
		Phone.keys(Phone.RIGHT, Phone.DOWN, Phone.SELECT); // cell 9: smiley 10
		assertNull(top());
		assertEquals(":p", ((TextField) focused(chat)).getText());
		menu("Close");
	}

	@Test
	public void job6TappingASmileyPicksTheCellDrawnThere() throws Exception {
		signIn();
		ChatScreen chat = openChat(0, "carol");
		menu("Insert smiley...");
		BaseScreen picker = (BaseScreen) top();
		LoadingCanvas canvas = (LoadingCanvas) MainScreen.getInstance().getCanvas();
		// cell 19 (column 2, row 3) is drawn at 4 + 20 * column, 4 + 20 * row from the sheet's corner
		int x = picker.posX + ((Integer) field(picker, SmileySelectorScreen.class, "scrollX")).intValue() + 4 + 40 + 17;
		// Both coordinates add 17 to the cell's corner, so the tap lands inside the cell after the
		// sheet's position and scroll are counted in.
		int y = picker.scrollOffsetY + ((Integer) field(picker, SmileySelectorScreen.class, "scrollY")).intValue() + 4 + 60 + 17;
		// The same point is tapped twice; afterwards the picker is gone and the field holds the
		// cell's code, which smileyCodes keeps under the smiley number, one more than the cell.
		canvas.pointerPressed(x, y);
		canvas.pointerReleased(x, y);
		canvas.pointerPressed(x, y);
		canvas.pointerReleased(x, y);
		assertNull(top());
		assertEquals(((String[]) field(null, ChatScreen.class, "smileyCodes"))[20], ((TextField) focused(chat)).getText());
		((TextField) focused(chat)).setText("");
		menu("Close");
	}

	static ChatScreen chat() {
		return (ChatScreen) AppController.findChat(0, "bob");
	}

	@Test
	public void job7NewImOpensATabOrSaysTheProtocolIsNotActive() throws Exception {
		signIn();
		toTab(AppController.contactList, Phone.LEFT);
		menu("IM", "New", "Yahoo!...");
		waitFor("prompt", new Phone.Until() {
			public boolean done() {
				return top() instanceof InputPrompt;
			}
		});
		((TextField) field(top(), InputPrompt.class, "inputField")).setText("carol");
		Phone.keys(Phone.LEFT_SOFT);
		waitFor("carol's tab", new Phone.Until() {
			public boolean done() {
				return tab() instanceof ChatScreen && tab().getTitle().equals("carol");
			}
		});
		Phone.keys(Phone.LEFT);
		menu("IM", "New", "MSN...");
		assertEquals("The chosen protocol is not active.", dialog());
		Phone.keys(Phone.RIGHT_SOFT);
		assertNull(top());
		// Removes carol's tab directly, leaving the tab bar as the test found it.
		AppController.messageList.removeTab(AppController.findChat(0, "carol"));
	}

	/** Opens New IM's Yahoo! prompt, holding its thread in pushScreen, before its layout, while keys is run. */
	static void keysWhilePromptIsLaidOut(Runnable keys) {
		toTab(AppController.contactList, Phone.LEFT);
		// MainScreen's lock is held until keys returns, so the prompt is on top but its layout
		// waits; callers check afterwards what the keys did.
		synchronized (field(null, MainScreen.class, "lock")) {
			menu("IM", "New", "Yahoo!...");
			waitFor("prompt", new Phone.Until() {
				public boolean done() {
					return top() instanceof InputPrompt;
				}
			});
			keys.run();
		}
	}

	@Test
	public void job7NewImPromptAnsweredWhileItIsLaidOut() throws Exception {
		signIn();
		keysWhilePromptIsLaidOut(new Runnable() {
			public void run() {
				((TextField) field(top(), InputPrompt.class, "inputField")).setText("frank");
				Phone.keys(Phone.LEFT_SOFT);
			}
		});
		waitFor("frank's tab", new Phone.Until() {
			public boolean done() {
				return tab() instanceof ChatScreen && tab().getTitle().equals("frank");
			}
		});
		menu("Close");
	}

	static ChatScreen openChat(int network, String id) {
		// show brings the new chat to the front, which the menu and key steps after it rely on.
		ChatScreen chat = AppController.openChat(network, id);
		chat.show();
		return chat;
	}

	@Test
	public void rulesSmileysMatchLongerCodesFirstAndThePickerKeepsItsCell() throws Exception {
		signIn();
		ChatScreen chat = openChat(0, "carol");
		chat.appendLine("", 0);
		chat.appendMessage("a ;) b :)) c :-?? d:-s;;)", 0);
		// Longer codes win: ':))' is smiley 21, not ':)' plus ')', and ':-??' is 89. 'd:-s;;)'
		// gives 17 for ':-s' and 5 for ';;)', with no space needed before a code.
		assertTrue(text(chat), text(chat).indexOf("> a [3] b [21] c [89] d[17][5]") > 0);

		TextField input = (TextField) focused(chat);
		menu("Insert smiley...");
		for (int i = ((Integer) field(top(), SmileySelectorScreen.class, "selectedIndex")).intValue(); i >= 0; i--)
			Phone.keys(Phone.UP); // up from the remembered cell, past the first one to the last: smiley 88
		Phone.keys(Phone.SELECT);
		menu("Insert smiley...");
		Phone.keys(Phone.SELECT); // the same cell again
		menu("Insert smiley...");
		Phone.keys(Phone.RIGHT, Phone.SELECT); // past the last cell: the first, smiley 1
		// The three picks append in order: smiley 88 twice, then smiley 1.
		assertEquals("8->8->:)", input.getText());
		input.setText("");
		menu("Close");
	}

	@Test
	public void rulesATappedTabTitleSelectsThatTab() throws Exception {
		signIn();
		TabBar tabs = AppController.messageList;
		openChat(0, "frank.longname");
		ChatScreen second = openChat(0, "grace.longname");
		openChat(0, "heidi.longname");
		int scrollX = ((Integer) field(tabs, TabBar.class, "scrollX")).intValue();
		// Three long titles push the strip left, so scrollX is negative and is added to the tab's
		// offset.
		assertTrue("strip scrolled: " + scrollX, scrollX < 0);
		// tabOffset is private; reflection gives the x of a tab within the strip before scrolling.
		Method left = TabBar.class.getDeclaredMethod("tabOffset", BaseScreen.class);
		left.setAccessible(true);
		// a tap on the second chat's title, 10 pixels into its tab as drawn
		int x = ((Integer) left.invoke(tabs, second)).intValue() + scrollX + 10;
		((LoadingCanvas) MainScreen.getInstance().getCanvas()).pointerPressed(x, tabs.posY + 4);
		assertSame(second, tab());
		menu("Close");
		menu("Close");
		menu("Close");
	}

	@Test
	public void rulesTabsSwitchCloseAndAreFoundPerNetwork() throws Exception {
		signIn();
		final TabBar tabs = AppController.messageList;
		final ChatScreen yahoo = openChat(0, "dave");
		final Object[] found = new Object[3];
		// Opening the same id on another network runs on its own thread, so a call that never
		// returns fails the test after three seconds instead of hanging it.
		Thread find = new Thread() { // the same id on another network
			public void run() {
				found[0] = openChat(1, "dave");
				found[1] = AppController.findChat(1, "dave");
				found[2] = AppController.findChat(2, "dave");
			}
		};
		find.start();
		find.join(3000);
		assertFalse("findChat does not return", find.isAlive());
		final ChatScreen msn = (ChatScreen) found[0];
		// Network 1 gets its own tab, findChat finds it there, and network 2 has none.
		assertNotSame(yahoo, msn);
		assertSame(msn, found[1]);
		assertNull(found[2]);

		assertSame(msn, tab());
		// Arrow keys stop at the ends of the strip; closing a middle tab activates the next one,
		// and closing the last activates the one before.
		Phone.keys(Phone.RIGHT); // the last tab stays
		assertSame(msn, tab());
		Phone.keys(Phone.LEFT);
		assertSame(yahoo, tab());
		toTab(AppController.contactList, Phone.LEFT);
		Phone.keys(Phone.LEFT); // the first tab stays
		assertSame(AppController.contactList, tab());
		toTab(yahoo, Phone.RIGHT);
		menu("Close"); // a middle tab: the next one takes its place
		assertSame(msn, tab());
		menu("Close"); // the last tab: the one before it
		assertSame(AppController.contactList, tab());
		assertNull(AppController.findChat(0, "dave"));
	}

	@Test
	public void rulesTextAreaWrapsAtSpacesOrInsideLongWordsAndOpensLinks() throws Exception {
		signIn();
		ChatScreen chat = openChat(0, "erin");
		TextArea box = (TextArea) field(chat, ChatScreen.class, "chatBox");
		String text = "the quick brown fox jumps over the lazy dog again and again "
				+ "Pneumonoultramicroscopicsilicovolcanoconiosis_and_then_some_more_letters end";
		// The long underscored word is wider than a line, so it must be broken inside the word as
		// well as at spaces.
		chat.appendLine(text, 0);
		// the line itself, whatever the stand-in's answer to the chat's status request put beside it
		String wrapped = null;
		Vector items = (Vector) field(box, TextArea.class, "items");
		// Keeps the text from 'the quick' on, since a status answer may sit before it in the same
		// token.
		for (int i = 0; i < items.size(); i++) {
			String line = ((TextToken) items.elementAt(i)).buffer.toString();
			if (line.indexOf("the quick") >= 0) // after a new line when the answer came first
				wrapped = line.substring(line.indexOf("the quick"));
		}
		assertTrue(wrapped.indexOf('\0') > 0 && wrapped.indexOf('\1') > 0);
		assertEquals(text, wrapped.replace('\0', ' ').replace("\1", ""));
		javax.microedition.lcdui.Font font = (javax.microedition.lcdui.Font) field(box, TextArea.class, "plainFont");
		String[] lines = wrapped.split("[\0\1]");
		for (int i = 0; i < lines.length; i++) {
			// Each piece must fit the content width less the padding on both sides.
			assertTrue(lines[i], font.stringWidth(lines[i]) + 2 * box.padding <= box.contentWidth);
			// After a break inside a word, the line before it plus the next character must
			// overflow, so the word is split as late as it can be.
			if (i > 0 && wrapped.charAt(wrapped.indexOf(lines[i]) - 1) == 1)
				assertTrue(lines[i - 1], font.stringWidth(lines[i - 1] + lines[i].charAt(0)) + 2 * box.padding > box.contentWidth);
		}
		assertTrue(lines.length >= 3);

		final Vector urls = new Vector();
		// the emulator's own message classes, as its host loads them: openUrl asks it for the URL
		ClassLoader host = ClassLoader.getSystemClassLoader();
		Class listener = host.loadClass("org.microemu.app.ui.MessageListener");
		// Adds a proxy listener to the emulator's Message class, loaded through the system class
		// loader, and records the third argument of each showMessage, which the checks below read
		// as the opened URL.
		host.loadClass("org.microemu.app.ui.Message").getMethod("addListener", listener).invoke(null,
				Proxy.newProxyInstance(host, new Class[] { listener }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						if (m.getName().equals("showMessage"))
							urls.addElement(args[2]);
						return null;
					}
				}));
		chat.appendMessage("see http://example.com/a or www.example.com/b :)", 0);
		// UP moves into the conversation with the last link selected and SELECT opens it; the
		// second UP moves to the earlier link.
		Phone.keys(Phone.UP, Phone.SELECT); // to the conversation: the last link is selected
		Phone.keys(Phone.UP, Phone.SELECT);
		waitFor("two links opened " + urls, new Phone.Until() {
			public boolean done() {
				return urls.size() == 2;
			}
		});
		assertTrue(urls.toString(), ((String) urls.elementAt(0)).endsWith(": http://www.example.com/b"));
		assertTrue(urls.toString(), ((String) urls.elementAt(1)).endsWith(": http://example.com/a"));
		Phone.keys(Phone.DOWN, Phone.DOWN);
		menu("Close");
	}
}
