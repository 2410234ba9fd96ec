package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import shm.mobile.shMessengerPlatinum.Main;

@RunWith(InPhone.class)
public class StartTest {
	@Test
	public void startShowsTheServicesFormWithDefaultsAndTheme() {
		assertTrue(Phone.waitFor(new Phone.Until() {
			public boolean done() {
				return MainScreen.getInstance() != null
						&& MainScreen.getInstance().getActiveScreen() == AppController.menuScreen;
			}
		}));
		assertSame(MainScreen.getInstance().getCanvas(), Phone.current());
		assertEquals("Configure IM services", AppController.menuScreen.getTitle());
		assertEquals("true", Main.settings.get("sound"));
		assertNotNull(Theme.frameImage);
	}
}
