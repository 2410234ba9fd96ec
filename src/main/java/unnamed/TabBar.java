/*
 * Shows BaseScreen tabs as a horizontal strip of titles above the active tab's content. It
 * forwards activation, repaint flags, keys, pointer events and menu refresh to the active tab.
 * selectedTab indexes the tabs Vector and activeTab holds the same screen; selectTab keeps the two
 * in step and adjusts scrollX so the active title stays visible. Each title cell is its text width
 * in its font plus 16 pixels, and paint and tabOffset compute it the same way, which pointer hit
 * testing relies on.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TabBar extends BackgroundScreen 
{
	/**
	 * Horizontal shift of the title strip, starting 18 pixels in from the left.
	 */
	private int scrollX = 18;
	private Vector tabs = new Vector();
	private int selectedTab;
	private BaseScreen activeTab;
	private Font normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * Strip height is the bold font height plus 2, but never less than 16 pixels.
	 */
	private final int tabHeight = boldFont.getHeight() + 2 < 16 ? 16 : boldFont.getHeight() + 2;
	private Image tabBackground = null;
	
	public TabBar(BackgroundScreen previousScreen) 
	{
		super(previousScreen);
	}
	
	protected final void setActive(boolean showing) 
	{
		super.setActive(showing);
		
		if (activeTab != null)
			activeTab.setActive(showing);
	}
	
	protected final void setNeedsRepaint(boolean focused) 
	{
		super.setNeedsRepaint(focused);
		if (activeTab != null)
			activeTab.setNeedsRepaint(focused);
	}
	
	
	/**
	 * The bar takes the full bounds, and each tab gets an area inset by 2 pixels below the strip.
	 * For bounds 0,0,240,320 with tabHeight 16, tabs get 2,18,236,300.
	 */
	protected final void setBounds(int x, int y, int width, int height) 
	{
		super.setBounds(x, y, width, height);
		
		scrollOffsetX = x;
		scrollOffsetY = y;
		contentWidth = width;
		contentHeight = height;
		
		for (int i = 0; i < tabs.size(); i++)
			((BaseScreen) tabs.elementAt(i)).setBounds(x+2, y+tabHeight+2, width-4, height-tabHeight-4);		
	}
	
	final boolean isOpaque() 
	{
		return false;
	}
	
	final boolean layout() 
	{
		return false;
	}
	

	protected final void paint(Graphics g) 
	{
		if (!visible)
			return;
		
		g.setClip(posX, posY, width, height);
		
		g.setColor(Theme.tabBarColor);
		g.fillRect(posX, posY, width, height);
		
		g.setColor(Theme.tabLineColor);
		g.drawLine(posX, posY+tabHeight-1, width, posY+tabHeight-1);
		
		// Title cells start at the scroll offset shifted by scrollX, matching tabOffset plus
		// scrollX in pointer hit testing.
		int x = scrollOffsetX+scrollX;
		
		for (int i = 0; i < tabs.size(); i++)	
		{
			BaseScreen tab = (BaseScreen) tabs.elementAt(i);
			
			int tmpx = x;
			int tabWidth;
					
			Image tabImage;
			
			if (tab == activeTab)
			{
				g.setColor(Theme.activeTabTextColor);
				g.setFont(boldFont);			
				tabWidth = boldFont.stringWidth(tab.getTitle());
				tabImage = Theme.activeTabImage;			
			}
			else
			{
				g.setColor(Theme.tabTextColor);
				g.setFont(normalFont);			
				tabWidth = normalFont.stringWidth(tab.getTitle());
				tabImage = Theme.inactiveTabImage;
			}
						
			// 16 pixel high images are drawn as left cap, repeated middle part and right cap
			if (tabImage.getHeight() == 16)
			{
				// Cap and middle regions come from fixed source columns: left cap 0 to 8, middle
				// from 8 in pieces up to 48 wide, right cap from 56. A 100-pixel title draws
				// middle pieces of 48, 48 and 4.
				int h = tabImage.getHeight();
				g.drawRegion(tabImage, 0, 0, 8, h, Sprite.TRANS_NONE, x, posY, Graphics.TOP | Graphics.LEFT);
				x += 8;
				
				int right = tabWidth;
				   
				while (right > 0)
				{
					int w = right > 48 ? 48 : right;
				     
					g.drawRegion(tabImage, 8, 0, w, h, Sprite.TRANS_NONE, x, posY, Graphics.TOP | Graphics.LEFT);				     
					x += w; 
					right -= w;
				}
				
				g.drawRegion(tabImage, 56, 0, 8, h, Sprite.TRANS_NONE, x, posY, Graphics.TOP | Graphics.LEFT);

				// x has advanced 8 plus tabWidth, so this returns it to the cell start for the
				// title at x plus 8.
				x -= tabWidth + 8;
			}
			else MainScreen.drawStretchedFrame(g, tabImage, x, posY, tabWidth + 16, tabHeight);
			
			g.drawString(tab.getTitle(), x + 8, posY+tabHeight-1, Graphics.BOTTOM | Graphics.LEFT);
			
			// The next cell starts tabWidth plus 16 after this one, whichever drawing path was
			// used.
			x = tmpx + tabWidth + 16;
		}
		
		if (activeTab != null)
			activeTab.paint(g);
				
		BaseScreen.display.paintSoftKeys(g);
	}	
	
	
	protected final boolean handleKey(int key) 
	{
		if (!active)
			return false;

		// The active tab gets keys first, then keyListener. Left and right switch tabs only if
		// neither used the key.
		if (activeTab != null && activeTab.handleKey(key))
			return true;
		
		if (keyListener != null && keyListener.handleKey(key))
			return true;					
		
		switch (key)
		{
			// right key
			case -4:
				// Selection does not wrap at either end; false lets the key be handled elsewhere.
				if (selectedTab < tabs.size()-1)
				{
					selectTabAt(++selectedTab);
							
					return true;
				}
				return false;
				
			// left key
			case -3:
				if (selectedTab > 0)
				{					
					selectTabAt(--selectedTab);

					return true;
				}
				return false;				
		}
		
		return false;
	}
	
		
	protected final void handlePointerPressed(int x, int y) 
	{		
		// Presses inside the inset content area go to the active tab; others are tested against
		// the title strip.
		if (activeTab != null && x >= posX+2 && y >= posY+tabHeight && x <= posX+width-2 && y <= posY+height-2)
		{
			activeTab.handlePointerPressed(x, y);
			return;
		}
		
		int tab = 0;
		
		// Scans back from the last tab to the rightmost one whose left edge, as scrolled, is left of
		// x. Ends at -1 when there is none.
		for (tab = tabs.size()-1; tab >= 0 && x <= tabOffset((BaseScreen) tabs.elementAt(tab))+scrollX; tab--);
		
		// A press left of every title selects nothing.
		if (tab != -1)
			selectTabAt(tab);
	}
	
	
	protected final void handlePointerReleased(int x, int y) 
	{
		if (activeTab != null)
			activeTab.handlePointerReleased(x, y);
	}

	
	/**
	 * Sums title widths plus 16 for the tabs before the given one, using the bold font for the
	 * active tab. A tab not in the list gets the offset past all tabs.
	 */
	private int tabOffset(BaseScreen tab)
	{
		int posx = scrollOffsetX;
		
		for (int i = 0; i < tabs.size(); i++)
		{
			BaseScreen t = (BaseScreen) tabs.elementAt(i);
			
			if (tabs.elementAt(i) == tab)
				break;
			
			Font f = t == activeTab ? boldFont : normalFont;
			
			posx += f.stringWidth(((BaseScreen) tabs.elementAt(i)).getTitle())+16;
		}
		
		return posx;
	}
	
	public final void addTab(BaseScreen tab)
	{
		// When the bar is not visible, setBounds sizes the tab later.
		if (visible)
			tab.setBounds(posX+2, posY+tabHeight+2, width-4, height-tabHeight-4);
			
		tabs.addElement(tab);
		
		// The first tab added becomes the active one.
		if (tabs.size() == 1)
			selectTab(tab);
	
		requestRepaint();
	}
	

	public final void removeTab(BaseScreen tab)
	{
		int removed = tabs.indexOf(tab);
		tabs.removeElement(tab);

		// Removing a tab before the active one, or the last tab, steps the selection back. Removing
		// the only tab leaves -1 and no active tab.
		if ((removed != -1 && removed < selectedTab) || selectedTab >= tabs.size())
			selectedTab--;
		
		if (selectedTab == -1)
		{
			activeTab = null;
			requestRepaint();
		}
		else selectTabAt(selectedTab);
		
		System.gc();
	}

	private void selectTabAt(int num)
	{
		selectTab((BaseScreen) tabs.elementAt(num));
	}

	public final void selectTab(BaseScreen tab)
	{
		// The old tab is deactivated and its repaint flag cleared before the new tab takes on the
		// bar's own active and repaint state.
		selectedTab = tabs.indexOf(tab);
		
		if (activeTab != null)
		{
		  activeTab.setActive(false);
		  activeTab.setNeedsRepaint(false);
		}
		
		activeTab = tab;
		
		if (needsRepaint)
			activeTab.setNeedsRepaint(true);
		
		if (active)
			activeTab.setActive(true);
		
		// If the title would pass the right edge, it is shifted so it ends 1 pixel inside; if its
		// left edge would fall left of scrollOffsetX plus 18, it is shifted right. With width 240,
		// posx 300 and a 66-pixel cell, scrollX becomes 240-66-300-1 = -127, so the cell starts at
		// 173.
		int posx = tabOffset(activeTab);
	
		
		//if scrolled to end of the bar 
		if (scrollX+posx+boldFont.stringWidth(activeTab.getTitle())+16 > width)
			scrollX = width - (boldFont.stringWidth(activeTab.getTitle())+16) - posx - 1;
		
		//if halfway scrolled back to left 
		if (scrollX+posx < scrollOffsetX+18)
			scrollX = scrollOffsetX+18-posx;
	
		requestRepaint();
	}
	
	
	/**
	 * Returns the tab whose title equals id after skipping flag such tabs, or null.
	 */
	public final BaseScreen findTab(String id, int flag)
	{
		BaseScreen tab;
		
		for (int i = 0; i < tabs.size(); i++)
			if ((tab = (BaseScreen)tabs.elementAt(i)).getTitle().equals(id) && flag-- == 0)
				return tab;			

		return null;
	}


	final void refreshMenus() 
	{
		// The active tab refreshes its menus before the bar does.
		if (activeTab != null)
			activeTab.refreshMenus();
		
		super.refreshMenus();
	}
}
