package unnamed;

import javax.microedition.lcdui.Graphics;

/*
 * Scrollbar associated with an ItemList.
 * It displays current position and size of the scrollbar in
 * the container, allowing the user to select a new position
 * by dragging the slider or clicking on the 'up' or 'down'
 * buttons.
 */
public final class ScrollBar {
	private int x;
    private int y;
    private int height;
    int width = 8;
    private int position;
    private float pixelScale;
    private float valueScale;
    private int thumbHeight;
    private int dragStart;
	private boolean dragging;
    private KeyHandler listener;

    ScrollBar(KeyHandler l) {
        listener = l;
	}

    // sets x, y, bar height, visible size (which determines how
    // large the moving part of the scrollbar will be),
    // height of the content in pixels and current scrollbar
    // position.
    final void configure(int X, int Y, int barHeight, int thumbSize, int contentHeight, int newPosition) {
        x = X;
        y = Y;
		height = barHeight;
        position = newPosition;
        // The 16 pixels are the two 8 pixel end buttons. Example: bar 216 and content 400 give a
        // 200 pixel track, pixelScale 0.5 and a thumb of 108 for a visible size of 216.
        valueScale = (float)contentHeight / (barHeight - 16f);
		pixelScale = (barHeight - 16f) / contentHeight;
		thumbHeight = (int)Math.ceil(pixelScale * thumbSize);
	}

    final void setPosition(int newPosition) {
        position = newPosition;
	}

    final int getPosition() {
    	return position;
	}

    final void paint(Graphics g) {
    	int sx = x;
    	int sy = y;
    	int shgt = height;
		g.drawRegion(Theme.scrollBarImage, 0, 0, 8, 8, 0, sx, sy, Graphics.TOP | Graphics.LEFT);
        sy += 8;
		int j;
		// middle part is drawn in slices of at most 60 pixels
		for(int rest = shgt - 16; rest > 0; rest -= j) {
			j = (rest > 60) ? 60 : rest;
			g.drawRegion(Theme.scrollBarImage, 0, 8, 8, j, 0, sx, sy, Graphics.TOP | Graphics.LEFT);
			sy += j;
		}
		g.drawRegion(Theme.scrollBarImage, 0, 68, 8, 8, 0, sx, sy, Graphics.TOP | Graphics.LEFT);

        g.setColor(Theme.linkColor);
		// position is zero or negative, so negating it moves the thumb down. The +8 skips the top
		// button.
		g.fillRect(x + 1, y - (int)(position * pixelScale) + 8, 6, thumbHeight);
	}

    final void onPress(int y2) {
        int thumbY = y - (int)(position * pixelScale) + 8;
    	dragging = false;
    	if(y2 > thumbY && y2 < thumbY + thumbHeight) {
			dragStart = y2;
			dragging = true;
    	} else if(y2 > y && y2 < y + 8) {
            // The top button moves the offset toward 0 and the bottom button moves it away from 0.
            listener.scrollBy(10);
    	} else if(y2 > y + height - 8) {
            listener.scrollBy(-10);
    	}
	}

    final void onDrag(int y2) {
    	// Moves under 11 pixels are ignored. A drag is then scaled from track pixels to content
    	// pixels and measured from the new point.
    	if(dragging && Math.abs(dragStart - y2) > 10) {
            listener.scrollBy((int)((dragStart - y2) * valueScale));
			dragStart = y2;
    	}
	}
}
