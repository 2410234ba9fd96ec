/*
 * Scrollable vertical list of text labels, each with an optional icon, kept in two parallel
 * vectors that addItem and clearItems change together. layout derives the content height from the
 * item count; a scroll bar is laid out and drawn only when that height exceeds the view. Keys and
 * taps move a selection that wraps at both ends, and a zero-or-negative scroll offset keeps it on
 * screen. Choosing the selected item reports its index to the selection listener.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ListScreen extends BackgroundScreen implements KeyHandler {
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private Vector labels = new Vector();
	private Vector icons = new Vector();
	int topIndex = 0;
	/**
	 * Row height is the font height plus 4, with a minimum of 18 pixels.
	 */
	int itemHeight = font.getHeight() + 4 > 18 ? font.getHeight() + 4 : 18;
	/**
	 * -1 means nothing is selected; the first addItem selects index 0 and clearItems resets it to
	 * -1.
	 */
	int selectedIndex = -1;
	/**
	 * Zero or negative: how far the rows are shifted up. scrollBy keeps it between height -
	 * contentHeight and 0.
	 */
	int scrollOffset = 0;
	/**
	 * Bottom pixel row of the view, which ensureSelectedVisible and paint compare rows against.
	 */
	int visibleBottom;
	FileBrowser selectionListener;
	ScrollBar scrollBar = new ScrollBar(this);

	public ListScreen(BackgroundScreen backgroundScreen) {
		super(backgroundScreen);
	}

	protected void setActive(boolean active) {
		super.setActive(active);
		if (active)
			ensureSelectedVisible();
	}

	void layoutScrollBar() {
		this.scrollBar
				.configure(this.posX + this.width - this.scrollBar.width,
						this.posY, this.height, this.height, this.contentHeight,
						this.scrollOffset);
	}

	protected void paint(Graphics graphics) {
		if (!this.visible) {
			return;
		} else {
			graphics.setClip(this.posX, this.posY, this.width, this.height);
			paintBackground(graphics);
			graphics
					.setClip(this.posX, this.posY + this.spacing, this.width,
							this.height - 2 * this.spacing);
			graphics.setFont(this.font);
			Image icon;
			// Rows start at the top plus spacing plus the scroll offset. The loop stops after the
			// last label, or once a row starts below visibleBottom; rows that end above the top
			// are skipped.
			for (int i1 = this.posY + this.spacing + this.scrollOffset, i2 = 0; i2 < this.labels
					.size()
					&& i1 <= this.visibleBottom; i1 += this.itemHeight, i2++) {
				if (i1 + this.itemHeight < this.posY) {
					continue;
				}
				if (i2 == this.selectedIndex) {
					MainScreen.drawFrame(graphics, this.posX + this.padding, i1,
							this.contentWidth, this.itemHeight);
				}
				// With an icon, the label moves right by the icon width plus 8. In both branches
				// the text is bottom-anchored 3 pixels above the row's bottom edge.
				if ((icon = (Image) this.icons.elementAt(i2)) != null) {
					graphics.drawImage(icon, this.posX + this.padding + 4, i1
							+ this.itemHeight / 2,
							Graphics.LEFT | Graphics.VCENTER);
					graphics.setColor(50, 50, 50);
					graphics.drawString(this.labels.elementAt(i2).toString(),
							this.posX + this.padding + icon.getWidth() + 8, i1
									+ this.itemHeight - 3, Graphics.LEFT
									| Graphics.BOTTOM);
				} else {
					graphics.setColor(50, 50, 50);
					graphics.drawString(this.labels.elementAt(i2).toString(),
							this.posX + this.padding + 4, i1 + this.itemHeight
									- 3, Graphics.LEFT | Graphics.BOTTOM);
				}
			}
			graphics.setClip(this.posX, this.posY, this.width, this.height);
			if (this.contentHeight > this.height) {
				this.scrollBar.paint(graphics);
			}
			return;
		}
	}

	protected boolean layout() {
		// Example: 5 rows of 18 with spacing 2 give 5*18 + 4 = 94.
		this.contentHeight = (this.itemHeight * this.labels.size() + (this.spacing << 1));
		this.contentWidth = (this.width - 2 * this.padding);
		if (this.contentHeight > this.height) {
			layoutScrollBar();
			// The bar's width comes out of the content width, so selection frames end before the
			// bar and taps past contentWidth go to the bar.
			this.contentWidth -= this.scrollBar.width;
		}
		return false;
	}

	protected void setBounds(int posX, int posY, int width, int height) {
		// Set before super.setBounds because that call runs layout.
		this.visibleBottom = (posY + height);
		super.setBounds(posX, posY, width, height);
	}

	protected void fireSelected() {
		if ((this.selectedIndex != -1) && (this.selectionListener != null)) {
			this.selectionListener.handleSelection(this.selectedIndex);
		}
	}

	private void ensureSelectedVisible() {
		// Current on-screen top of the selected row. With posY 0, height 100, rows of 18, spacing
		// 2 and offset 0, selecting index 5 gives y = 92; 92 + 18 exceeds 100 by 10, so the offset
		// becomes -10.
		int y = this.posY + this.spacing + this.itemHeight * this.selectedIndex
				+ this.scrollOffset;
		// The first row resets the offset to 0. The last row, if it overflows with its trailing
		// spacing, pins the view to the end. Otherwise the offset moves only by how far the row
		// sticks out below visibleBottom or above posY.
		if (this.selectedIndex == 0) {
			this.scrollOffset = 0;
		} else if (this.selectedIndex == this.labels.size() - 1
				&& y + this.itemHeight + this.spacing > this.visibleBottom) {
			this.scrollOffset = (this.height - this.contentHeight);
		} else if (y + this.itemHeight > this.visibleBottom) {
			this.scrollOffset -= y + this.itemHeight - this.visibleBottom;
		} else if (y < this.posY) {
			this.scrollOffset += this.posY - y;
		}
		this.scrollBar.setPosition(this.scrollOffset);
	}

	public final void clearItems(boolean repaint) {
		this.labels.removeAllElements();
		this.icons.removeAllElements();
		this.selectedIndex = (-1);
		// Before bounds are set, layout is skipped and runs later from setBounds.
		if (this.visible) {
			layout();
		}
		if (repaint) {
			requestRepaint();
		}
	}

	public final void addItem(String label, Image icon, boolean repaint) {
		this.labels.addElement(label);
		this.icons.addElement(icon);
		layout();
		if (this.selectedIndex == -1) {
			this.selectedIndex = 0;
			ensureSelectedVisible();
		}
		if (repaint) {
			requestRepaint();
		}
	}

	public final String getItemText(int i) {
		return this.labels.elementAt(i).toString();
	}

	public final void setTitle(String title) {
		this.title = title.toString();
		requestRepaint();
	}

	public final String getTitle() {
		return this.title;
	}

	protected boolean handleKey(int keyCode) {
		if (!this.active) {
			return false;
		}
		// A handler set through setMenuHandler sees keys first and can consume them; with no
		// items, the navigation keys are not consumed.
		if ((this.keyListener != null) && (this.keyListener.handleKey(keyCode))) {
			return true;
		}
		if (this.labels.size() == 0) {
			return false;
		}
		switch (keyCode) {
		// 50 is the '2' key. The index moves back and wraps from 0 to the last item.
		case -38:
		case -1:
		case 50:
			selectedIndex--;
			if (selectedIndex < 0) {
				selectedIndex = (labels.size() - 1);
			}
			ensureSelectedVisible();
			requestRepaint();
			return true;
		// 56 is the '8' key. The index moves forward and wraps from the last item to 0.
		case -39:
		case -2:
		case 56:
			selectedIndex++;
			if (selectedIndex >= labels.size()) {
				selectedIndex = 0;
			}
			ensureSelectedVisible();
			requestRepaint();
			return true;
		// 53 is the '5' key. These keys report the current selection without moving it.
		case -5:
		case 53:
		case -42:
			fireSelected();
			return true;
		}
		return false;
	}

	protected void handlePointerPressed(int x, int y) {
		int index;
		// Taps to the right of the content width go to the scroll bar.
		if (x > this.posX + this.contentWidth) {
			this.scrollBar.onPress(y);
			return;
		}
		// Adding itemHeight and then subtracting 1 keeps taps just above the first row at -1,
		// because integer division rounds toward zero and would otherwise give 0. With posY 0,
		// offset 0, spacing 2 and rows of 18, y=40 gives (38+18)/18 - 1 = 2, while y=0 gives -1.
		if ((index = (y - (this.posY + this.scrollOffset + this.spacing) + this.itemHeight)
				/ this.itemHeight - 1) >= 0
				&& index < this.labels.size()) {
			// A tap on the row that is already selected chooses it; a tap on any other row only
			// moves the selection.
			if (index == this.selectedIndex) {
				fireSelected();
					return;
			} else {
				this.selectedIndex = index;
				ensureSelectedVisible();
				ensureSelectedVisible();
				requestRepaint();
				return;
			}
		}
	}

	protected final void handlePointerReleased(int x, int y) {
		if (x > this.posX + this.contentWidth) {
			this.scrollBar.onDrag(y);
			return;
		}
	}

	public final void scrollBy(int amount) {
		this.scrollOffset += amount;
		// With height 100 and contentHeight 150, the offset is clamped to the range -50 to 0.
		if (this.scrollOffset > 0) {
			this.scrollOffset = 0;
		} else if (this.scrollOffset + this.contentHeight < this.height) {
			this.scrollOffset = (this.height - this.contentHeight);
		}
		this.scrollBar.setPosition(this.scrollOffset);
		requestRepaint();
	}
}
