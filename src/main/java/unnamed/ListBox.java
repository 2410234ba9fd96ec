/*
 * Drop-down choice control. Collapsed, it shows an optional caption and the selected item in a
 * box; expanded, it also shows a scrollable list of all items below that box. isReady recomputes
 * the header, list and content heights and the scroll bar geometry from expanded and the item
 * count; setExpanded, appendItem and removeAllItems call it before repainting. While the list is
 * open, keys and pointer presses move selectedIndex and adjustScroll keeps it visible. Confirming
 * reports the index to choiceListener, while cancelling or losing focus restores savedIndex, the
 * selection captured at the last open or close.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ListBox extends Panel implements KeyHandler {
   public Font boldFont = Font.getFont(0, 1, 8);
   public Font font = Font.getFont(0, 0, 8);
   public int itemIndent = 5;
   public int verticalPadding = 4;
   public String caption = null;
   /**
    * -1 means the list is empty; the first appended item sets it to 0.
    */
   public int selectedIndex = -1;
   private Vector items = new Vector();
   private boolean expanded = false;
   private int headerHeight;
   private int listHeight;
   private int contentHeight;
   private int textWidth;
   /**
    * Zero or negative: the number of pixels the list is shifted up. scrollBy clamps it to
    * [listHeight - contentHeight, 0].
    */
   private int scrollOffset;
   private int listTop;
   private final int itemHeight;
   private int savedIndex;
   public IndexListener choiceListener = null;
   public ScrollBar scrollBar;

   public ListBox(Form parent, String caption) {
      super(parent);
      this.itemHeight = this.boldFont.getHeight() + 2;
      this.scrollBar = new ScrollBar(this);
      // A null caption throws here. caption can only become null later through the public field,
      // and paint and isReady then leave out the caption row.
      this.caption = caption.toString();
   }

   public final void paint(Graphics g) {
      if (this.laidOut) {
         if (this.focused) {
            ScreenManager.drawFrame(g, this.posX, this.posY, this.width, this.height);
         }

         // The selection box starts 4 pixels below the top and takes the header height minus 8; a
         // caption row pushes it down and shrinks it by one font height.
         int textY = this.posY + 4;
         int boxHeight = this.headerHeight - 8;
         if (this.caption != null) {
            g.setColor(30, 30, 30);
            g.setFont(this.font);
            g.drawString(this.caption, this.posX + 4, this.posY + 3, 20);
            textY += this.font.getHeight();
            boxHeight -= this.font.getHeight();
         }

         ScreenManager.drawFrame(g, Theme.radioImage, this.posX + 4, textY, this.width - 8, boxHeight);
         g.setFont(this.boldFont);
         g.setColor(30, 30, 30);
         if (this.selectedIndex != -1) {
            g.drawString((String)this.items.elementAt(this.selectedIndex), this.posX + 4 + this.itemIndent, textY + this.verticalPadding, 20);
         }

         if (this.expanded) {
            ScreenManager.drawFrame(g, Theme.scrollImage, this.posX + 4, this.listTop, this.areaWidth - 8, this.listHeight);
            this.paintItems(g);
            // paintItems narrowed the clip to the list interior, so the full area is restored
            // before the scroll bar is drawn.
            g.setClip(this.x, this.y, this.areaWidth, this.areaHeight);
            if (this.contentHeight > this.listHeight) {
               this.scrollBar.paint(g);
            }
         }
      }

   }

   private void paintItems(Graphics g) {
      // The clip leaves out the vertical padding, so items partly above or below the list are cut
      // at its inner edges.
      g.setClip(this.posX, this.listTop + this.verticalPadding, this.width, this.listHeight - 2 * this.verticalPadding);
      int itemY = this.scrollOffset + this.listTop + this.verticalPadding;

      // Iteration starts at item 0 placed at scrollOffset, so items scrolled above the top are
      // still visited but clipped. It stops at the first item whose top passes the bottom edge.
      for(int index = 0; index < this.items.size() && itemY <= this.listTop + this.listHeight - this.verticalPadding; itemY += this.itemHeight, ++index) {
         if (index == this.selectedIndex) {
            ScreenManager.drawFrame(g, this.posX + 12, itemY, this.textWidth - 16, this.itemHeight);
         }

         // Anchor 36 is Graphics.BOTTOM|LEFT, so the text baseline sits at the item's bottom minus
         // 1; elsewhere, 20 is TOP|LEFT.
         g.drawString((String)this.items.elementAt(index), this.posX + 12 + this.itemIndent, itemY + this.itemHeight - 1, 36);
      }

      ScreenManager.getInstance().drawSoftKeyBar(g, "Select", "Cancel");
   }

   private void adjustScroll() {
      int top = this.posY + this.headerHeight - this.verticalPadding;
      int itemY;
      // Example with itemHeight 16, verticalPadding 4, listHeight 56 and scrollOffset 0: selecting
      // index 4 puts the item bottom at top+84, past top+52, so scrollOffset becomes -32.
      if ((itemY = this.scrollOffset + top + this.verticalPadding + this.selectedIndex * this.itemHeight) < top + this.verticalPadding) {
         this.scrollOffset += top + this.verticalPadding - itemY;
      } else if (itemY + this.itemHeight > top + this.listHeight - this.verticalPadding) {
         this.scrollOffset -= itemY + this.itemHeight - (top + this.listHeight - this.verticalPadding);
      }

      if (this.expanded && this.contentHeight > this.listHeight) {
         this.scrollBar.setPosition(this.scrollOffset);
      }

   }

   private void moveSelection(int index) {
      // The key handlers check bounds before calling, so this exception only guards other callers.
      if (index >= 0 && index < this.items.size()) {
         this.selectedIndex = index;
         this.adjustScroll();
         this.refresh();
      } else {
         throw new RuntimeException("Index out of bounds.");
      }
   }

   private void notifyListener(int index) {
      if (this.choiceListener != null) {
         this.choiceListener.onSelected(index);
      }

   }

   /**
    * Always returns false; its only job is to recompute sizes.
    */
   public final boolean isReady() {
      this.width = this.areaWidth;
      this.height = this.boldFont.getHeight() + 8 + 2 * this.verticalPadding;
      if (this.caption != null) {
         this.height += this.font.getHeight();
      }

      this.headerHeight = this.height;
      if (this.expanded) {
         // The list takes at most half the space below the header and is rounded down to whole
         // items. For example, areaHeight 300, header 40, padding 4 and itemHeight 16 give
         // (130-8)/16=7 items, so 112+8=120; with 5 items the content is 88, which caps the list
         // at 88.
         this.listHeight = ((this.areaHeight - this.headerHeight) / 2 - 2 * this.verticalPadding) / this.itemHeight * this.itemHeight + 2 * this.verticalPadding;
         this.contentHeight = this.items.size() * this.itemHeight + 2 * this.verticalPadding;
         this.listHeight = this.listHeight > this.contentHeight ? this.contentHeight : this.listHeight;
         this.height += this.listHeight;
         // The list starts 4 pixels above the header's bottom, overlapping the header's lower
         // margin.
         this.listTop = this.posY + this.headerHeight - 4;
         this.textWidth = this.width - 8;
         if (this.contentHeight > this.listHeight) {
            // leave room for the scroll bar
            this.textWidth -= 8;
            this.layoutScrollBar();
         }
      }

      return false;
   }

   private void layoutScrollBar() {
      this.scrollBar.configure(this.posX + this.textWidth - 2, this.listTop, this.listHeight - 2, this.listHeight, this.contentHeight, this.scrollOffset);
   }

   public final void onBlur() {
      // Losing focus while open discards the browsed selection, as a cancel does.
      if (this.expanded) {
         this.selectedIndex = this.savedIndex;
         this.setExpanded(false);
      }

   }

   public final void setPosition(int newX, int newY) {
      super.setPosition(newX, newY);
      // Keeps the list and the scroll bar attached to the control when it moves.
      this.listTop = newY + this.headerHeight - 4;
      if (this.contentHeight > this.listHeight) {
         this.layoutScrollBar();
      }

   }

   private void setExpanded(boolean expanded) {
      this.expanded = expanded;
      this.isReady();
      // Runs after the layout, so both opening and closing take a snapshot of the current
      // selection. Cancelling callers restore savedIndex before calling this.
      this.savedIndex = this.selectedIndex;
      if (expanded) {
         this.adjustScroll();
      }

      // markDirty is called because the control's height changes between the collapsed and
      // expanded states.
      this.display.markDirty();
      this.refresh();
   }

   public final void pointerPressed(int pointerX, int pointerY) {
      if (this.expanded && pointerX > this.posX + this.textWidth - 2 && pointerX < this.posX + this.textWidth - 2 + 8) {
         this.scrollBar.onPress(pointerY);
      } else if (pointerX > this.posX + 4 && pointerX < this.posX + this.width - 4 && pointerY < this.posY + this.headerHeight - 4 && pointerY > this.posY + this.headerHeight - 2 * this.verticalPadding - this.boldFont.getHeight() - 4) {
         if (this.expanded) {
            this.selectedIndex = this.savedIndex;
         }

         this.setExpanded(!this.expanded);
      } else if (pointerX > this.posX + 12 && pointerX < this.posX + this.width - 24 && pointerY > this.listTop + this.verticalPadding && pointerY < this.listTop + this.listHeight - this.verticalPadding) {
         // Example with padding 4, listTop 100, scrollOffset -32 and itemHeight 16: pointerY 130
         // gives (130-4-100+32+16)/16-1 = 3, and item 3 spans 120–136.
         int index = (pointerY - this.verticalPadding - this.listTop - this.scrollOffset + this.itemHeight) / this.itemHeight - 1;
         // Tapping the item that is already selected confirms it and closes the list.
         if (this.selectedIndex == index) {
            this.setExpanded(false);
            this.notifyListener(this.selectedIndex);
            return;
         }

         this.moveSelection(index);
      }

   }

   public final void pointerReleased(int pointerX, int pointerY) {
      if (this.expanded && pointerX > this.posX + this.textWidth - 2 && pointerX < this.posX + this.textWidth - 2 + 8) {
         this.scrollBar.onDrag(pointerY);
      }

   }

   public final boolean keyPressed(int key) {
      // The owner gets the first chance at every key; if it handles the key, the list never sees
      // it.
      if (this.owner != null && this.owner.handleFireKey(key)) {
         return true;
      } else {
         switch (key) {
            // The cases fall through: when collapsed, -6 and -7 both reach the -2 case and return
            // false.
            case -6:
               if (this.expanded) {
                  this.setExpanded(false);
                  this.notifyListener(this.selectedIndex);
                  return true;
               }
            case -7:
               if (this.expanded) {
                  this.selectedIndex = this.savedIndex;
                  this.setExpanded(false);
                  return true;
               }
            case -2:
               if (this.expanded) {
                  if (this.selectedIndex < this.items.size() - 1) {
                     this.moveSelection(this.selectedIndex + 1);
                  }

                  return true;
               }

               return false;
            case -5:
               // Opening reports nothing. Closing through this key always reports, even when the
               // selection is unchanged.
               this.setExpanded(!this.expanded);
               if (!this.expanded) {
                  this.notifyListener(this.selectedIndex);
               }

               return true;
            case -1:
               if (this.expanded) {
                  if (this.selectedIndex > 0) {
                     this.moveSelection(this.selectedIndex - 1);
                  }

                  return true;
               }

               return false;
            default:
               return false;
         }
      }
   }

   public final boolean keyReleased(int key) {
      return this.owner != null && this.owner.updateScrollBar();
   }

   public final void scrollBy(int delta) {
      // Example with contentHeight 200 and listHeight 120: offset -70 plus delta -20 gives -90,
      // which is below -80 and is clamped to -80.
      this.scrollOffset += delta;
      if (this.scrollOffset > 0) {
         this.scrollOffset = 0;
      } else if (this.scrollOffset + this.contentHeight < this.listHeight) {
         this.scrollOffset = this.listHeight - this.contentHeight;
      }

      this.scrollBar.setPosition(this.scrollOffset);
      this.refresh();
   }

   public final String getSelectedItem() {
      // On an empty list selectedIndex is -1, and Vector.elementAt throws.
      return (String)this.items.elementAt(this.selectedIndex);
   }

   public final void setSelectedIndex(int index) {
      // Unlike moveSelection, this neither range-checks the index nor scrolls to it.
      this.selectedIndex = index;
      this.refresh();
   }

   public final void appendItem(String item) {
      this.items.addElement(item);
      if (this.selectedIndex == -1) {
         this.selectedIndex = 0;
         this.savedIndex = 0;
      }

      // Sizes are recomputed only after the first layout has happened.
      if (this.laidOut) {
         this.isReady();
         this.display.markDirty();
         this.refresh();
      }

   }

   public final void removeAllItems() {
      this.selectedIndex = -1;
      this.savedIndex = -1;
      this.items.removeAllElements();
      if (this.laidOut) {
         // The collapsed height does not depend on the item count, so layout is redone only while
         // the list is open.
         if (this.expanded) {
            this.isReady();
            this.display.markDirty();
         }

         this.refresh();
      }

   }
}
