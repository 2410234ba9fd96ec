package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Items are StringBuffers (two colour chars, then text) or Images. Layout writes markers into the
 * buffers: '\0' replaces a space where a line wraps and '\1' forces a break inside a word.
 * drawText ends a line at '\n', '\0' or '\1'.
 */
public final class RichTextBox extends Panel {
	private int lineCount=1;
	private Font font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL); // current active font
	public int lineHeight=font.getHeight(); // height of one line
	private Vector items=new Vector(); // StringBuffer (two colour chars followed by text) or Image items
	private int gap=0,sidePadding=4,margin=4; // gap, pad, margin
	private int minWidth,minHeight;
	private Point layout;
	private boolean dirty=true;
	public RichTextBox(Form owner) {
		super(owner);
	}
	public final boolean keyPressed(int keyCode) {
		if (owner!=null)
			if (owner.handleFireKey(keyCode))
				return true;
		return false;
	}
	public final boolean keyReleased(int e) {
		if (owner!=null)
			if (owner.updateScrollBar())
				return true;
		return false;
	}
	public final void setBounds(int nX,int nY,int nWidth,int nHeight) {
		dirty=true;
		super.setBounds(nX,nY,nWidth,nHeight);
	}
	/**
	 * Returns true when the size changed, or when the box is still too narrow to lay out. A full
	 * relayout runs only when dirty. Otherwise the saved end point is kept, so added items
	 * continue from it.
	 */
	public final boolean isReady() {
		int oldWidth=width,oldHeight=height;
		width=areaWidth;
		if (width<=16) // too narrow to lay out yet
			return true;
		padding=2*(lineHeight+gap);
		Point p=layout;
		if (dirty) {
			lineCount=1;
			p=new Point(0,0);
			for (int i=0;i<items.size();i++) {
				if (items.elementAt(i) instanceof StringBuffer)
					layoutText((StringBuffer)items.elementAt(i),p); // word wrap for StringBuffers
				else if (items.elementAt(i) instanceof Image)
					layoutImage((Image)items.elementAt(i),p);
			}
			dirty=false;
		}
		layout=p;
		height=(2*margin)+(lineCount*(lineHeight+gap));
		if (minHeight>height)
			height=minHeight;
		if (minWidth>width)
			width=minWidth;
		if (oldWidth==width && oldHeight==height)
			return false;
		return true;
	}
	/**
	 * Scanning starts at index 2 to skip the colour chars. length covers p.horizontal plus the padding on
	 * both sides.
	 */
	private void layoutText(StringBuffer x,Point p) {
		int baseLine=0,lastSpace=-1;
		int length=p.horizontal+(2*sidePadding);
		for (int i=2;i<x.length();i++) {
			char c;
			// Markers from an earlier pass are undone, so a relayout at a new width wraps from
			// scratch.
			if ((c=x.charAt(i))==0) {
				x.setCharAt(i,' ');
				c=' ';
			} else if (c==1) {
				x.deleteCharAt(i);
				c=x.charAt(i);
			}
			if (c==' ')
				lastSpace=i;
			if (c=='\n') {
				lastSpace=-1;
				lineCount++;
				length=2*sidePadding;
				p.horizontal=0;
				continue;
			} else {
				length+=font.charWidth(c);
				if (length>width) { // wrap character at index i
					if (lastSpace==-1) { // unbreakable word
						if (p.horizontal!=0) { // if not at beginning of word
							x.insert(2,'\1');
							i=2;
						} else {
							// After the insert, the loop moves on to the same char c, which is
							// then measured again on the new line.
							x.insert(i,'\1');
						}
					} else { // not unbreakable; break at last space
						x.setCharAt(lastSpace,'\0');
						// The loop's increment resumes scanning just after the replaced space.
						i=lastSpace;
					}
					length=2*sidePadding;
					lastSpace=-1;
					p.horizontal=0;
					lineCount++;
				}
			}
		}
		// The width used on the last line carries over, so the next item starts beside it.
		p.horizontal=length-(2*sidePadding);
	}
	/**
	 * This must wrap exactly like drawImageItem, or lineCount will not match what is painted.
	 */
	private void layoutImage(Image image,Point p) {
		// image items are placed like text, getting line breaks where needed
		if ((p.horizontal+image.getWidth()+(2*sidePadding))>width) {
			lineCount++;
			p.horizontal=0;
		}
		p.horizontal+=image.getWidth()+1; /* account for space on left */
	}
	private void drawText(Graphics g,StringBuffer text,Point p) {
		// Rebuilds the 24-bit colour packed by addStyledText, e.g. chars 0xFF80 and 0x00 give
		// 0xFF8000.
		g.setColor((text.charAt(0)<<8)+text.charAt(1));
		int lineStart=2;
		char[] b=null;
		int abs=y+areaHeight;
		for (int i=2;i<text.length();i++) {
			// act on delimiters (newlines, wrapped spaces and forced breaks)
			if (text.charAt(i)=='\n' || text.charAt(i)=='\0' || text.charAt(i)=='\1') {
				b=new char[i-lineStart];
				text.getChars(lineStart,i,b,0);
				// Only lines that overlap the visible range from y to y+areaHeight are drawn.
				// Anchor 36 is BOTTOM|LEFT.
				if (p.vertical+lineHeight>y && p.vertical<abs)
					g.drawString(new String(b),posX+p.horizontal+sidePadding,p.vertical+lineHeight,36);
				p.vertical+=(lineHeight+gap);
				p.horizontal=0;
				lineStart=i+1;
				if (i==text.length()-1) { // ends with delimiter
					b=new char[0];
					p.horizontal=-1;
				}
			}
		}
		// draw the remainder after the last delimiter
		if (lineStart<text.length()) {
			b=new char[text.length()-lineStart];
			text.getChars(lineStart,text.length(),b,0);
			if (p.vertical+lineHeight>y && p.vertical<abs)
				g.drawString(new String(b),posX+p.horizontal+sidePadding,p.vertical+lineHeight,36);
		}
		// Moves p.horizontal past the last fragment so the next item continues on that line.
		p.horizontal+=font.charsWidth(b,0,b.length);
	}
	private void drawImageItem(Graphics g,Image m,Point p) {
		int abs=y+areaHeight;
		if ((p.horizontal+m.getWidth()+(2*sidePadding))>width) {
			p.vertical+=(lineHeight+gap);
			p.horizontal=0;
		}
		if (p.vertical+lineHeight>y && p.vertical<abs)
			g.drawImage(m,posX+p.horizontal+sidePadding,p.vertical+(lineHeight/2),Graphics.VCENTER|Graphics.LEFT);
		p.horizontal+=m.getWidth()+1; /* account for space on left */
	}
	public final void paint(Graphics g) {
		if (!laidOut)
			return;
		g.setClip(x,y,areaWidth,areaHeight);
		if (active)
			ScreenManager.drawFrame(g,posX,posY,width,height);
		g.setFont(font);
		g.setColor(50,50,50);
		Point p=new Point(0,posY+margin);
		for (int i=0;(i<items.size() && p.vertical<=y+areaHeight);i++) {
			if (items.elementAt(i) instanceof StringBuffer)
				drawText(g,(StringBuffer)items.elementAt(i),p);
			else if (items.elementAt(i) instanceof Image)
				drawImageItem(g,(Image)items.elementAt(i),p);
		}
		g.setColor(255,0,0);
	}
	public final void addText(String x) {
		addStyledText(x,0);
	}
	public final void addStyledText(String ch,int color) {
		// The first char keeps bits 8 and up of color and the second keeps the low byte, e.g.
		// 0xFF8000 becomes 0xFF80 and 0x00.
		String q=(char)(color>>8)+""+(char)(color&255)+ch;
		StringBuffer qr=new StringBuffer(q);
		items.addElement(qr);
		// Once laid out, only the new item is wrapped, starting from the saved end point.
		if (laidOut) {
			layoutText(qr,layout);
			if (isReady())
				display.markDirty();
		}
		refresh();
	}
	public final void addImage(Image image) {
		items.addElement(image);
		if (laidOut) {
			layoutImage(image,layout);
			if (isReady())
				display.markDirty();
		}
		refresh();
	}
	public final void setLineHeight(int a) {
		lineHeight=a;
		if (laidOut && isReady())
			display.markDirty();
		refresh();
	}
	public final void setFont(Font f) {
		font=f;
		lineHeight=font.getHeight();
		// Every buffer must be rewrapped because char widths change. The repaint is unconditional
		// since the box size may stay the same.
		dirty=true;
		if (laidOut) {
			isReady();
			display.markDirty();
		}
		refresh();
	}
	public final void setMinSize(int y,int x) {
		minHeight=y;
		minWidth=x;
		if (laidOut && isReady())
			display.markDirty();
		refresh();
	}
	public final boolean isEmpty() {
		if (items.size()==0) {
			return true;
		}
		return false;
	}
	public final void pointerPressed(int x,int y) {
	}
	public final void pointerReleased(int x,int y) {
	}
}
