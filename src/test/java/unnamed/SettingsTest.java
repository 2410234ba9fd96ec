/*
 * Exercises the Settings form through key presses. The sound box decides whether an incoming
 * message plays the message sound. Changing the connection type while signed in asks before
 * disconnecting. Settings written to the RMS store on Exit are read back through Main's private
 * loadSettings. The tests share one phone and gateway and rely on name order: b leaves the type at
 * HTTP, so c expects a sixth form item and a stored connType=1.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

import shm.mobile.shMessengerPlatinum.Main;

/** The Settings form, its Set and what reads the settings. Runs in name order. */
@RunWith(InPhone.class)
public class SettingsTest {
	static SettingsForm settings() {
		menu("Settings");
		return (SettingsForm) active(SettingsForm.class);
	}

	/** Picks Direct (0) or HTTP (1) in the Connection type list. */
	static void connType(SettingsForm form, int type) {
		// Item 4 is the connection list. SELECT opens it, UP lands on Direct, DOWN on HTTP, and
		// the last SELECT picks the entry.
		focus(form, 4);
		Phone.keys(Phone.SELECT, type == 1 ? Phone.DOWN : Phone.UP, Phone.SELECT);
	}

	static String lastSound() {
		// A reflective read of Main's private currentSound, which the tests compare with the
		// message sound path.
		return (String) field(Main.instance, Main.class, "currentSound");
	}

	static void messageFromBob(final String text) throws Exception {
		// The peer sends a network-0 message record. The wait ends once the gateway has logged the
		// text and a chat with the sender exists. The one-second pause gives the client time to
		// react before callers inspect the result.
		StatusTest.bob.send("0MSG\0alice\0" + text);
		assertTrue(Phone.waitFor(new Until() {
			public boolean done() {
				return Gateway.logged(text) && AppController.findChat(0, "bob") != null;
			}
		}));
		Phone.pause(1000);
	}

	@Test
	public void aSoundUntickedSilencesTheMessageSound() throws Exception {
		StatusTest.online();
		SettingsForm form = settings();
		focus(form, 0);
		// Item 0 is the sound box. SELECT toggles it and the left soft key applies the form, so
		// the stored sound becomes "false".
		Phone.keys(Phone.SELECT, Phone.LEFT_SOFT);
		assertEquals("false", Main.settings.get("sound"));
		onRoster();
		messageFromBob("first");
		// Only the message sound is ruled out, since other sounds may have played since sign-in.
		assertFalse("/res/snd/message.wav".equals(lastSound()));

		// A second toggle ticks sound back on, which test c relies on as its starting state.
		focus(settings(), 0);
		Phone.keys(Phone.SELECT, Phone.LEFT_SOFT);
		onRoster();
		messageFromBob("second");
		assertEquals("/res/snd/message.wav", lastSound());
	}

	@Test
	public void bTypeChangeWhileSignedInAsksFirst() throws Exception {
		StatusTest.online();
		SettingsForm form = settings();
		connType(form, 1);
		// Choosing HTTP adds a sixth item, the delay list, and choosing Direct removes it again,
		// all before anything is saved.
		assertEquals(6, form.getItemCount());
		connType(form, 0);
		assertEquals(5, form.getItemCount());
		connType(form, 1);
		// Applying an HTTP change while signed in asks first. The right soft key declines, which
		// keeps the form, the link and connType "0" and drops the extra item.
		Phone.keys(Phone.LEFT_SOFT);
		assertEquals("Changing connection type will disconnect the application. Continue?", dialog());
		Phone.keys(Phone.RIGHT_SOFT);
		Phone.pause(500);
		assertSame(form, MainScreen.getInstance().getActiveScreen());
		assertEquals(5, form.getItemCount());
		assertNotNull(Main.link);
		assertEquals("0", Main.settings.get("connType"));

		connType(form, 1);
		// This time the left soft key accepts. The link is closed, the gateway logs a CLOSE and
		// connType becomes "1".
		Phone.keys(Phone.LEFT_SOFT);
		dialog();
		Phone.keys(Phone.LEFT_SOFT);
		assertTrue(Phone.waitFor(new Until() {
			public boolean done() {
				return Main.link == null && Gateway.logged("session ended (CLOSE)");
			}
		}));
		assertEquals("1", Main.settings.get("connType"));
	}

	@Test
	public void cSettingsSurviveExitAndRestart() throws Exception {
		SettingsForm form = settings();
		assertEquals(6, form.getItemCount());
		focus(form, 5);
		// Item 5 is the delay list. One DOWN moves from the default 10000 ms to the entry stored
		// as 20000 and shown as "20 seconds".
		Phone.keys(Phone.SELECT, Phone.DOWN, Phone.SELECT);
		focus(form, 0);
		// SELECT unticks sound, two DOWNs reach the backlight box and SELECT ticks it, then the
		// left soft key applies everything.
		Phone.keys(Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.LEFT_SOFT);
		assertEquals("20000", Main.settings.get("httpDelay"));
		menu("Exit");
		// Exit writes each setting as its own key=value record, which is what the contains checks
		// look for.
		String records = records();
		assertTrue(records, records.contains("sound=false\n") && records.contains("backlight=true\n")
				&& records.contains("connType=1\n") && records.contains("httpDelay=20000\n"));

		// the next start reads them back
		loadSettings();
		// A fresh SettingsForm, built after loadSettings, must show the values read back from the
		// store.
		form = new SettingsForm(MainScreen.getInstance());
		assertEquals(6, form.getItemCount());
		assertFalse(((CheckBoxItem) field(form, SettingsForm.class, "soundItem")).isChecked());
		assertTrue(((CheckBoxItem) field(form, SettingsForm.class, "backlightItem")).isChecked());
		assertEquals("20 seconds", ((ChoiceList) field(form, SettingsForm.class, "delayList")).getSelectedItem());
	}

	/** The records of the RMS store "settings", once Exit has written it. */
	static String records() throws Exception {
		// Waits until Exit has created at least one record store, then pauses so the write can
		// finish before the store is opened.
		assertTrue(Phone.waitFor(new Until() {
			public boolean done() {
				String[] stores = RecordStore.listRecordStores();
				return stores != null && stores.length > 0;
			}
		}));
		Phone.pause(500);
		RecordStore store = RecordStore.openRecordStore("settings", false);
		String records = "";
		// RMS record ids start at 1, so the loop runs from 1 to getNumRecords and appends one line
		// per record.
		for (int i = 1; i <= store.getNumRecords(); i++)
			records += new String(store.getRecord(i)) + "\n";
		store.closeRecordStore();
		return records;
	}

	/** What the next start does first: the settings read back from the store. */
	static void loadSettings() throws Exception {
		// Clearing first means every value checked afterwards comes from the store, not from what
		// this run left in memory.
		Main.settings.clear();
		Method load = Main.class.getDeclaredMethod("loadSettings");
		load.setAccessible(true);
		load.invoke(null);
	}
}
