/*
 * A drop-down selector for an ItemList. Collapsed, it paints an optional label above a frame
 * holding the selected string. Expanded, it also paints a scrollable list of choices below, sized
 * by layout to at most about half the height left under the header. keepSelectionVisible, paint
 * and the pointer hit tests all read the geometry layout fills in (collapsedHeight, listTop,
 * listHeight, listWidth), so layout reruns whenever the expanded state or the choices change. A
 * commit collapses the list and passes selectedIndex to the IndexListener; a cancel restores
 * savedIndex and reports nothing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ChoiceList extends BaseScreen implements KeyHandler {
    /**
     * MIDP constants: face system (0), style bold (1), size small (8); the bold font also fixes
     * the row height below.
     */
    private Font boldFont = Font.getFont(0, 1, 8);
    private Font font = Font.getFont(0, 0, 8);
    private int indent = 5;
    private int padding = 4;
    private String label = null;
    private ScrollBar scrollBar = new ScrollBar(this);
    /**
     * -1 means nothing selected; the first addItem sets it to 0.
     */
    private int selectedIndex = -1;
    private Vector choices = new Vector();
    private boolean expanded = false;
    private int collapsedHeight;
    private int listHeight;
    private int listContentHeight;
    private int listWidth;
    /**
     * Zero or negative: rows are drawn shifted up by this many pixels, and scrollBy keeps it
     * within range.
     */
    private int scrollOffset;
    private int listTop;
    private final int itemHeight = (this.boldFont.getHeight() + 2);
    /**
     * Snapshot of selectedIndex taken in setExpanded, restored when the open list is cancelled.
     */
    private int savedIndex;
    private IndexListener selectionListener = null;

    public ChoiceList(ItemList parent, String label) {
        super(parent);
        this.label = label;
        this.title = label;
    }

    final boolean layout() {
        this.contentWidth = this.width;
        // Header frame is the bold text height plus 8, plus top and bottom padding; a label adds
        // one plain-font line.
        this.contentHeight = (this.boldFont.getHeight() + 8) + (this.padding * 2);
        if (this.label != null) {
            this.contentHeight += this.font.getHeight();
        }
        this.collapsedHeight = this.contentHeight;
        if (this.expanded) {
            // Half the height below the header, minus padding, cut to whole rows; e.g. height 200,
            // collapsedHeight 42, itemHeight 16 gives (79 - 8) / 16 = 4 rows, so 64 + 8 = 72 px.
            this.listHeight = (((this.height - this.collapsedHeight) / 2) - (this.padding * 2)) / this.itemHeight;
            this.listHeight *= this.itemHeight;
            this.listHeight += this.padding * 2;
            this.listContentHeight = this.choices.size() * this.itemHeight;
            this.listContentHeight += this.padding * 2;
            // A short list shrinks to its content: 3 choices give 3 * 16 + 8 = 56 px instead of
            // 72.
            this.listHeight = this.listHeight > this.listContentHeight ? this.listContentHeight : this.listHeight;
            this.contentHeight += this.listHeight;
            // The list starts 4 px above the header's bottom edge, overlapping its frame.
            this.listTop = (this.scrollOffsetY + this.collapsedHeight) - 4;
            this.listWidth = this.contentWidth - 8;
            if (this.listContentHeight > this.listHeight) {
                // leave room for the scroll bar, 8 pixels wide
                this.listWidth -= 8;
                updateScrollBar();
            }
        }
        return true;
    }

    /**
     * Moves scrollOffset just enough to bring the selected row inside the padded window. E.g.
     * itemHeight 16, listHeight 72, padding 4, offset 0, index 4: the row spans 68..84 relative to
     * the list top, the limit is 68, so the offset becomes -16.
     */
    private void keepSelectionVisible() {
        int listY = (this.scrollOffsetY + this.collapsedHeight) - this.padding;
        int itemY = (this.scrollOffset + listY) + this.padding;
        int ty = this.selectedIndex * this.itemHeight;
        if (itemY + ty < this.padding + listY) {
            this.scrollOffset += (this.padding + listY) - (itemY + ty);
        } else if (itemY + ty + this.itemHeight > (listY + this.listHeight) - this.padding) {
            this.scrollOffset -= ((itemY + ty) + this.itemHeight) - ((listY + this.listHeight) - this.padding);
        }
        // The bar is only drawn when content overflows, so it is only moved then.
        if (this.expanded && this.listContentHeight > this.listHeight) {
            this.scrollBar.setPosition(this.scrollOffset);
        }
    }

    private void selectItem(int index) {
        if (index < 0 || index >= this.choices.size()) {
            throw new RuntimeException("Index out of bounds.");
        }
        this.selectedIndex = index;
        keepSelectionVisible();
        requestRepaint();
    }

    private void fireSelected(int index) {
        if (this.selectionListener != null) {
            this.selectionListener.onSelected(index);
        }
    }

    private void updateScrollBar() {
        // Places the bar 2 px left of the list's right edge, inside the 8 px strip layout
        // reserved.
        this.scrollBar.configure((this.scrollOffsetX + this.listWidth) - 2, this.listTop, this.listHeight - 2, this.listHeight, this.listContentHeight, this.scrollOffset);
    }

    final void setPosition(int x, int y) {
        super.setPosition(x, y);
        // Recomputed from the new y so the open list and bar follow this item when the parent
        // moves it.
        this.listTop = (y + this.collapsedHeight) - 4;
        if (this.listContentHeight > this.listHeight) {
            updateScrollBar();
        }
    }

    private void setExpanded(boolean flag) {
        this.expanded = flag;
        // Own layout runs first, so contentHeight already reflects the new state when
        // parentScreen.layout runs.
        layout();
        // Taken on every toggle; when cancelling, selectedIndex was restored just before this.
        this.savedIndex = this.selectedIndex;
        if (flag) {
            keepSelectionVisible();
        }
        this.parentScreen.layout();
        if (flag) {
            this.parentScreen.requestRepaint();
        } else {
            BaseScreen.display.requestRepaint();
        }
    }

    /**
     * Clamped between 0 (first row at top) and listHeight - listContentHeight (last row at bottom),
     * e.g. 116 and 188 give a range of -72..0.
     */
    public final void scrollBy(int distance) {
        this.scrollOffset += distance;
        if (this.scrollOffset > 0) {
            this.scrollOffset = 0;
        } else if (this.scrollOffset + this.listContentHeight < this.listHeight) {
            this.scrollOffset = this.listHeight - this.listContentHeight;
        }
        this.scrollBar.setPosition(this.scrollOffset);
        requestRepaint();
    }

    protected final void paint(Graphics graphics) {
        if (!this.visible) {
            return;
        }
        // Header frame is inset 4 px; a label pushes it down and shortens it by one font line.
        int headerY = this.scrollOffsetY + 4;
        int headerHeight = this.collapsedHeight - 8;
        if (this.label != null) {
            graphics.setColor(30, 30, 30);
            graphics.setFont(this.font);
            // Anchor 20 is TOP | LEFT.
            graphics.drawString(this.label, this.scrollOffsetX + 4, this.scrollOffsetY + 3, 20);
            headerY += this.font.getHeight();
            headerHeight -= this.font.getHeight();
        }
        MainScreen.drawStretchedFrame(graphics, Theme.radioImage, this.scrollOffsetX + 4, headerY, this.contentWidth - 8, headerHeight);
        graphics.setFont(this.boldFont);
        graphics.setColor(30, 30, 30);
        if (this.selectedIndex != -1) {
            graphics.drawString((String) this.choices.elementAt(this.selectedIndex), (this.scrollOffsetX + 4) + this.indent, headerY + this.padding, 20);
        }
        if (this.expanded) {
            MainScreen.drawStretchedFrame(graphics, Theme.scrollImage, this.scrollOffsetX + 4, this.listTop, this.width - 8, this.listHeight);
            // Clips to the list's inner area so rows scrolled partly out are cut at the padding.
            graphics.setClip(this.scrollOffsetX, this.listTop + this.padding, this.contentWidth, this.listHeight - (2 * this.padding));
            int itemY = (this.scrollOffset + this.listTop) + this.padding;
            int i = 0;
            // Stops at the first row whose top lies below the inner bottom edge; rows above the
            // window are drawn but clipped.
            while (i < this.choices.size() && itemY <= (this.listTop + this.listHeight) - this.padding) {
                if (i == this.selectedIndex) {
                    MainScreen.drawFrame(graphics, this.scrollOffsetX + 12, itemY, this.listWidth - 16, this.itemHeight);
                }
                // Anchor 36 is BOTTOM | LEFT, so text sits 1 px above the row's bottom.
                graphics.drawString((String) this.choices.elementAt(i), (this.scrollOffsetX + 12) + this.indent, (itemY + this.itemHeight) - 1, 36);
                itemY += this.itemHeight;
                i++;
            }
            BaseScreen.display.paintSoftKeyLabels(graphics, "Select", "Cancel");
            // Restores the clip to this item's bounds before the scroll bar paints.
            graphics.setClip(this.posX, this.posY, this.width, this.height);
            if (this.listContentHeight > this.listHeight) {
                this.scrollBar.paint(graphics);
            }
        }
    }

    /**
     * Hit tests in order: scroll-bar strip (only while expanded), header frame, then list rows;
     * anything else is ignored.
     */
    protected final void handlePointerPressed(int pointerX, int pointerY) {
        // the scroll bar is 8 pixels wide
        if (!this.expanded || pointerX <= (this.scrollOffsetX + this.listWidth) - 2 || pointerX >= ((this.scrollOffsetX + this.listWidth) - 2) + 8) {
            // A press inside the header frame lands in the branch after this one and toggles the
            // list.
            if (pointerX <= this.scrollOffsetX + 4 || pointerX >= (this.scrollOffsetX + this.contentWidth) - 4 || pointerY >= (this.scrollOffsetY + this.collapsedHeight) - 4 || pointerY <= (((this.scrollOffsetY + this.collapsedHeight) - (2 * this.padding)) - this.boldFont.getHeight()) - 4) {
                if (pointerX <= this.scrollOffsetX + 12 || pointerX >= (this.scrollOffsetX + this.contentWidth) - 24 || pointerY <= this.listTop + this.padding || pointerY >= (this.listTop + this.listHeight) - this.padding) {
                    return;
                }
                // Row under the pointer; e.g. 20 px below the inner top with scrollOffset -16 and
                // itemHeight 16 gives (20 + 16 + 16) / 16 - 1 = 2. selectItem rejects indexes
                // outside the choices.
                int index = (((((pointerY - this.padding) - this.listTop) - this.scrollOffset) + this.itemHeight) / this.itemHeight) - 1;
                // Tapping the already highlighted row commits it.
                if (this.selectedIndex == index) {
                    setExpanded(false);
                    fireSelected(this.selectedIndex);
                    return;
                }
                selectItem(index);
                return;
            }
            // Tapping the header while open cancels, restoring the index from when it opened.
            if (this.expanded) {
                this.selectedIndex = this.savedIndex;
            }
            setExpanded(!this.expanded);
            return;
        }
        // Presses in the scroll strip move the bar instead of choosing.
        this.scrollBar.onPress(pointerY);
    }

    protected final void handlePointerDragged(int pointerX, int pointerY) {
        if (!this.expanded || pointerX <= (this.scrollOffsetX + this.listWidth) - 2 || pointerX >= ((this.scrollOffsetX + this.listWidth) - 2) + 8) {
            return;
        }
        this.scrollBar.onDrag(pointerY);
    }

    protected final boolean handleKey(int keyCode) {
        if (!this.focusable) {
            return false;
        }
        // keyListener gets the first chance at every key.
        if (this.keyListener != null && this.keyListener.handleKey(keyCode)) {
            return true;
        }
        switch (keyCode) {
            // Commits while open; when collapsed it falls through the next two cases to the break
            // and returns false.
            case -6:
                if (this.expanded) {
                    setExpanded(false);
                    fireSelected(this.selectedIndex);
                    return true;
                }
            // Cancels while open; when collapsed it falls through to the next case.
            case -7:
                if (this.expanded) {
                    this.selectedIndex = this.savedIndex;
                    setExpanded(false);
                    return true;
                }
            // Moves down one row, staying on the last; the key is consumed even at the end.
            case -2:
                if (this.expanded) {
                    if (this.selectedIndex < this.choices.size() - 1) {
                        selectItem(this.selectedIndex + 1);
                    }
                    return true;
                }
                break;
            // Toggles in any state, but reports the index only when collapsing.
            case -5:
                setExpanded(!this.expanded);
                if (!this.expanded) {
                    fireSelected(this.selectedIndex);
                }
                return true;
            // Moves up one row, staying on row 0.
            case -1:
                if (this.expanded) {
                    if (this.selectedIndex > 0) {
                        selectItem(this.selectedIndex - 1);
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    public final String getSelectedItem() {
        // Needs a selection: with no items the index is -1 and Vector.elementAt throws.
        return (String) this.choices.elementAt(this.selectedIndex);
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    public final void setSelectedIndex(int index) {
        // Unlike selectItem, this takes the index unchecked and leaves scrollOffset alone.
        this.selectedIndex = index;
        requestRepaint();
    }

    public final void addItem(String text) {
        this.choices.addElement(text);
        // The first choice becomes the selection, and also the cancel target.
        if (this.selectedIndex == -1) {
            this.selectedIndex = 0;
            this.savedIndex = 0;
        }
        // Hidden items skip relayout; it happens when they are laid out later.
        if (this.visible) {
            layout();
            this.parentScreen.layout();
            requestRepaint();
        }
    }

    public final void clearItems() {
        this.selectedIndex = -1;
        this.savedIndex = -1;
        this.choices.removeAllElements();
        if (!this.visible) {
            return;
        }
        // Only the open list's height depends on the choices, so a collapsed item just repaints.
        if (this.expanded) {
            layout();
            this.parentScreen.layout();
        }
        requestRepaint();
    }

    public final void setListener(IndexListener listener) {
        this.selectionListener = listener;
    }
}
