/*
 * Base for widgets that sit inside a Form and report to it. A panel asks the form to refresh or to
 * mark its layout dirty, and it pushes the panel's commands to the form when it gains focus or
 * when its current command changes while active.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Panel extends Widget {
    public boolean active;
    public Form display;
    /**
     * Default inner spacing of 10 pixels; subclasses may change it.
     */
    public int padding = 10;

    public Panel(Form display) {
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

    /**
     * The first call only records the bounds and sets laidOut. Later calls also mark the form
     * dirty, but only once isReady reports true, so sizing before the content is ready causes no
     * extra relayout.
     */
    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        if (isReady() && laidOut)
            display.markDirty();
        laidOut = true;
    }

    public abstract boolean isReady();

    /**
     * Focus changes always run the onFocus or onBlur hook, so subclasses get both transitions.
     */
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
        display.updateItems(children, defaultCommand);
    }

    public final void setCurrentCommand(Command2 c) {
        defaultCommand = c;
        // When the panel is not active, the new command is only stored and takes effect at the
        // next focus or update.
        if (active)
            display.updateItems(items, defaultCommand);
    }

}
