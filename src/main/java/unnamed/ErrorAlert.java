/*
 * Info dialog variant that shows the theme's error image and plays the error sound.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ErrorAlert extends InfoScreen {

	public final Image getImage() {
		return Theme.errorImage;
	}

	public final String getSoundPath() {
		return "/shm/mobile/shGUI/res/snd/sndError.wav";
	}
}
