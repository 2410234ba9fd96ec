/*
 * Acts as the LCDUI canvas for a MainScreen: it paints a loading text until the main screen is
 * ready, then lets that screen paint. Size changes, show and hide notices, keys, presses and drags
 * are all passed on to it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// Canvas that shows a loading message until the main screen is ready, then paints the main screen.
final class LoadingCanvas extends Canvas
{
	Display display;
	private MainScreen mainCanvas;

    public LoadingCanvas(Display d, MainScreen c) {
		display = d;
		mainCanvas = c;
        setFullScreenMode(true);
	}

    public final void paint(Graphics g) {
		// All three flags must hold; until then each paint gives the main screen the canvas size
		// again and draws the loading text.
		if(mainCanvas.needsRepaint && mainCanvas.visible && MainScreen.repaintPending) {
            mainCanvas.paint(g);
		} else {
            mainCanvas.setBounds(0, 0, super.getWidth(), super.getHeight());
			g.setColor(0xE9F5FF);
        	g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0x4086BE);
			g.setFont(MainScreen.titleFont);
        	// The text's top edge sits at mid height.
        	g.drawString("Loading...", getWidth()/2, getHeight()/2, Graphics.TOP | Graphics.HCENTER);
		}
	}

    protected final void sizeChanged(int w, int h) {
        mainCanvas.setBounds(0, 0, w, h);
        repaint();
	}

    /**
     * Bounds are set before repainting and activation are switched on, so the main screen first
     * draws at the canvas size.
     */
    protected final void showNotify() {
        mainCanvas.setBounds(0, 0, super.getWidth(), super.getHeight());
        mainCanvas.setNeedsRepaint(true);
        mainCanvas.setActive(true);
        mainCanvas.requestRepaint();
	}

    protected final void hideNotify() {
        // Clears the key repeater's pending flag, then undoes showNotify in reverse order.
        mainCanvas.keyRepeater.pending = false;
        mainCanvas.setActive(false);
        mainCanvas.setNeedsRepaint(false);
	}

    protected final void keyReleased(int code) {
        // Every key release goes to handleBack, whatever its code.
        mainCanvas.handleBack();
	}

    protected final void keyPressed(int code) {
        mainCanvas.handleKey(code);
	}

    protected final void keyRepeated(int code) {
        mainCanvas.keyRepeated(code);
	}

    protected final void pointerPressed(int x, int y) {
        mainCanvas.handlePointerPressed(x, y);
	}

    /**
     * Releases are ignored; only presses and drags reach the main screen.
     */
    protected final void pointerReleased(int x, int y) {
	}

    protected final void pointerDragged(int x, int y) {
        mainCanvas.handlePointerDragged(x, y);
	}
}
