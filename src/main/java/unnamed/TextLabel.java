/*
 * Shows a single line of bold text that fills its area's width and is at least 20 pixels tall. It
 * draws a frame while active and calls the overridable activate hook on a tap or on key codes -5
 * and -42. The owner gets each key first.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextLabel extends Panel {

	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private String text = "";

	public TextLabel(Form parent, String text) {
		super(parent);
		this.text = text.toString();
		isReady();
	}

	public final boolean isReady() {
		width = areaWidth;
		// The label is the font height plus 4, but never below 20: a 14-pixel font gives 20, an
		// 18-pixel font gives 22. isReady always returns false.
		height = font.getHeight() > 16 ? font.getHeight() + 4 : 20;
		return false;
	}

	public final void paint(Graphics g) {
		if (!laidOut) {
			return;
		}
		if (active) {
			ScreenManager.drawFrame(g, posX, posY, width, height);
		}
		g.setColor(0);
		g.setFont(font);
		g.drawString(text, posX + 4, posY + height - 2, Graphics.BOTTOM | Graphics.LEFT);
	}

	public void activate() {
	}

	public final void pointerPressed(int x, int y) {
		activate();
	}

	public final void pointerReleased(int x, int y) {
	}

	public final boolean keyPressed(int key) {
		if ((owner != null) && owner.handleFireKey(key)) {
			return true;
		}
		if ((key == -5) || (key == -42)) {
			activate();
			return true;
		}
		return false;
	}

	public final boolean keyReleased(int key) {
		if ((owner != null) && (owner.updateScrollBar())) {
			return true;
		}
		return false;
	}
}
