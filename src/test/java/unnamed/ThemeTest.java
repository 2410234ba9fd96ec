/*
 * Loads theme files through the Settings theme item and the file browser. A file that fails to
 * load shows an error and leaves the current theme untouched. A valid file recolours the screens
 * and is stored as the theme setting, which the next start applies again. Test b follows a, which
 * must leave no theme name set.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;

import shm.mobile.shMessengerPlatinum.Main;

/** Theme: Settings, "Set theme...", a .shtheme file from the phone's file system. */
@RunWith(InPhone.class)
public class ThemeTest {
	static void writeFile(String name, byte[] data) throws Exception {
		// Files go into the c/ folder under the fsroot property, the root the file browser lists
		// first.
		File file = new File(System.getProperty("fsroot"), "c/" + name);
		file.deleteOnExit(); // other tests browse c/ too
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	static void setTheme(String file) {
		// Settings may already be open, so the form is opened only when another screen is active.
		if (!(active() instanceof SettingsForm))
			SettingsTest.settings();
		// Item 3 of Settings opens the file browser for the theme.
		focus((SettingsForm) active(SettingsForm.class), 3);
		Phone.keys(Phone.SELECT);
		StatusTest.pickFile(file);
	}

	@Test
	public void aBrokenThemeFileShowsAnErrorAndKeepsTheTheme() throws Exception {
		int color = Theme.backgroundColor;
		writeFile("broken.shtheme", new byte[] { 0, 9, 1, 2 });
		setTheme("broken.shtheme");
		assertEquals("Error loading theme!", dialog());
		Phone.keys(Phone.RIGHT_SOFT);
		assertNull(Theme.getThemeName());
		assertEquals(color, Theme.backgroundColor);
		assertNotNull(Theme.sprite);
	}

	@Test
	public void bThemeFileRedrawsTheScreensAndIsRestoredAtTheNextStart() throws Exception {
		// the default theme with another first colour (the colours are the last 27 bytes)
		byte[] theme = Files.readAllBytes(new File("src/main/resources/shm/mobile/shGUI/themes/default.shtheme").toPath());
		// The three bytes 0x12, 0x34 and 0x56 form the colour 0x123456 that fillColor and
		// backgroundColor are checked against.
		theme[theme.length - 27] = 0x12;
		theme[theme.length - 26] = 0x34;
		theme[theme.length - 25] = 0x56;
		writeFile("blue.shtheme", theme);
		setTheme("blue.shtheme");
		assertTrue(Phone.waitFor(new Until() {
			public boolean done() {
				return "file:///c/blue.shtheme".equals(Theme.getThemeName())
						&& MainScreen.getInstance().fillColor == 0x123456;
			}
		}));
		Phone.keys(Phone.RIGHT_SOFT);
		form();
		menu("Exit");
		String records = SettingsTest.records();
		assertTrue(records, records.contains("theme=file:///c/blue.shtheme\n"));
		// the next start: settings from the store, then the theme they name
		Theme.setTheme(null);
		SettingsTest.loadSettings();
		Theme.setTheme((String) Main.settings.get("theme"));
		assertTrue(Phone.waitFor(new Until() {
			public boolean done() {
				return "file:///c/blue.shtheme".equals(Theme.getThemeName()) && Theme.backgroundColor == 0x123456;
			}
		}));
	}
}
