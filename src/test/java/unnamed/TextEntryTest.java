/*
 * Types into fields of the services form through simulated key presses. Digit keys give multi-tap
 * letters, '#' steps through the input modes shown in the message bar, and '*' opens the character
 * picker. SELECT opens the full TextBox editor, while LEFT, RIGHT and key code -8 move the caret
 * and delete. field prepares a focused, empty field for each test, and press fires a TextBox
 * command straight at its listener.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Multi-tap keys, modes, the character picker and the full editor, on the services form. */
@RunWith(InPhone.class)
public class TextEntryTest {
	static TextField field(int n) {
		assertTrue(Phone.waitFor(new Until() {
			public boolean done() {
				return MainScreen.getInstance() != null && MainScreen.getInstance().getActiveScreen() == AppController.menuScreen;
			}
		}));
		// leaving and coming back refocuses the field, which starts it in abc
		Phone.keys(Phone.DOWN, Phone.UP, Phone.UP);
		// From item 0, n DOWNs reach item n: 0 is the username field and 1 the password field.
		for (int i = 0; i < n; i++)
			Phone.keys(Phone.DOWN);
		TextField f = (TextField) focused(AppController.menuScreen);
		// Emptied so every test starts from known text.
		f.setText("");
		return f;
	}

	static String bar() {
		// The private bar text, which names the current input mode: abc, Abc, ABC or 123.
		return (String) Phone.field(MainScreen.getInstance(), MainScreen.class, "messageText");
	}

	static TextBox editor() {
		assertTrue(Phone.waitFor(new Until() {
			public boolean done() {
				return Phone.current() instanceof TextBox;
			}
		}));
		return (TextBox) Phone.current();
	}

	static void backOnCanvas() {
		assertTrue(Phone.waitFor(new Until() {
			public boolean done() {
				return Phone.current() == MainScreen.getInstance().getCanvas();
			}
		}));
	}

	/** What the soft key carrying the Displayable's command does: its CommandListener gets the command. */
	static void press(Displayable d, String label) throws Exception {
		// Both methods are declared on Displayable but not public, so reflection opens them. Every
		// command with a matching label is fired; a label that matches nothing does nothing.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		java.util.Vector v = (java.util.Vector) commands.invoke(d);
		for (int i = 0; i < v.size(); i++)
			if (((Command) v.elementAt(i)).getLabel().equals(label))
				((CommandListener) listener.invoke(d)).commandAction((Command) v.elementAt(i), d);
	}

	@Test
	public void multiTapModesPickerAndEditorFillTheField() throws Exception {
		TextField f = field(0);
		// Two taps of 4 and an 800 ms gap commit h. Three more taps give i, which already shows in
		// getText while it is still cycling.
		Phone.keys('4', '4');
		Phone.pause(800);
		Phone.keys('4', '4', '4');
		assertEquals("hi", f.getText());
		// '#' steps the mode from abc to Abc, and the next '#' steps it to ABC.
		Phone.keys('#');
		assertEquals("Abc", bar());
		Phone.pause(1300);
		Phone.keys('#');
		assertEquals("ABC", bar());
		// In ABC two taps of 2 give B. In 123 each tap of 2 adds a digit, so the text becomes
		// hiB22.
		Phone.keys('2', '2');
		Phone.keys('#');
		assertEquals("123", bar());
		Phone.keys('2', '2');
		assertEquals("hiB22", f.getText());
		Phone.keys('*');
		assertTrue(Phone.field(MainScreen.getInstance(), MainScreen.class, "overlayScreen") instanceof CharPicker);
		// Two RIGHTs from the picker's first cell select the third character, an apostrophe here.
		// SELECT closes the picker and inserts it.
		Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.SELECT);
		assertNull(Phone.field(MainScreen.getInstance(), MainScreen.class, "overlayScreen"));
		assertEquals("hiB22'", f.getText());

		// SELECT on a text field opens a TextBox titled with the field label and holding its text.
		// OK writes the edited string back.
		Phone.keys(Phone.SELECT);
		TextBox box = editor();
		assertEquals("shMessenger Username:", box.getTitle());
		assertEquals("hiB22'", box.getString());
		box.setString("alice");
		press(box, "OK");
		backOnCanvas();
		assertEquals("alice", f.getText());
	}

	@Test
	public void modesCycleAndCapitalOnlyLastsOneLetter() throws Exception {
		TextField f = field(0);
		// Four presses of '#' from abc come back to abc, so the cycle has four modes.
		Phone.keys('#', '#', '#', '#');
		assertEquals("abc", bar());
		// '#' picks Abc and 7 gives P. After the pause the mode has fallen back to abc, so the
		// next 7 gives p, 0 gives a space and two taps of 1 give a comma.
		Phone.keys('#', '7');
		Phone.pause(1400);
		Phone.keys('7', '0', '1', '1');
		Phone.pause(1400);
		assertEquals("Pp ,", f.getText());
		// Three presses of '#' from abc reach 123, where each 9 is a plain digit.
		Phone.keys('#', '#', '#', '9', '9');
		assertEquals("123", bar());
		assertEquals("Pp ,99", f.getText());
	}

	@Test
	public void caretMovesWrapAndDeleteRemovesBeforeIt() throws Exception {
		TextField f = field(0);
		f.setText("abc");
		// LEFT from caret 0 wraps to the end, 3, and RIGHT from the end wraps back to 0.
		Phone.keys(Phone.LEFT);
		assertEquals(3, f.caretPos);
		Phone.keys(Phone.RIGHT);
		assertEquals(0, f.caretPos);
		// RIGHT moves the caret to 1 and key code -8 deletes the a before it, leaving bc with the
		// caret at 0.
		Phone.keys(Phone.RIGHT, -8);
		assertEquals("bc", f.getText());
		// 2 starts cycling an a at caret 0. LEFT first commits it, leaving the caret after it at 1
		// instead of moving.
		Phone.keys('2');
		Phone.keys(Phone.LEFT);
		assertEquals("committed, not moved", "abc", f.getText());
		assertEquals(1, f.caretPos);
		// -8 while 3 is still cycling drops only that pending letter.
		Phone.keys('3', -8);
		assertEquals("the letter still cycling goes", "abc", f.getText());
		assertEquals(1, f.caretPos);
	}

	@Test
	public void passwordFieldOpensThePasswordEditor() throws Exception {
		TextField f = field(1);
		assertTrue(f instanceof PasswordField);
		// On the password field one tap of 5 gives j. SELECT then opens a TextBox with the
		// PASSWORD constraint holding that text.
		Phone.keys('5');
		Phone.keys(Phone.SELECT);
		TextBox box = editor();
		assertEquals(javax.microedition.lcdui.TextField.PASSWORD, box.getConstraints());
		assertEquals("j", box.getString());
		press(box, "OK");
		backOnCanvas();
	}
}
