package unnamed;

/**
 * Defines an entry within a <code>GroupedList</code>.
 */
public final class GroupEntry
{
  
  public int startIndex;
  public int size;
  /**
   * Groups start collapsed, showing only their header row.
   */
  public boolean expanded = false;
  
  public GroupEntry(GroupedList list, int index, int size)
  {
    startIndex = index;
    this.size  = size;
  }
  
}
