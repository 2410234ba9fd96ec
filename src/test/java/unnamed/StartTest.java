/*
 * Checks the first screen after launch. The services form is on the canvas with its title, and
 * sound, connection type and HTTP delay hold their defaults. The default theme has a frame image
 * and no theme file name, the username field comes first, all three service boxes are unticked,
 * and the title bar turns into a clock.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import shm.mobile.shMessengerPlatinum.Main;

@RunWith(InPhone.class)
public class StartTest {
	@Test
	public void startShowsTheServicesFormWithDefaultsAndTheme() {
		assertTrue(Phone.waitFor(new Until() {
			public boolean done() {
				return MainScreen.getInstance() != null
						&& MainScreen.getInstance().getActiveScreen() == AppController.menuScreen;
			}
		}));
		assertSame(MainScreen.getInstance().getCanvas(), Phone.current());
		assertEquals("Configure IM services", AppController.menuScreen.getTitle());
		assertEquals("true", Main.settings.get("sound"));
		assertEquals("0", Main.settings.get("connType"));
		assertEquals("10000", Main.settings.get("httpDelay"));
		assertNotNull(Theme.frameImage);
		assertNull(Theme.getThemeName());
		ConfigForm form = AppController.menuScreen;
		assertEquals("shMessenger Username:", field(focus(form, 0), TextField.class, "label"));
		assertFalse(form.toggles[0].isChecked() || form.toggles[1].isChecked() || form.toggles[2].isChecked());
		assertTrue(Phone.waitFor(new Until() {
			public boolean done() {
				// The title text is polled until it is two digits, a colon and two digits, such as
				// 09:41.
				return ((String) field(MainScreen.getInstance(), MainScreen.class, "titleText"))
						.matches("\\d\\d:\\d\\d");
			}
		}));
	}
}
