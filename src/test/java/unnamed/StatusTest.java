package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;

import shm.mobile.shMessengerPlatinum.Main;

/** Set status and the display image, seen by bob, a buddy of alice on Yahoo!. */
@RunWith(InPhone.class)
public class StatusTest {
	static Peer bob;

	/** alice signed in on the phone, bob on his own client, the roster shown. */
	static void online() throws Exception {
		if (bob == null) {
			bob = new Peer("bob", "bob123", "bob", "bob-y");
			signIn("alice", "alice123", "alice", "alice-y");
			bob.expect("0LIST\0alice\0" + 0);
		}
		onRoster();
	}

	/** In the file browser just opened: the root c/, then the file with the name. */
	static void pickFile(String name) {
		FileBrowser browser = (FileBrowser) active(FileBrowser.class);
		listed(browser, "c/");
		Phone.keys(Phone.SELECT);
		listed(browser, "..");
		pick(browser, name);
	}

	/** Set Status, the n-th status of the list (the list is the second row). */
	static StatusChooserScreen chooseStatus(int n) {
		menu("Set Status");
		return choose((StatusChooserScreen) active(StatusChooserScreen.class), n);
	}

	static StatusChooserScreen choose(StatusChooserScreen form, int n) {
		focus(form, 1);
		Phone.keys(Phone.SELECT, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP);
		for (int i = 0; i < n; i++)
			Phone.keys(Phone.DOWN);
		Phone.keys(Phone.SELECT);
		return form;
	}

	@Test
	public void busyStatusReachesTheBuddy() throws Exception {
		online();
		chooseStatus(2);
		Phone.keys(Phone.LEFT_SOFT);
		bob.expect("0LIST\0alice\0" + 2 + "\0Busy");
		bob.send("0STREQ\0alice");
		assertEquals("0STATUS\0alice\0Busy", bob.expect("0STATUS\0"));
		onRoster();
	}

	@Test
	public void customStatusRowsAndTextKept() throws Exception {
		online();
		StatusChooserScreen form = chooseStatus(7);
		assertEquals(4, form.getItemCount());
		((TextField) focus(form, 2)).setText("at lunch");
		Phone.keys(Phone.DOWN, Phone.SELECT, Phone.LEFT_SOFT);
		assertEquals("0LIST\0alice\0" + 2 + "\0at lunch", bob.expect("0LIST\0alice\0"));
		assertEquals("at lunch", Main.settings.get("customStatus"));

		form = chooseStatus(7);
		assertEquals("at lunch", ((TextField) focus(form, 2)).getText());
		assertTrue(((CheckBoxItem) focus(form, 3)).isChecked());
		// a preset takes the custom rows away again (busy icon unticked first), the kept text stays
		Phone.keys(Phone.SELECT);
		choose(form, 1);
		assertEquals(2, form.getItemCount());
		Phone.keys(Phone.LEFT_SOFT);
		assertEquals("0LIST\0alice\0" + 0 + "\0Available", bob.expect("0LIST\0alice\0"));
		assertEquals("at lunch", Main.settings.get("customStatus"));
	}

	@Test
	public void displayImageIsWhatTheBuddysViewIconShows() throws Exception {
		online();
		File png = new File(System.getProperty("fsroot"), "c/me.png");
		Files.copy(new File("src/main/resources/res/img/ymsgBusy.png").toPath(), png.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		final long size = png.length();
		menu("Set Status");
		focus((StatusChooserScreen) active(StatusChooserScreen.class), 0);
		Phone.keys(Phone.SELECT);
		pickFile("me.png");
		assertTrue(Phone.waitFor(new Until() {
			public boolean done() {
				return Gateway.logged("display image of alice set (" + size + " bytes)");
			}
		}));
		assertSame(AppController.statusChooser, active(StatusChooserScreen.class));
		png.delete(); // other tests browse c/ too
		bob.send("0IMG\0alice");
		assertEquals("BIN " + (1 + "alice".length() + 1 + size), bob.expect("BIN "));
	}
}
