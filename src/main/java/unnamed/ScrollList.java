/*
 * Shows a vertical list of text rows with optional icons, drawing a frame behind the selected row
 * and a scroll bar when the rows overflow the area. items and images are parallel vectors that
 * addItem and clear keep at the same length. scrollOffset is zero or negative and shifts every row
 * up. Keys and taps change selected, scrollToSelected then keeps that row inside the area, and a
 * second press or tap on the selected row passes its index to the selection handler.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollList extends Form implements KeyHandler {

	public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	public final void setTitle(String title) {
		this.title = title.toString();
		refresh();
	}

	public final String getTitle() {
		return title;
	}

	public Vector items = new Vector();
	public Vector images = new Vector();

	public int spacing = 0;
	/**
	 * Row height is the font height plus 2, but never below 18.
	 */
	public int itemHeight = font.getHeight() + 2 > 18 ? font.getHeight() + 2 : 18;

	/**
	 * -1 means the list is empty or nothing is selected yet.
	 */
	public int selected = -1;
	public int scrollOffset = 0;
	public ScrollBar scrollBar = new ScrollBar(this);
	public int bottomY;
	public FileBrowser selectionHandler;

	public int backColor = 0xFFFFFF;
	public Image background;

	public ScrollList(Form parent) {
		super(parent);
	}

	/**
	 * On gaining focus, the list also forwards a press at its own top-left corner to the parent.
	 */
	public void setFocused(boolean focused) {
		super.setFocused(focused);
		if (focused) {
			scrollToSelected();
			if (parent != null) {
				parent.pointerPressed(x, y);
			}
		}
	}

	public void layoutScrollBar() {
		// the scroll bar is 8 pixels wide
		scrollBar.configure(x + areaWidth - 8, y, areaHeight, areaHeight, height, scrollOffset);
	}

	public void paintBackground(Graphics g) {
		if (background != null) {
			g.drawImage(background, x + (areaWidth / 2), y + (areaHeight / 2), Graphics.VCENTER | Graphics.HCENTER);
			return;
		}
		if (Theme.backgroundImage != null) {
			g.drawImage(Theme.backgroundImage, x + (areaWidth / 2), y + (areaHeight / 2), Graphics.VCENTER | Graphics.HCENTER);
			return;
		}
		g.setColor(backColor);
		g.fillRect(x, y, areaWidth, areaHeight);
	}

	public void paint(Graphics g) {
		if (!laidOut) {
			return;
		}

		g.setClip(x, y, areaWidth, areaHeight);

		paintBackground(g);

		g.setClip(x, y + paddingY, areaWidth, areaHeight - (2 * paddingY));
		g.setFont(font);

		int itemY = y + paddingY + scrollOffset;
		// Drawing stops at the first row whose top passes bottomY.
		for (int i = 0; (i < items.size()) && (itemY <= bottomY); itemY += itemHeight + spacing, ++i) {
			// Rows lying wholly above the area are skipped.
			if (itemY + itemHeight >= y) {
				if (i == selected) {
					ScreenManager.drawFrame(g, x + paddingX, itemY, width, itemHeight);
				}
				Image image;
				if ((image = (Image) images.elementAt(i)) != null) {
					g.drawImage(image, x + paddingX + 4, itemY + (itemHeight / 2), Graphics.VCENTER | Graphics.LEFT);
					g.setColor(50, 50, 50);
					g.drawString(items.elementAt(i).toString(), x + paddingX + image.getWidth() + 8, itemY + itemHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
				} else {
					g.setColor(50, 50, 50);
					g.drawString(items.elementAt(i).toString(), x + paddingX + 4, itemY + itemHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
		}

		g.setClip(x, y, areaWidth, areaHeight);

		if (height > areaHeight) {
			scrollBar.paint(g);
		}
	}

	public final boolean updateLayout() {
		// With 5 rows of 18, spacing 0 and paddingY 2, the height is 94. The last row's spacing is
		// subtracted because nothing follows it.
		height = (items.size() * (itemHeight + spacing)) + (2 * paddingY) - spacing;
		width = areaWidth - (2 * paddingX);
		if (height > areaHeight) {
			layoutScrollBar();
			// The rows are narrowed by the 8-pixel bar width whenever the bar is shown.
			width -= 8;
		}
		return true;
	}

	public final void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		bottomY = y + height;
		updateLayout();
	}

	public final void selectNext() {
		++selected;
		// Selection wraps from the last row to the first, and selectPrevious wraps from the first
		// to the last.
		if (selected >= items.size()) {
			selected = 0;
		}
	}

	public final void selectPrevious() {
		--selected;
		if (selected < 0) {
			selected = items.size() - 1;
		}
	}

	public void activateSelected() {
		if ((selected != -1) && (selectionHandler != null)) {
			selectionHandler.handleSelection(selected);
		}
	}

	private void selectIndex(int index) {
		selected = index;
		scrollToSelected();
	}

	public final int indexAt(int pointerY) {
		// With y 0, offset 0, paddingY 2 and rows of 18, a tap at 25 gives (25-2+18)/18-1 = 1.
		// Adding one row before dividing keeps taps above the first row at -1 rather than letting
		// them round to 0.
		return (((pointerY) - (y + scrollOffset + paddingY) + itemHeight) / (itemHeight + spacing)) - 1;
	}

	private void scrollToSelected() {
		int itemY = y + paddingY + ((itemHeight + spacing) * selected) + scrollOffset;
		// The first row resets the offset. The last row aligns the list's bottom with the area's
		// bottom. Any other row shifts the list by just enough, plus spacing, to bring it fully
		// into view.
		if (selected == 0) {
			scrollOffset = 0;
		} else if ((selected == items.size() - 1) && (itemY + itemHeight > bottomY)) {
			scrollOffset = areaHeight - height;
		} else {
			if (itemY + itemHeight > bottomY) {
				scrollOffset -= ((itemY + itemHeight) - bottomY + spacing);
			} else {
				if (itemY < y) {
					scrollOffset += (y - itemY) + spacing;
				}
			}
		}
		scrollBar.setPosition(scrollOffset);

	}

	public final void clear() {
		items.removeAllElements();
		images.removeAllElements();
		selected = -1;
		if (laidOut) {
			updateLayout();
		}
		refresh();
	}

	public final void addItem(String text, Image image) {
		items.addElement(text);
		images.addElement(image);
		updateLayout();
		if (selected == -1) {
			selected = 0;
			scrollToSelected();
		}
		refresh();
	}

	public final String getItem(int index) {
		return items.elementAt(index).toString();
	}

	public boolean keyPressed(int key) {
		if (!focused) {
			return false;
		}
		// The owner gets first chance at every key, even when the list is empty.
		if ((owner != null) && (owner.handleFireKey(key))) {
			return true;
		}
		if (items.size() == 0) {
			return false;
		}
		switch (key) {
			case -42:
			case -5:
			case Canvas.KEY_NUM5: {
				this.activateSelected();
				return true;
			}
			case -2:
			case Canvas.KEY_NUM8:
			case -39: {
				this.selectNext();
				this.scrollToSelected();
				this.refresh();
				return true;
			}
			case -1:
			case Canvas.KEY_NUM2:
			case -38: {
				this.selectPrevious();
				this.scrollToSelected();
				this.refresh();
				return true;
			}
			default:
				return false;
		}
	}

	public final boolean keyReleased(int key) {
		if (!focused) {
			return false;
		}
		if ((owner != null) && (owner.updateScrollBar())) {
			return true;
		}
		return false;
	}

	public void pointerPressed(int pointerX, int pointerY) {
		// Taps to the right of the rows' width go to the scroll bar.
		if (pointerX > x + width) {
			scrollBar.onPress(pointerY);
			return;
		}
		// A tap on an unselected row only selects it, and a second tap activates it.
		int index;
		if (((index = this.indexAt(pointerY)) >= 0) && (index < items.size())) {
			if (index == selected) {
				this.activateSelected();
				return;
			}
			this.selectIndex(index);
			this.scrollToSelected();
			this.refresh();
		}
	}

	public final void pointerReleased(int pointerX, int pointerY) {
		if (pointerX > x + width) {
			scrollBar.onDrag(pointerY);
			return;
		}
	}

	/**
	 * The offset is clamped to the range from areaHeight minus height up to 0. With an area of 100
	 * and a list of 150, an offset pushed to -70 becomes -50. A list shorter than its area always
	 * ends at 0.
	 */
	public final void scrollBy(int delta) {
		scrollOffset += delta;
		if (scrollOffset + height < areaHeight) {
			scrollOffset = areaHeight - height;
		}
		if (scrollOffset > 0) {
			scrollOffset = 0;
		}
		scrollBar.setPosition(scrollOffset);
		refresh();
	}
}
