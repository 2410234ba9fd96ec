package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A collapsible list in which each group header (a MenuItem) sits in rows directly before its
 * members. For a header, startIndex is its position in rows, entryCount counts the header plus
 * its members and enabledCount its enabled entries. checked means expanded, and groupNumber is
 * its position in groups. Members carry their group's position in groupNumber.
 */
public class GroupedList
    extends
    BackgroundScreen
    implements KeyHandler
{
  private Font    font           = Font.getFont(Font.FACE_SYSTEM,
                                     Font.STYLE_BOLD,
                                     Font.SIZE_SMALL);
  /**
   * The actual items on the list.
   */
  protected Vector      rows           = new Vector();

  /**
   * The groups in the list.
   */
  protected Vector      groups         = new Vector();

  /**
   * The y offset of the first visible item.
   */
  private int           scrollOffset   = 0;

  /**
   * The bottom of the area the list can scroll.
   */
  private int           viewBottom;

  /**
   * The receiver of the events when a item is selected.
   */
  private BuddyListScreen listener;

  /**
   * Height of a row: the font height plus padding, at least 18.
   */
  private int           itemHeight     = font.getHeight() + 4 > 18
                                           ? font.getHeight() + 4
                                           : 18;

  /**
   * The group which is has items being added to it.
   */
  private MenuItem      currentGroup   = null;

  /**
   * The currently focused group, null if no group is focused.
   */
  private MenuItem      focusedGroup   = null;

  /**
   * True if the group is focused.
   */
  private boolean       focusOnGroup;

  /**
   * The number of items shown.
   */
  private int           visibleCount   = 0;

  /**
   * The index of the current item.
   */
  private int           selectedIndex  = -1;

  /**
   * The index within the visible items.
   */
  private int           selectedRow    = -1;

  private ScrollBar     scrollBar      = new ScrollBar(this);
  
  /**
   * Set when the layout changes; paint recomputes the size and scroll before drawing.
   */
  private boolean       dirty;

  /**
   * Guards rows, groups and the counters between painting and list edits.
   */
  private Object        lock           = new Object();

  public GroupedList( BackgroundScreen parent )
  {
    super(parent);
  }

  protected final void setBounds(int x,
                                 int y,
                                 int width,
                                 int height)
  {
    super.setBounds(x, y, width, height);
    scrollOffset = 0;
    viewBottom = y + height;
    dirty = true;
  }

  final boolean layout()
  {
    // The top inset is doubled to pad both top and bottom, e.g. 10 rows of 18 with an inset of 2
    // give 184.
    contentHeight = ( ( itemHeight * visibleCount ) + ( this.spacing << 1 ) );
    contentWidth = width;
    if( contentHeight > height )
    {
      // Decrease the content width to fit the scroll bar
      // on the edge of the possible area.
      contentWidth -= 8;
      // Pack the scrollBar against the right edge of the container
      // view.
      scrollBar.configure( posX + width - 8, posY, height,
                           height, contentHeight, scrollOffset );
    }
    return true;
  }

  /**
   * Adjust the scroll offset to keep the selected index visible.
   */
  private void clampScroll()
  {
    // Only clamp when the selected index is focused.
    if( selectedIndex == -1 ) return;

    // The absolute y is ypos + y_inset + itemHeight*index + scrollOffset.
    int selectedYPos = posY + this.spacing + (itemHeight * selectedIndex) + scrollOffset;

    // scrollOffset is 0 or negative; a negative value lifts the rows above the top of the view.
    if( selectedIndex == 0
        || !( contentHeight > height ) )
    {
      // Let the first item scroll into full view before panning the entire
      // container.
      scrollOffset = 0;
    }
    else if( selectedIndex == visibleCount - 1
             && ( selectedYPos + itemHeight ) > viewBottom )
    {
      // Pins the end of the content to the bottom of the view.
      scrollOffset = ( height - contentHeight );
    }
    else if( ( selectedYPos + itemHeight ) > viewBottom ) // bottom of item is past the end of the view
    {
      scrollOffset -= ( selectedYPos + itemHeight ) - viewBottom;
    }
    else if( selectedYPos < posY ) // top of item is past the start of the view
    {
      scrollOffset += posY - selectedYPos;
    }

    // These two clamps run in this order so that, when the content is shorter than the view, the
    // second wins and leaves the offset at 0.
    if( scrollOffset + posY + contentHeight < viewBottom ) // keep the bottom of the view at the bottom of the container
      scrollOffset = viewBottom - contentHeight - posY;
    if( scrollOffset > 0 )
      scrollOffset = 0;
    scrollBar.setPosition( scrollOffset );
  }

  /**
   * Maps a visible row number to its position in rows. Headers always count as a row, members
   * only when enabled, and a collapsed group's members are jumped over. Example: group A is
   * collapsed with two members at 0 to 2, and group B starts at 3. Visible row 1 then resolves to
   * position 3, B's header. Out-of-range rows are ignored.
   */
  private void selectItem( int indexFromTop )
  {
    if( indexFromTop < 0 || indexFromTop >= visibleCount )
      return;
    selectedIndex = indexFromTop;
    int actualIndex = 0;
    int CheckedGroups = indexFromTop;
    // Expects position 0 to hold a header; members are only added after one.
    MenuItem currentGroup = (MenuItem)rows.elementAt( actualIndex );
    while( CheckedGroups >= 0 )
    {
      selectedRow = actualIndex;
      MenuItem2 item;
      if( ( item = (MenuItem2)rows.elementAt( actualIndex ) ) instanceof MenuItem )
      {
        currentGroup = (MenuItem)item;
        // Skip the items of a collapsed group.
        if( !currentGroup.checked )
        {
          actualIndex += currentGroup.entryCount - 1;
        }
        CheckedGroups--;
      }
      else if( (item ).enabled )
      {
        CheckedGroups--;
      }
      actualIndex++;
    }
    focusedGroup = currentGroup;
    // The focus is on the header when the resolved position is the group's own start.
    focusOnGroup = selectedRow == focusedGroup.startIndex;
  }

  /**
   * Draw the visible items in the list.
   */
  protected final void paint( Graphics g )
  {
    if( !visible ) return;

    if( dirty )
    {
      layout();
      clampScroll();
      dirty = false;
    }
    g.setClip( posX, posY, width, height );
    paintBackground( g );
    g.setFont( font );

    MenuItem currentGroup = null;
    // Rows start below the top inset, shifted by the scroll offset.
    int y = posY + this.spacing + scrollOffset;
    synchronized( lock )
    {
      for( int i = 0; i < rows.size(); i++ )
      {
        // The frame is drawn before the row so the row's icon and text sit on top of it.
        if( i == selectedRow )
          MainScreen.drawFrame( g, posX + padding, y,
                                contentWidth - ( 2 * padding ), itemHeight );
        MenuItem2 item;
        if( ( item = (MenuItem2)rows.elementAt( i ) ) instanceof MenuItem )
        {
          currentGroup = (MenuItem)item;
        }
        // Disabled entries take no row, so y only advances here.
        if( item.enabled )
        {
          int indentation = 8;
          Image icon = item.icon;
          // Headers are drawn flush left with the expanded or collapsed icon instead of their own.
          if( i == currentGroup.startIndex )
          {
            indentation = 0;
            icon = currentGroup.checked ? Theme.expandedImage : Theme.collapsedImage;
          }
          if( y + itemHeight > posY && y < viewBottom )
          {
            // Draw only the rows inside the view.
            // Draw group or member items alike.
            if( icon != null )
            {
              // Icons are centred on the row; the label is anchored 3 pixels above its bottom
              // edge.
              g.drawImage( icon, posX + padding + 4
                                 + ( indentation ),
                           y + ( itemHeight / 2 ),
                           Graphics.VCENTER | Graphics.LEFT );
              g.setColor( 50, 50, 50 );
              g.drawString( rows.elementAt( i ).toString(),
                            posX + padding + icon.getWidth() + 8
                                + ( indentation ), y + itemHeight - 3,
                            Graphics.LEFT | Graphics.BOTTOM );
            }
            else
            {
              g.setColor( 50, 50, 50 );
              g.drawString( rows.elementAt( i ).toString(),
                            posX + padding + 4
                                + ( indentation ), y + itemHeight - 3,
                            Graphics.LEFT | Graphics.BOTTOM );
            }
          }
          y += itemHeight;
        }

        // Skip the member items of a collapsed group.
        if( !currentGroup.checked )
          i += currentGroup.entryCount - 1;

        continue;
      }
    }
    if( contentHeight > height )
      scrollBar.paint( g );
  }

  /**
   * Moves every later group's start down by one position.
   */
  private void incrementGroupStarts( int groupNumber, int count )
  {
    // Increase the startIndex of all the following elements.
    for( int i = groupNumber + 1; i < groups.size(); i++ )
    {
      MenuItem item = (MenuItem)groups.elementAt( i );
      item.startIndex++;
    }
  }

  /**
   * Moves every later group's start up by count positions.
   */
  private void shiftGroupStarts( int groupNumber, int count )
  {
    // Decrease the startIndex of all the following elements.
    for( int i = groupNumber + 1; i < groups.size(); i++ )
    {
      MenuItem item = (MenuItem)groups.elementAt( i );
      item.startIndex -= count;
    }
  }

  /**
   * On a header, expanding adds and collapsing removes its enabled members (enabledCount less the
   * header) from visibleCount. On a member, the entry is handed to the listener.
   */
  private void activateFocused()
  {
    // Nothing is focused.
    if( selectedRow == -1 ) return;
    // Expand or collapse the group.
    if( focusOnGroup )
    {
      if( !focusedGroup.checked )
      {
        focusedGroup.checked = true;
        visibleCount += focusedGroup.enabledCount - 1;
        dirty = true;
        requestRepaint();
      }
      else
      {
        focusedGroup.checked = false;
        visibleCount -= focusedGroup.enabledCount - 1;
        dirty = true;
        requestRepaint();
      }
    }
    // Activate a item.
    else
    {
      if( listener != null )
        listener.handleSelect( (MenuItem2)rows.elementAt( selectedRow ) );
    }
  }

  /**
   * Handle selection and movement between items.
   */
  protected final boolean handleKey( int keyCode )
  {
    if( !active ) return false;
    if( keyListener != null && keyListener.handleKey( keyCode ) )
      return true;
    // With no entries the key is left for the caller.
    if( rows.size() == 0 ) return false;

    // Traverse with the navigation and skip movement if there is no
    // possible destination.
    switch( keyCode )
    {
      // These keys expand, collapse or activate the focused row.
      case -42:
      case -5: // Fire
      case 13:
      case '5':
      {
        activateFocused();
        break;
      }

      // Next visible row; moving past the last wraps to the first header.
      case -2:
      case -39:
      case '8':
      {
        if( visibleCount != -1 )
        {
          selectedIndex++;
          if( selectedIndex >= visibleCount )
          {
            // Wrap around to the first item.
            focusedGroup = (MenuItem)rows.elementAt( 0 );
            selectedIndex = 0;
            selectedRow = 0;
            focusOnGroup = true;
          }
          else
            selectItem( selectedIndex );
        }
        clampScroll();
        requestRepaint();
        break;
      }

      // Previous visible row; moving before the first wraps to the last.
      case -1:
      case -38:
      case '2':
      {
        if( visibleCount != 0 )
        {
          selectedIndex--;

          if( selectedIndex < 0 )
            selectedIndex = visibleCount - 1;

          selectItem( selectedIndex );
        }
        clampScroll();
        requestRepaint();
        break;
      }

      // Stops at the first row instead of wrapping.
      case '3':
      {
        // Scroll by 5 items.
        selectedIndex -= 5;
        if( selectedIndex < 0 )
          selectedIndex = 0;
        selectItem( selectedIndex );
        clampScroll();
        requestRepaint();
        break;
      }

      // Stops at the last row instead of wrapping.
      case '9':
      {
        // Scroll by 5 items.
        selectedIndex += 5;
        if( selectedIndex >= visibleCount )
          selectedIndex = visibleCount - 1;
        selectItem( selectedIndex );
        clampScroll();
        requestRepaint();
        break;
      }

      default:
      {
        return false;
      }
    }
    // Handled keys are consumed.
    return true;
  }

  protected final void handlePointerPressed( int x, int y )
  {
    // Presses right of the content area go to the scroll bar.
    if( x > posX + contentWidth )
    {
      scrollBar.onPress( y );
      return;
    }
    // Adding one row before dividing and taking it off after makes presses above the first row
    // give -1 instead of truncating to 0. With rows of 18, a press 5 pixels above gives (-5 + 18)
    // / 18 - 1 = -1.
    int index = ( ( ( y - ( posY + scrollOffset + this.spacing ) ) + itemHeight ) / itemHeight ) - 1;
    if( index < 0 || index >= rows.size() ) return;
    // A press on the selected row activates it; any other row is selected first.
    if( index == selectedIndex )
      activateFocused();
    else
    {
      selectItem( index );
      clampScroll();
      requestRepaint();
    }
  }

  protected final void handlePointerReleased( int x, int y )
  {
    if( x > posX + contentWidth )
    {
      scrollBar.onDrag( y );
      return;
    }
  }

  /**
   * Empties the list and resets selection and scroll.
   */
  public final void clear()
  {
    synchronized( lock )
    {
      rows.removeAllElements();
      groups.removeAllElements();
      selectedRow = -1;
      visibleCount = 0;
      selectedIndex = -1;
      currentGroup = null;
      scrollOffset = 0;
      dirty = true;
    }
    requestRepaint();
  }

  public final void removeGroup( MenuItem group )
  {
    try
    {
      synchronized( lock )
      {
        // Removing the last group empties the whole list.
        if( groups.size() == 1 )
        {
          clear();
          return;
        }
        // Remove all the group's items.
        shiftGroupStarts( group.groupNumber, group.entryCount );
        // Later groups now start group.entryCount positions earlier, and every entry after this group,
        // later headers included, belongs to a group one position lower.
        for( int i = group.startIndex + group.entryCount; i < rows.size(); i++ )
        {
          MenuItem2 item = (MenuItem2)rows.elementAt( i );
          item.groupNumber--;
        }
        // Members are removed from the last backwards so the positions still to visit do not move.
        // Visible ones are uncounted only when the group was expanded.
        for( int i = group.startIndex + group.entryCount - 1; i > group.startIndex; i-- )
        {
          MenuItem2 item;
          if( group.checked )
            if( ( item = (MenuItem2)rows.elementAt( i ) ).enabled )
              visibleCount--;
          rows.removeElementAt( i );
        }
        // Remove the group.
        rows.removeElementAt( group.startIndex );
        groups.removeElementAt( group.groupNumber );
        // The header's own row.
        visibleCount--;
        selectItem( 0 );
        dirty = true;
      }
    }
    catch( Exception ex )
    {
      // Failures are printed and the repaint still happens.
      ex.printStackTrace();
    }
    requestRepaint();
  }

  /**
   * The member's position within its group must lie between 0 and the member count less one. If it
   * does not, or the item is not in the list, a RuntimeException is thrown.
   */
  public final void removeItem( MenuItem2 item, boolean reflow )
  {
    synchronized( lock )
    {
      MenuItem group = (MenuItem)groups.elementAt( item.groupNumber );
      int index;
      if( ( index = ( rows.indexOf( item ) - group.startIndex - 1 ) ) < 0
          || index >= group.entryCount - 1 )
        throw new RuntimeException( "Index out of bounds." );
      rows.removeElement( item );
      group.entryCount--;
      if( item.enabled )
      {
        group.enabledCount--;
        if( group.checked )
          visibleCount--;
      }
      // Only groups after this one start earlier.
      shiftGroupStarts( item.groupNumber, 1 );
      if( selectedRow > rows.size() - 1 // Handles when the last item is removed while focused.
          || group.startIndex + index + 1 < selectedRow ) // And when the item was above the selected row.
      {
        selectedRow--;
        if( group.checked && item.enabled )
          selectedIndex--;
      }
      selectItem( selectedIndex );
      dirty = true;
    }
  }

  /**
   * Hides a member without removing it: it keeps its position but takes no row. Already hidden
   * items are ignored.
   */
  public final void hideItem( MenuItem2 item )
  {
    if( !item.enabled ) return;

    synchronized( lock )
    {
      MenuItem group = (MenuItem)groups.elementAt( item.groupNumber );
      int index;
      if( ( index = ( rows.indexOf( item ) - group.startIndex - 1 ) ) < 0
          || index >= group.entryCount - 1 )
        throw new RuntimeException( "Item not found." );

      group.enabledCount--;
      if( group.checked )
        visibleCount--;
      item.enabled = false;
      if( ( group.startIndex + index + 1 < selectedRow // The hidden item was above the selected row
            || selectedIndex >= visibleCount ) && group.checked ) // or the selection is now past the end.
        selectedIndex -= 1;
      // Visible row numbers have changed, so the selected row is resolved again.
      selectItem( selectedIndex );
    }
    dirty = true;
  }

  /**
   * Reverse of hideItem; items already shown are ignored.
   */
  public final void showItem( MenuItem2 item )
  {
    synchronized( lock )
    {
      if( item.enabled ) return;

      int gIdx = item.groupNumber;
      int index = rows.indexOf( item );
      MenuItem group = (MenuItem)groups.elementAt( gIdx );
      group.enabledCount++;
      if( group.checked )
        visibleCount++;
      item.enabled = true;
      if( index < selectedRow && group.checked )
        selectedIndex++;
      selectItem( selectedIndex );
    }
    dirty = true;
  }

  /**
   * index is the member slot within the group, from 0 to the member count inclusive, so appending
   * at the end is allowed. Example: a header at 5 with three members (entryCount 4) takes index 3 at
   * position 9, right after the last member.
   */
  public final void insertItem( int groupNumber, int index, final MenuItem2 item )
  {
    MenuItem group;
    synchronized( lock )
    {
      item.groupNumber = groupNumber;
      group = (MenuItem)groups.elementAt( groupNumber );

      if( index < 0 || index > group.entryCount - 1 )
        throw new RuntimeException( "Invalid insertion index." );
      group.entryCount++;
      if( item.enabled )
        group.enabledCount++;
      rows.insertElementAt( item, group.startIndex + index + 1 );
      incrementGroupStarts( groupNumber, 1 );
      if( group.checked && item.enabled )
        visibleCount++;
      // Inserting above or at the selection moves the selected entry down one position.
      if( group.startIndex + index + 1 <= selectedRow )
      {
        selectedRow++;
        if( group.checked && item.enabled )
        {
          selectedIndex++;
          clampScroll();
        }
      }
      layout();
    }
    // A collapsed group shows no change, so there is nothing to repaint.
    if( group.checked )
      requestRepaint();
  }

  /**
   * Appends a header at the end. The first group added while nothing is selected takes the focus.
   */
  public final void addGroup( MenuItem group )
  {
    synchronized( lock )
    {
      currentGroup = group;
      currentGroup.startIndex = rows.size();
      if( selectedIndex == -1 )
      {
        selectedRow = 0;
        selectedIndex = 0;
        focusOnGroup = true;
        focusedGroup = currentGroup;
      }
      groups.addElement( currentGroup );
      // The header counts as the first entry of its own group, which sets its entryCount to 1 and its
      // groupNumber. addItem already counts the row of an expanded header.
      addItem( group );
      if( !group.checked )
        visibleCount++;
    }
    requestRepaint();
  }

  /**
   * Appends a member to the most recently added group; throws if no group exists yet.
   */
  private void addItem( final MenuItem2 item )
  {
    synchronized( lock )
    {
      if( currentGroup == null )
        throw new RuntimeException( "No groups created." );
      rows.addElement( item );
      if( currentGroup.checked && item.enabled )
        visibleCount++;
      if( item.enabled )
        currentGroup.enabledCount++;
      currentGroup.entryCount++;
      item.groupNumber = groups.size() - 1;
      layout();
    }
    if( currentGroup.checked )
      requestRepaint();
  }

  public final boolean isFocusOnGroup()
  {
    return focusOnGroup;
  }

  /**
   * Throws when nothing is selected, since selectedRow is then -1.
   */
  public final MenuItem2 getFocusedItem()
  {
    return (MenuItem2)rows.elementAt( selectedRow );
  }

  public final MenuItem2 getItem( int groupNumber, int index )
  {
    MenuItem item = (MenuItem)groups.elementAt( groupNumber );
    // One is added to skip the group's header.
    return (MenuItem2)rows.elementAt( item.startIndex + index + 1 );
  }

  public final void setItemLabelAndImage( MenuItem2 item, String label,
                                             Image icon )
  {
    item.label = label;
    item.icon = icon;
    requestRepaint();
  }

  public final void setGroupLabel( int groupIndex, String label )
  {
    synchronized( lock )
    {
      MenuItem group = (MenuItem)groups.elementAt( groupIndex );
      // A group's label is the label of its header entry.
      MenuItem2 item = (MenuItem2)rows.elementAt( group.startIndex );
      item.label = label;
    }
    requestRepaint();
  }

  /**
   * Returns the number of items excluding the group label found within the
   * group.
   * 
   * @param groupIndex
   *          The group to find the item count for.
   * @return The number of items in the group.
   */
  public final int getGroupItemCount( int groupIndex )
  {
    return ( (MenuItem)groups.elementAt( groupIndex ) ).entryCount - 1;
  }

  public final void setListener( BuddyListScreen newListener )
  {
    listener = newListener;
  }

  /**
   * Scroll up or down.
   */
  public final void scrollBy( int amount )
  {
    // Positive offsets are pulled back to 0.
    scrollOffset += amount;
    if( scrollOffset + contentHeight < height )
      scrollOffset = height - contentHeight;
    if( scrollOffset > 0 )
      scrollOffset = 0;

    scrollBar.setPosition( scrollOffset );
    
    requestRepaint();
  }
}
