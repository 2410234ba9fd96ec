/*
 * Full-screen canvas that forwards painting, size changes, key events and pointer events to a
 * ScreenManager. The constructor and the first paint meet on the canvas monitor: paint sets the
 * manager's bounds from the canvas size and then wakes the waiting constructor.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas {
    public Display display;
    private ScreenManager owner;

    /**
     * Blocks until the owner is laid out, which the first paint does before it calls notifyAll,
     * so the screen has its size once construction returns.
     */
    public MainCanvas(Display display, ScreenManager owner) {
        this.display = display;
        this.owner = owner;
        display.setCurrent(this);
        this.setFullScreenMode(true);
        
        synchronized(this) {
            try {
                while(!this.owner.laidOut) this.wait();
            }
            catch(Exception ignored) {}
        }
    }

    public final void paint(Graphics g) {
        if(!this.owner.laidOut) this.owner.setBounds(0, 0, this.getWidth(), this.getHeight());

        synchronized(this) {
            this.notifyAll();
        }

        // Painting is skipped until the manager is laid out and ScreenManager.ready is set. An
        // exception thrown while painting is shown in an Alert, which becomes the current screen
        // until restoreCurrent brings the canvas back.
        if(this.owner.laidOut && ScreenManager.ready) {
            try {
                this.owner.paint(g);
            }
            catch(Exception e) {
                this.display.setCurrent(new Alert(e.getMessage()));
            }
        }
    }

    public final void sizeChanged(int w, int h) {
        this.owner.setBounds(0, 0, w, h);
    }

    public final void keyReleased(int key) {
        this.owner.keyReleased(key);
    }

    public final void keyPressed(int key) {
        this.owner.keyPressed(key);
    }

    public final void keyRepeated(int key) {
        // Repeats are delivered as fresh presses, so holding a key keeps stepping.
        this.owner.keyPressed(key);
    }

    public final void pointerPressed(int x, int y) {
        this.owner.pointerPressed(x, y);
    }

    public final void pointerReleased(int x, int y) {}

    public final void pointerDragged(int x, int y) {
        // Drags are passed on as releases, while real releases are ignored above.
        this.owner.pointerReleased(x, y);
    }

    public final void restoreCurrent() {
        this.display.setCurrent(this);
    }
}
