package unnamed;

import java.util.Vector;

/**
 * Base for widgets that hold child items and menu items and can be
 * padded and laid out.
 */
public abstract class Form extends Widget
{
        
  public Form parent;
  public int  paddingX = 2;
  public int  paddingY = 2;
  
  public boolean dirty;
  
  public Form(Form parent)
  {
    this.parent = parent;
  }
  
  public void refresh()
  {
    if (focused && parent != null)
    {
      parent.refresh();
    }
  }
  
  public void markDirty()
  {
    dirty = true;
  }
  
  /**
   * Rebuilds children as the given items followed by this form's own items. A null right command
   * falls back to the default command. When focused, the result is pushed on to the parent so the
   * menu shows it. The given items may be this form's own children: a new vector is filled, and
   * this form's own items among them are skipped, since they follow once.
   */
  public void updateItems(Vector items, Command2 right)
  {
    children = new Vector();
    
    if (items != null)
    {
      for (int i = 0; i < items.size(); i++)
      {
        if (!this.items.contains( items.elementAt(i) ))
          children.addElement( items.elementAt(i) );
      }
    }
    
    for (int i = 0; i < this.items.size(); i++)
    {
      children.addElement( this.items.elementAt(i) );
    }
    
    if (right != null)
    {
      rightCommand = right;
    }
    else
    {
      rightCommand = defaultCommand;
    }
    
    if (focused && parent != null)
    {
      parent.updateItems(children, rightCommand);
    }
  }
   
  public void setBounds(int x, int y, int width, int height)
  {
    super.setBounds(x, y, width, height);
    laidOut = true;
  }
  
  public void addItem(Command2 item)
  {
    items.addElement(item);
    if (focused)
    {
      updateItems(children, rightCommand);
      refresh();
    }
  }
  
  public void setDefaultRenderer(Command2 right)
  {
    defaultCommand = right;
    if (focused)
    {
      updateItems(children, rightCommand);
      refresh();
    }
  }
      
  public final void setPaddingX(int paddingX)
  {
    this.paddingX = paddingX;
    // Padding set before the first setBounds needs no relayout. After that, the next paint has to
    // recompute the layout.
    if (laidOut)
    {
      markDirty();
    }
  }
  
  public final void setPaddingY(int paddingY)
  {
    this.paddingY = paddingY;
    if (laidOut)
    {
      markDirty();
    }
  }
  
}
