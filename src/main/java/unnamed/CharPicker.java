/*
 * Lays the characters out in a grid sized to the available width and anchored to the bottom of its
 * bounds, then moves a cursor over it with keys. layout must run before paint or handleKey,
 * because it sets rows, columns and cell sizes and resets the cursor. setListener must supply a
 * target field before a selection key arrives.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Overlay grid of 31 punctuation characters that inserts the chosen one into targetField and closes
 * itself.
 */
public final class CharPicker extends BaseScreen {
	private static final Font charFont = Font.getFont(0, 1, 16);

	private int gridHeight;
	private int rows;
	private int columns;
	private char[] chars = { '.', ',', '\'', '?', '!', '"', '-', '(', ')', '@', '/', ':', '_', ';', '+', '&', '%', '*', '=', '<', '>', '$', '[', ']', '{', '}', '\\', '~', '^', '#', '|' };
	private int cellWidth;
	private int cellHeight;
	private int cursorCol = 0;
	private int cursorRow = 0;
	private TextField targetField;
	private boolean needsRedraw;

	protected CharPicker() {
		super(display);
	}

	protected final void setListener(TextField listener) {
		this.targetField = listener;
	}

	protected final boolean handleKey(int keyCode) {
		// The -7 key closes the picker without inserting anything; every key is consumed while the
		// picker is open.
		if (keyCode == -7) {
			display.setOverlay(null);
			return true;
		}
		// These keys, including 5, insert the highlighted character, found by its row-major index,
		// and then close the picker.
		if ((keyCode == -5) || (keyCode == -6) || (keyCode == -42) || (keyCode == 53)) {
			targetField.insertChar(chars[(cursorRow * columns + cursorCol)]);
			targetField.commitChar();
			display.setOverlay(null);
			return true;
		}
		switch (keyCode) {
			case -38:
			case 52:
			case -3:
				cursorCol -= 1;
				break;
			case -39:
			case 54:
			case -4:
				cursorCol += 1;
				break;
			case -1:
			case 50:
				cursorRow -= 1;
				break;
			case -2:
			case 56:
				cursorRow += 1;
		}
		// Horizontal moves wrap into the neighbouring row, and rows wrap from top to bottom. A
		// cell past the last character sends the cursor back to the first cell: with 14 columns,
		// row 2 column 5 is index 33, which is beyond the 31 entries, so the cursor resets.
		if (cursorCol < 0) {
			cursorRow -= 1;
			cursorCol = (columns - 1);
		}
		if (cursorCol >= columns) {
			cursorCol = 0;
			cursorRow += 1;
		}
		if (cursorRow < 0) {
			cursorRow = (rows - 1);
		}
		if (cursorRow >= rows) {
			cursorRow = 0;
		}
		if (cursorRow * columns + cursorCol >= chars.length) {
			cursorCol = 0;
			cursorRow = 0;
		}
		super.requestRepaint();
		return true;
	}

	protected final void handlePointerPressed(int x, int y) {
	}

	protected final void handlePointerDragged(int x, int y) {
	}

	protected final void paint(Graphics g) {
		if (!visible) {
			return;
		}
		// The full-screen shadow is drawn once after each layout, not on every repaint.
		if (needsRedraw) {
			MainScreen.drawStretchedFrame(g, Theme.shadowImage, 0, 0, display.getWidth(), display.getScreenHeight());
			needsRedraw = false;
		}
		MainScreen.drawStretchedFrame(g, Theme.frameImage, posX, scrollOffsetY, contentWidth, contentHeight);
		g.setColor(100, 100, 100);
		g.drawRect(scrollOffsetX, scrollOffsetY + 5, cellWidth * columns - 1, contentHeight - 11);
		for (int i = 1; i < rows; i++) {
			g.drawLine(scrollOffsetX, scrollOffsetY + 5 + cellHeight * i, scrollOffsetX + cellWidth * columns - 1, scrollOffsetY + 5 + cellHeight * i);
		}
		for (int i = 1; i < columns; i++) {
			g.drawLine(scrollOffsetX + cellWidth * i, scrollOffsetY + 5, scrollOffsetX + cellWidth * i, scrollOffsetY + 5 + cellHeight * rows - 1);
		}
		g.setColor(0, 0, 255);
		g.fillRect(scrollOffsetX + cellWidth * cursorCol + 1, scrollOffsetY + cellHeight * cursorRow + 6, cellWidth - 1, cellHeight - 1);
		g.setColor(30, 30, 30);
		int k = 0;
		// The break ends only the inner loop, but because rows is the ceiling of 31 over columns,
		// the last character is always in the last row, so the outer loop stops there too.
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				g.drawChar(chars[k], scrollOffsetX + cellWidth * j + (cellWidth - charFont.charWidth(chars[k])) / 2, scrollOffsetY + 7 + cellHeight * i, 0);
				k++;
				if (k >= chars.length) {
					break;
				}
			}
		}
		display.paintSoftKeyLabels(g, "Select", "Cancel");
	}

	protected final boolean layout() {
		cellWidth = (charFont.charWidth('M') + 4);
		// A width below 4 pixels plus one cell gives zero columns, and the division below throws.
		// Example: width 176 and cellWidth 12 give 14 columns; 31/14 is 2 with remainder 3, so
		// there are 3 rows.
		columns = ((width - 4) / cellWidth);
		rows = (chars.length / columns);
		if (chars.length % columns != 0) {
			rows += 1;
		}
		cellHeight = (charFont.getHeight() + 4);
		gridHeight = (rows * cellHeight + 10);
		// The grid's x offset is (posX + width - grid width) / 2, and its top is chosen so the
		// grid sits against the bottom edge of the bounds.
		scrollOffsetX = ((posX + width - cellWidth * columns) / 2);
		cursorRow = 0;
		cursorCol = 0;
		scrollOffsetY = (posY + height - gridHeight);
		contentWidth = width;
		contentHeight = gridHeight;
		needsRedraw = true;
		super.requestRepaint();
		return true;
	}

	final boolean isOpaque() {
		return false;
	}

	public final void requestRepaint() {
		super.requestRepaint();
	}
}
