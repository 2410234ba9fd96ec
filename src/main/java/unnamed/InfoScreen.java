/*
 * Shows a modal message box along the bottom of the screen manager's area. show registers the box
 * with the manager and lays out an icon beside a rich text box. It then plays a sound, repaints,
 * and, when given a delay, sleeps on the calling thread and removes the box if it still has focus.
 * Subclasses change only the icon and the sound resource.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class InfoScreen extends Form {

	private boolean shadowPending;
	private RichTextBox messageBox;
	private boolean visible;
	private Font font = Font.getFont(0, 0, 8);
	private ScreenManager manager = ScreenManager.getInstance();
	/**
	 * Shared by every instance, so the player is built from the sound path of whichever dialog is
	 * shown first and reused after that.
	 */
	private static Player player;

	public InfoScreen() {
		super(ScreenManager.getInstance());
	}

	public final void paint(Graphics g) {
		if (!visible) {
			return;
		}

		g.setClip(manager.posX, manager.posY, manager.width, manager.height);
		// The shadow is painted only on the first paint after show.
		if (shadowPending) {
			ScreenManager.drawFrame(g, Theme.shadowImage, manager.posX, manager.posY, manager.width, manager.height);
			shadowPending = false;
		}
		ScreenManager.drawFrame(g, Theme.frameImage, manager.posX, posY, manager.width, height);

		g.drawImage(this.getImage(), 8, posY + 8, Graphics.TOP | Graphics.LEFT);

		messageBox.paint(g);

		manager.drawSoftKeyBar(g, "", "OK");
	}

	public final boolean updateHeight() {
		// The box is at least 48 pixels tall. A 20-pixel message gives 48, and a 50-pixel message
		// gives 66.
		height = messageBox.height > 32 ? messageBox.height + 16 : 48;
		return true;
	}

	public Image getImage() {
		return Theme.infoImage;
	}

	public String getSoundPath() {
		return "/shm/mobile/shGUI/res/snd/sndInfo.wav";
	}

	private void dismiss() {
		manager.removeDialog(this);
	}

	public final void show(String message, int delay) {
		// Paint skips drawing until the layout below is complete.
		visible = false;

		manager.addDialog(this);
		shadowPending = true;

		messageBox = new RichTextBox(this);
		messageBox.setFont(font);
		messageBox.addText(message);
		messageBox.setBounds(x + 32, y, areaWidth - 32 - 16, areaHeight);
		updateHeight();

		// Bottom-aligns the box inside the area.
		posY = y + areaHeight - height;
		messageBox.setPosition(40, posY + 8);

		visible = true;

		try {
			if (player == null) {
				player = Manager.createPlayer(new Object().getClass().getResourceAsStream(getSoundPath()), "audio/x-wav");
			}
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		refresh();
		if (delay != 0) {
			try {
				Thread.sleep(delay);
			} catch (Exception e) {
			}
		}
		// A delay of 0 leaves the box up until a key or tap dismisses it.
		if (focused && delay != 0) {
			dismiss();
		}
	}

	/**
	 * Only key -7 dismisses the box. Every key is reported as handled, so the dialog swallows all
	 * key input.
	 */
	public final boolean keyPressed(int key) {
		switch (key) {
			case -7: {
				dismiss();
				break;
			}
			default:
				break;
		}
		return true;
	}

	public final boolean keyReleased(int key) {
		return true;
	}

	public final void pointerPressed(int x, int y) {
		dismiss();
	}

	@Override
	public final void addItem(Command2 item) {
	}

	@Override
	public final void setDefaultRenderer(Command2 item) {
	}

	public final void pointerReleased(int x, int y) {
	}
}
