/*
 * Holds a vertical stack of child screens in a Vector, lays them out to the list's width and moves
 * them together by a scroll offset that is never positive. Layout repeats layoutPass, which sums
 * the child heights, takes 8 pixels off the usable width for the scroll bar when they overflow,
 * and lays the children out again whenever that width changes. paint clamps the offset, stacks the
 * children and, while dirty, scrolls the selected child into view before drawing. Keys, taps and
 * removals move the selection, and the lock keeps add, remove and painting from interleaving.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/*
 * Scrollable container listing a number of items.
 * One of the items can be selected.
 * Draws its own scroll bar when the items are taller than the view.
 * Key codes -2 and -39 select the next item, scrolling first while the
 * selected item reaches below the view; -1 and -38 do the same upwards.
 */
public class ItemList extends BackgroundScreen implements KeyHandler {
	/**
	 * Child screens in display order, guarded by lock in addItem, removeItem and paint.
	 */
	private Vector children = new Vector();
	private BaseScreen selected;
	private int anchor = 0;
	/**
	 * Bottom of the usable area, viewportY + viewportHeight - spacing; the selected child is kept
	 * above it.
	 */
	private int limit;
	/**
	 * Vertical shift of the children, held between height - contentHeight and 0, and negative once
	 * scrolled down.
	 */
	private int scrollOffset = 0;
	/**
	 * Set when the selection or layout changes; paint then brings the selected child into view and
	 * clears it.
	 */
	private boolean dirty;
	private ScrollBar scrollBar = new ScrollBar(this);
	private Object lock = new Object();

	public ItemList(BackgroundScreen parent) {
		super(parent);
	}
	
	protected void setBounds(int viewportX, int viewportY, int viewportWidth,int viewportHeight) {
		// Resetting contentWidth to 0 makes the first layoutPass see a width change and lay the
		// children out again at the final width.
		contentWidth = 0;
		posX = viewportX;
		posY = viewportY;
		width = viewportWidth;
		height = viewportHeight;
		layoutItems(viewportX, viewportY, viewportWidth, viewportHeight);
		// Repeats until the width settles: width 240 with children 300 tall in a 200 high view
		// gives contentWidth 232, and the children are laid out again at that width.
		while(layoutPass()) {}
		limit = viewportY + viewportHeight - spacing;
		dirty = true;
		visible = true;
	}

	private void layoutItems(int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
		for(int i = 0; i < children.size(); i++) {
			BaseScreen item = (BaseScreen)children.elementAt(i);
			item.setBounds(
				viewportX + padding,
				viewportY + spacing,
				viewportWidth - 2*padding,
				viewportHeight - 2*spacing
			);
		}
	}

	/**
	 * Always returns false; the passes run only while needsRepaint is set.
	 */
	final boolean layout() {
		if(needsRepaint) {
			while(layoutPass()) {}
		}
		dirty = true;
		return false;
	}

	final boolean layoutPass() {
		int itemWidth = contentWidth;
		contentWidth = width;
		contentHeight = 2*spacing;

		for(int i = 0; i < children.size(); i++) {
			BaseScreen item = (BaseScreen)children.elementAt(i);
			contentHeight += item.contentHeight;
		}
		// leave room for the 8 pixel wide scroll bar
		if(contentHeight > height) {
			contentWidth -= 8;
		}

		// The bar takes the rightmost 8 pixels, and the view height serves as its thumb size, so
		// the thumb covers height/contentHeight of the track.
		scrollBar.configure(posX + width - 8, posY, height, height, contentHeight, scrollOffset);
		if(contentWidth != itemWidth) {
			layoutItems(posX, posY, contentWidth, height);
			return true;
		}
		return false;
	}

	/**
	 * Children get the flag first, and the passes then measure their current heights.
	 */
	final void setNeedsRepaint(boolean active) {
		super.setNeedsRepaint(active);
		for(int i = 0; i < children.size(); i++) {
			BaseScreen item = (BaseScreen)children.elementAt(i);
			item.setNeedsRepaint(active);
		}
		while(layoutPass()) {}
	}

	/**
	 * Only the selected child is switched with the list; onShow runs afterwards.
	 */
	final void setActive(boolean shown) {
		super.setActive(shown);
		if(selected != null) {
			selected.setActive(shown);
		}
		if(shown) {
			onShow();
		}
	}

	private void positionItems() {
		// Clamps to the bottom first and then to 0, so a list shorter than the view stays at the
		// top: height 200 and contentHeight 150 give 50, then 0.
		if(scrollOffset + contentHeight < height) {
			scrollOffset = height - contentHeight;
		}
		if(scrollOffset > 0) {
			scrollOffset = 0;
		}

		int offset = posY + spacing;
		offset += scrollOffset;
		for(int i = 0; i < children.size(); i++) {
			BaseScreen item = (BaseScreen)children.elementAt(i);
			item.setPosition(posX + padding, offset);
			offset += item.contentHeight;
		}
	}

