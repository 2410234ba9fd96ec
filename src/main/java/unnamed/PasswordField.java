/*
 * Shows a text field whose content is drawn as asterisks, except the character at the caret while
 * lastChar is set. Paint draws the label, the framed box, the caret and the masked text, scrolling
 * sideways to keep the caret in view. Editing goes through TextInputScreen with this field's
 * constraints value.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PasswordField extends TextField {
	private int constraints = 65536;

	public PasswordField(BackgroundScreen screen, String caption) {
		super(screen, caption);
		this.constraints = 65536;
	}

	final void openEditor() {
		// A field without a label gets an empty caption.
		String caption = this.label == null ? "" : this.label;
		TextInputScreen.show(this, caption, this.getText(), this.constraints);
	}

	protected final void paint(Graphics g) {
		if (!this.visible) {
			return;
		} else {
			g.setClip(this.posX, this.posY, this.width, this.height);
			int x = this.scrollOffsetX + 4 + this.padding;
			// The text's y; it moves down by the label height.
			int textY = this.scrollOffsetY + 4 + this.innerPadding;
			// The inner text area, with 4 px plus the padding removed from each side.
			int width = this.contentWidth - 2 * (4 + this.padding);
			int height = this.contentHeight - 2 * (4 + this.innerPadding);
			char[] chars = null;
			if (this.label != null) {
				g.setColor(30, 30, 30);
				g.setFont(plainFont);
				g.drawString(this.label, this.scrollOffsetX + 4, this.scrollOffsetY + 3, 20);
				textY += plainFont.getHeight();
				height -= plainFont.getHeight();
			}

			MainScreen.drawStretchedFrame(g, Theme.fieldFrameImage, this.scrollOffsetX + 4, textY - this.innerPadding, this.contentWidth - 8, height + 2 * this.innerPadding);
			g.setFont(boldFont);
			g.setColor(30, 30, 30);
			chars = new char[this.text.length()];

			// mask every character except the one just typed at the caret
			for(int i = 0; i < chars.length; ++i) {
				chars[i] = '*';
				if (i == this.caretPos && this.lastChar != 0) {
					chars[i] = this.text.charAt(this.caretPos);
				}
			}

			// scroll horizontally so the caret stays inside the field
			int xAtCaret = x + boldFont.charsWidth(chars, 0, this.caretPos) + this.scrollX;
			// Example: x 10, width 100, scrollX 0, masked text before the caret 120 px, lastChar 6
			// px. xAtCaret is 130 and 136 > 110, so scrollX drops by 130 − 10 − 100 + 6 = 26 to
			// −26, and xAtCaret becomes 104.
			if (xAtCaret + boldFont.charWidth(this.lastChar) > x + width) {
				this.scrollX -= xAtCaret - x - width + boldFont.charWidth(this.lastChar);
				xAtCaret = x + boldFont.charsWidth(chars, 0, this.caretPos) + this.scrollX;
			} else if (xAtCaret < x) {
				// When the caret falls left of the area, the text shifts right by exactly the gap.
				this.scrollX += x - xAtCaret;
				xAtCaret = x + boldFont.charsWidth(chars, 0, this.caretPos) + this.scrollX;
			}

			if (this.cursorVisible) {
				g.setColor(0, 0, 0);
				g.drawLine(xAtCaret, textY, xAtCaret, textY + boldFont.getHeight());
			}

			// Clipping to the inner area cuts off text that scrollX moves past the box's edges.
			g.setClip(x, this.posY, width, this.height);
			g.drawString(new String(chars), x + this.scrollX, textY, Graphics.TOP | Graphics.LEFT);
			return;
		}
	}
}
