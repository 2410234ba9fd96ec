/*
 * Abstract base for screens that need a background; paintBackground is the only drawing it adds,
 * and subclasses paint their content over it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BackgroundScreen extends BaseScreen {
	
	Image background = null;
	int fillColor = 16777215;

	BackgroundScreen() {
	}

	BackgroundScreen(BackgroundScreen parent) {
		super(parent);
	}

	/**
	 * Background image centred when present, else fillColor, white by default.
	 */
	protected void paintBackground(Graphics g) {

		if (Theme.backgroundImage != null) {
			g.drawImage(Theme.backgroundImage, posX + width / 2, posY + height / 2, Graphics.VCENTER | Graphics.HCENTER);
		} else {
			g.setColor(fillColor);
			g.fillRect(posX, posY, width, height);
		}
	}

	/**
	 * Empty default hook that subclasses may override.
	 */
	void update() {
	}
}
