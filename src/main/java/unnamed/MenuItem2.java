/*
 * A plain menu entry with a label, an icon, a group number and an enabled flag. toString returns
 * the label.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class MenuItem2
{
  public int groupNumber;
  public String label;
  boolean enabled = true;
  Image icon;
  
  public MenuItem2(String label, Image icon)
  {
    this.label = label;
    this.icon = icon;
  }
  
  public String toString()
  {
    return label;
  }
}
