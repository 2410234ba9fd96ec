package unnamed;

import javax.microedition.lcdui.Image;

public final class ErrorAlert extends InfoScreen {

	public final Image getImage() {
		return Theme.dividerImage;
	}

	public final String getSoundPath() {
		return "/shm/mobile/shGUI/res/snd/sndError.wav";
	}
}