	protected void onShow() {
		// to be overridden by child classes
	}

	private int selectedIndex() {
		return children.indexOf(selected);
	}
	
	final void onHide() {
		if(selected != null) {
			selected.setActive(false);
		}
		super.setActive(false);
	}

	/**
	 * A positive value moves the content down toward the top; ScrollBar passes 10 and -10 from its
	 * end buttons, plus scaled drag distances.
	 */
	public final void scrollBy(int pixels) {
		scrollOffset += pixels;
		if(scrollOffset > 0) {
			scrollOffset = 0;
		} else if(scrollOffset + contentHeight < height) {
			scrollOffset = height - contentHeight;
		}
		// Repaints only when the offset really changed.
		if(scrollOffset != scrollBar.getPosition()) {
			scrollBar.setPosition(scrollOffset);
			requestRepaint();
		}
	}

	protected void paint(Graphics g) {
		// Positions are recomputed on every paint, so a change of offset elsewhere only needs a
		// repaint.
		positionItems();
		if(dirty) {
			boolean scrolled = false;
			if(selected != null) {
				// item reaches past both edges of its view - leave the scroll position alone
				if(selected.scrollOffsetY < selected.posY &&
				   selected.scrollOffsetY + selected.contentHeight > selected.posY + selected.height) {
				} else {
					// Bottom below limit: a child taller than its view is scrolled until its top
					// meets posY + spacing, a shorter one until its bottom meets limit; limit 190,
					// top 170 and height 40 scroll up by 20.
					if(selected.scrollOffsetY + selected.contentHeight > this.limit) {
						if (selected.contentHeight > selected.height)
							scrollOffset -= selected.scrollOffsetY - (posY + spacing);
						else
							scrollOffset -= selected.scrollOffsetY + selected.contentHeight - this.limit;
						scrolled = true;
					} else if(selected.scrollOffsetY < posY + spacing) {
						// Top above the view: a tall child's bottom is aligned with limit, a short
						// child's top with posY + spacing.
						if (selected.contentHeight > selected.height)
							scrollOffset += this.limit - selected.scrollOffsetY - selected.contentHeight;
						else
							scrollOffset += posY + spacing - selected.scrollOffsetY;
						scrolled = true;
					}
					scrollBar.setPosition(scrollOffset);
					// dirty is cleared only here, so a selected child that spans both edges leaves
					// it set.
					dirty = false;
				}
			}
			// Children are stacked again at the new offset before they are drawn.
			if (scrolled)
				positionItems();
		}

		g.setClip(posX, posY, width, height);
		paintBackground(g);
		// The clip is set again after the background, so later drawing stays inside the list.
		g.setClip(posX, posY, width, height);
		if(contentHeight > height) {
			scrollBar.paint(g);
		}
		if(selected != null) {
			MainScreen.drawFrame(g, selected.scrollOffsetX, selected.scrollOffsetY, selected.width, selected.contentHeight);
		}
		// Holding lock stops addItem or removeItem on another thread from changing the vector
		// during this loop.
		synchronized(lock) {
			for(int i = 0; i < children.size(); i++) {
				BaseScreen item = (BaseScreen)children.elementAt(i);
				if(item.scrollOffsetY + item.contentHeight < posY && item.scrollOffsetY - item.contentHeight >= limit) {
					continue;
				}
				g.setClip(posX, posY, width, height);
				item.paint(g);
			}
		}
		// Soft keys are drawn last, above the children.
		display.paintSoftKeys(g);
	}

	private void setSelected(BaseScreen item) {
		// The old child is deactivated and the new one activated only while the list is active;
		// dirty makes the next paint scroll to the new child.
		if(selected != null && active) {
			selected.setActive(false);
		}
		selected = item;
		if(item != null) {
			if(active) {
				selected.setActive(true);
			}
		}
		dirty = true;
	}

	// Adds an item; synchronized on the list lock so it may be called from other threads.
	public final void addItem(BaseScreen item) {
		synchronized(lock) {
			children.addElement(item);
			if(visible) {
				// A visible list lays the new child out at once at the current contentWidth.
				item.setBounds(posX + padding, posY + spacing, contentWidth - 2*padding, height - 2*spacing);
				if(needsRepaint) {
					item.setNeedsRepaint(true);
					while(layoutPass()) {}
				}
			}
			// The first child added becomes the selection.
			if(children.size() == 1) {
				setSelected(item);
			}
		}
		requestRepaint();
	}
	
