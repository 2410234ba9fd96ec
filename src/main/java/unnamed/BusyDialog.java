/*
 * Shows a small centred popup with a bold message and the theme's busy sprite under it. The first
 * show pushes it onto the display and starts one RefreshThread2 for it; later calls while it is
 * shown only change the text and re-centre it. dismiss clears the started flag, which isStarted
 * exposes, and pops it from the display.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BusyDialog extends BaseScreen {
	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private String text;
	private boolean started;

	private RefreshThread2 thread;

    BusyDialog() {
		this.title = "BusyDialog"; 
    }

	protected final void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		// centre the dialog on the display
		this.scrollOffsetX = BaseScreen.display.scrollOffsetX + (BaseScreen.display.contentWidth - this.contentWidth) / 2;
		// For example, a display 240 px wide at offset 0 and a dialog 116 px wide give an x offset
		// of 62.
		this.scrollOffsetY = BaseScreen.display.scrollOffsetY + (BaseScreen.display.contentHeight - this.contentHeight) / 2;
	}

	final boolean layout() {
		int textWidth = font.stringWidth(this.text);
		// Width is the text width plus 16, but text narrower than 16 px gives a fixed 32; e.g. 100
		// px text gives 116. Height is 32 px more than one line of the font.
		this.contentWidth = 16 > textWidth ? 32 : textWidth + 16;
		this.contentHeight = 32 + font.getHeight();
		return false;
	}

	protected final void paint(Graphics g) {
		if (!this.visible) {
			return;
		}
		g.setClip(BaseScreen.display.scrollOffsetX, BaseScreen.display.scrollOffsetY, BaseScreen.display.getWidth(), BaseScreen.display.getScreenHeight());
		MainScreen.drawStretchedFrame(g, Theme.popupFrameImage, this.scrollOffsetX, this.scrollOffsetY, this.contentWidth, this.contentHeight);
		g.setColor(Theme.shadowColor);
		g.setFont(font);
		// The text is anchored at its bottom centre, so it ends 4 px above the centre line where the
		// sprite starts.
		g.drawString(this.text, this.scrollOffsetX + this.contentWidth / 2, this.scrollOffsetY + this.contentHeight / 2 - 4, Graphics.BOTTOM | Graphics.HCENTER);
		// busy animation below the text
		Theme.sprite.setPosition(this.scrollOffsetX + this.contentWidth / 2 - 8, this.scrollOffsetY + this.contentHeight / 2);
		Theme.sprite.paint(g);
	}

	protected final boolean handleKey(int key) {
		// Returns true for every key, so each key is reported as handled while the dialog is up.
		return true;
	}

	public final void show(String text) {
		this.text = text.toString();
		if (!this.started) {
			this.started = true;
			BaseScreen.display.pushScreen(this);
			// A thread is created only while the field is null; clearThread lets other code
			// replace or reset it.
			if (this.thread == null) {
				this.thread = new RefreshThread2(this);
				this.thread.start();
			}
		} else {
			// Reapplying the current bounds recomputes the centred offsets for the new text's
			// size.
			this.setBounds(this.posX, this.posY, this.width, this.height);
		}
		BaseScreen.display.requestRepaint();
	}

	public final void dismiss() {
		this.started = false;
		BaseScreen.display.popScreen(this);
	}

	static boolean isStarted(BusyDialog dialog) {
		return dialog.started;
	}

	static void clearThread(BusyDialog dialog, RefreshThread2 thread) {
		dialog.thread = thread;
	}
}
