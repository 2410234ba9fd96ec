package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Panel extends Widget {
    public boolean active;
    public Container display;
    public int padding = 10;

    public Panel(Container display) {
        this.display = display;
    }

    public final void refresh() {
        if (display != null)
            display.refresh();
    }

    public abstract void paint(Graphics g);

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        if (isReady() && laidOut)
            display.markDirty();
        laidOut = true;
    }

    public abstract boolean isReady();

    public final void setFocused(boolean b) {
        focused = b;
        if (b)
            onFocus();
        else
            onBlur();
    }

    public void onBlur() {
    }

    public void onFocus() {
        display.updateItems(children, rightCommand);
    }

    public final void setCurrentCommand(MenuItem c) {
        rightCommand = c;
        if (active)
            display.updateItems(commands, rightCommand);
    }

}
