/*
 * Abstract base for everything drawn inside a screen. It holds the layout area given by setBounds,
 * the on-screen position and size kept by subclasses, focus and laid-out flags, a title and child
 * items. Subclasses supply painting, refresh and key or pointer handling.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Widget extends BaseScreen {
    /**
     * The area handed in by setBounds, kept separate from posX, posY, width and height, which
     * subclasses set for actual drawing.
     */
    public int x, y, areaWidth, areaHeight;
    public int posX, posY;
    public boolean laidOut;
    public int width, height; // size on screen
    public boolean focused;
    public String title = null;
    public ChatForm owner = null;
    public Vector children = new Vector();
    public Command2 rightCommand;

    public void setBounds(int x, int y, int areaWidth, int areaHeight) {
        this.x = x;
        this.y = y;
        this.areaWidth = areaWidth;
        this.areaHeight = areaHeight;
    }

    public abstract void refresh();

    /**
     * Reports whether setBounds has laid the widget out before; subclasses set the flag.
     */
    boolean layout() {
        return laidOut;
    }

    public void setFocused(boolean b) {
        focused = b;
    }

    public abstract void paint(Graphics g);

    public abstract boolean keyPressed(int code);

    public abstract boolean keyReleased(int code);

    public abstract void pointerPressed(int x, int y);

    public abstract void pointerReleased(int x, int y);

    public void setOwner(ChatForm owner) {
        this.owner = owner;
    }

    /**
     * Calling toString on the title means a null title throws. Every change triggers refresh, so
     * the new title is drawn.
     */
    public void setTitle(String title) {
        this.title = title.toString();
        refresh();
    }

    public String getTitle() {
        return title;
    }

}
