/*
 * Pop-up grid of 54 smileys drawn from one sheet image, in 20-pixel cells with 8 cells per column,
 * used to insert a smiley into a chat screen. showFor pushes it onto the display, sets its size,
 * anchors it to the bottom of the area and records the target chat. Keys or taps move a selected
 * index; choosing calls insertSmiley on the chat and pops the screen. paint scrolls the sheet so
 * the selected cell stays inside the bounds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SmileySelectorScreen extends BaseScreen {
	private MainScreen parentDisplay;
	/**
	 * Loaded on the first paint and shared by all instances. If loading fails, it stays null and
	 * is tried again on the next paint.
	 */
	private static Image smileyImage;
	private ChatScreen chatTarget;
	private int selectedIndex = 0;
	private int scrollX;
	private int scrollY;

	public SmileySelectorScreen(MainScreen mainScreen) {
		super(mainScreen);
		this.parentDisplay = mainScreen;
	}

	public final void paint(Graphics graphics) {
		if (!this.visible) {
			return;
		}
		graphics.setClip(this.posX, this.posY, this.width, this.height);
		try {
			if (smileyImage == null) {
				smileyImage = Image.createImage(getClass().getResourceAsStream(
						"/res/img/smileySelector.png"));
			}
		} catch (Exception ex) {
		}
		// The column is index/8 and the row is index%8. Index 17 is column 2, row 1, which sits 44
		// pixels across and 24 down from the sheet's origin.
		int x = this.posX + 4 + this.scrollX + 20 * (this.selectedIndex >> 3);
		int y = this.scrollOffsetY + 4 + this.scrollY + 20
				* (this.selectedIndex % 8);
		// The sheet shifts so the cell plus a 4-pixel margin fits the bounds; the cell position is
		// then recomputed from the new scroll values.
		if (x + 24 > this.posX + this.width) {
			this.scrollX -= x + 24 - this.posX - this.width;
		}
		if (x - 4 < this.posX) {
			this.scrollX += this.posX - x + 4;
		}
		if (y + 24 > this.posY + this.height) {
			this.scrollY -= y + 24 - this.posY - this.height;
		}
		if (y - 4 < this.posY) {
			this.scrollY += this.posY - y + 4;
		}
		x = this.posX + 4 + this.scrollX + 20 * (this.selectedIndex >> 3);
		y = this.scrollOffsetY + 4 + this.scrollY + 20
				* (this.selectedIndex % 8);
		// The frame covers the content size, 148x168, at the sheet's scrolled origin.
		MainScreen.drawStretchedFrame(graphics, Theme.frameImage, this.posX
				+ this.scrollX, this.scrollOffsetY + this.scrollY,
				this.contentWidth, this.contentHeight);
		graphics.drawImage(smileyImage, this.posX + 4 + this.scrollX,
				this.scrollOffsetY + 4 + this.scrollY, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(Theme.linkColor);
		graphics.drawRect(x, y, 20, 20);
		this.parentDisplay.paintSoftKeyLabels(graphics, "Select", "Cancel");
	}

	/**
	 * '2'/'8' and -1/-2 step one index; '4'/'6' and -3/-4 step a column of 8. Fire, '5', 13 and -6
	 * choose the cell, and -7 closes without choosing.
	 */
	protected final boolean handleKey(int key) {
		switch (key) {
		case '2':
			this.selectedIndex -= 1;
			break;
		case '8':
			this.selectedIndex += 1;
			break;
		case '5':
			// Indexes above 47 are sent with 34 added. insertSmiley gets the index plus one, so
			// cell 48 is sent as 83 and cell 47 as 48.
			if (this.selectedIndex > 47) {
				this.selectedIndex += 34;
			}
			this.chatTarget.insertSmiley(this.selectedIndex + 1);
			dismiss();
			return true;
		case '4':
			this.selectedIndex -= 8;
			break;
		case '6':
			this.selectedIndex += 8;

			break;
		case -5:
			if (this.selectedIndex > 47) {
				this.selectedIndex += 34;
			}
			this.chatTarget.insertSmiley(this.selectedIndex + 1);
			dismiss();
			return true;
		case 13:
			if (this.selectedIndex > 47) {
				this.selectedIndex += 34;
			}
			this.chatTarget.insertSmiley(this.selectedIndex + 1);
			dismiss();
			return true;
		case -1:
			this.selectedIndex -= 1;

			break;
		case -2:
			this.selectedIndex += 1;

			break;
		case -3:
			this.selectedIndex -= 8;
			break;

		case -4:
			this.selectedIndex += 8;
			break;
		case -7:
			dismiss();
			return true;
		case -6:
			if (this.selectedIndex > 47) {
				this.selectedIndex += 34;
			}
			this.chatTarget.insertSmiley(this.selectedIndex + 1);
			dismiss();
			return true;
		}

		// Wrapping is not modular: 50 + 8 = 58 becomes 0, and 3 - 8 = -5 becomes 53.
		if (this.selectedIndex < 0) {
			this.selectedIndex = 53;
		}
		if (this.selectedIndex >= 54) {
			this.selectedIndex = 0;
		}
		requestRepaint();

		return true;
	}

	protected final void handlePointerPressed(int x, int y) {
		// Column comes from x and row from y, 20 px each, from the sheet's corner as paint draws it.
		// For example, offset (45, 30) gives 2*8+1 = 17. Tapping the cell that is already selected
		// picks it.
		int targetIndex = (x - this.posX - 4 - this.scrollX) / 20
				* 8 + (y - this.scrollOffsetY - 4 - this.scrollY) / 20;
		if (targetIndex == this.selectedIndex) {
			handleKey(-5);
		} else if ((targetIndex >= 0) && (targetIndex < 54)) {
			this.selectedIndex = targetIndex;
		}
		requestRepaint();
	}

	protected final void handlePointerReleased(int x, int y) {
	}

	final boolean layout() {
		// 148 is 7 columns of 20 plus an 8-pixel margin; 168 is 8 rows of 20 plus 8.
		this.contentWidth = 148;
		this.contentHeight = 168;
		return false;
	}

	public final void showFor(ChatScreen chatScreen) {
		this.parentDisplay.pushScreen(this);
		layout();
		// Places the grid at the bottom of the bounds, but never above posY when the grid is
		// taller than the area.
		this.scrollOffsetY = (this.posY + this.height - this.contentHeight);
		if (this.scrollOffsetY < this.posY) {
			this.scrollOffsetY = this.posY;
		}
		this.chatTarget = chatScreen;
		requestRepaint();
	}

	private void dismiss() {
		// A pick above 47 left the id offset of 34 in selectedIndex; the cursor returns to its cell.
		if (this.selectedIndex > 53) {
			this.selectedIndex -= 34;
		}
		this.parentDisplay.popScreen(this);
	}
}