	// Removes the item at the given position; synchronized on the list lock so it may be
	// called from other threads.
	public final void removeItem(int pos) {
		synchronized(lock) {
			BaseScreen item = (BaseScreen)children.elementAt(pos);
			// Selected index taken before the removal, or -1 when there is no selection.
			int state = selectedIndex();
			item.setActive(false);
			item.setNeedsRepaint(false);
			children.removeElementAt(pos);
			if(visible && needsRepaint) {
				while(true) {
					if(!layoutPass()) {
						break;
					}
				}
			}
			// A cleared selection stays cleared.
			if(children.size() == 0 || state == -1) {
				setSelected(null);
			} else {
				int count = children.size();
				// An earlier removal keeps the same child selected; removing the selected child
				// selects the one before it, or the new first child: with A, B, C and C selected,
				// removing A leaves C at index 1; with A selected, removing A selects B.
				if(pos <= state && state > 0) {
					state--;
				} else if(state >= count) {
					state = count - 1;
				}
				item = (BaseScreen)children.elementAt(state);
				setSelected(item);
			}
		}
		requestRepaint();
	}

	protected final boolean handleKey(int code) {
		if(!active) {
			return false;
		}
		// The selected item sees keys first, then keyListener, and only then does the list navigate.
		if(selected != null && selected.handleKey(code)) {
			return true;
		}
		if(keyListener != null && keyListener.handleKey(code)) {
			return true;
		}
		switch(code) {
		case -39:
		case -2:
			if(selected == null) {
				return false;
			}
			// While the selected child reaches below limit, the key scrolls 20 pixels instead of
			// moving the selection, stopping at height - contentHeight.
			if(selected.scrollOffsetY + selected.contentHeight > limit) {
				scrollOffset -= 20;
				if(scrollOffset < height - contentHeight) {
					scrollOffset = height - contentHeight;
				}
				scrollBar.setPosition(scrollOffset);
			} else {
				int i = selectedIndex() + 1;
				if(i >= children.size()) {
					// At the last child the key stays unhandled.
					return false;
				}
				BaseScreen next = (BaseScreen)children.elementAt(i);
				setSelected(next);
			}
			requestRepaint();
			return true;
		case -38:
		case -1:
			if(selected == null) {
				return false;
			}
			// Scrolls up 20 pixels, stopping at 0, while the child's top is above the view;
			// otherwise selects the previous child, and at the first child the key stays
			// unhandled.
			if(selected.scrollOffsetY < posY + spacing) {
				scrollOffset += 20;
				if(scrollOffset > 0) {
					scrollOffset = 0;
				}
				scrollBar.setPosition(scrollOffset);
			} else {
				int i = selectedIndex();
				if(i == 0) {
					return false;
				}
				BaseScreen previous = (BaseScreen)children.elementAt(i - 1);
				if(scrollOffset > 0) {
					scrollOffset = 0;
				}
				setSelected(previous);
			}
			requestRepaint();
			return true;
		}

		return false;
	}

	protected final void handlePointerPressed(int x, int y) {
		// Taps right of contentWidth go to the scroll bar; without overflow contentWidth equals
		// width, so only taps past the list's right edge get there.
		if(x > posX + contentWidth) {
			scrollBar.onPress(y);
			return;
		}
		BaseScreen item = null;
		for(int i = 0; i < children.size(); i++) {
			item = (BaseScreen)children.elementAt(i);
			// The bounds are strict, so a tap exactly on a child's edge hits nothing.
			if(item.scrollOffsetX < x && item.scrollOffsetX + item.contentWidth > x && item.scrollOffsetY < y && item.scrollOffsetY + item.contentHeight > y) {
				break;
			}
			item = null;
		}
		if(item == null) {
			return;
		}
		// A first tap only selects a child; only a tap on the child that is already selected
		// reaches it.
		if(item != selected) {
			setSelected(item);
			requestRepaint();
			return;
		}
		selected.handlePointerPressed(x, y);
	}

	/**
	 * Drags are routed like presses, but only the selected child gets them.
	 */
	protected final void handlePointerDragged(int x, int y) {
		if(x > posX + contentWidth) {
			scrollBar.onDrag(y);
			return;
		}
		if(selected != null) {
			selected.handlePointerDragged(x, y);
		}
	}

	public final boolean isShown() {
		return active;
	}

	/**
	 * setSelected already marks dirty, so only an active list repaints right away.
	 */
	public final void select(BaseScreen baseScreen) {
		setSelected(baseScreen);
		if(active) {
			requestRepaint();
		}
	}

	public final int getItemCount() {
		return children.size();
	}
}
