/*
 * Shows a pop-up list of Command2 labels; setItems fills the list and pushes the menu onto the
 * display. Picking a command that has listeners opens a nested ChoiceMenu, indented one level more
 * and capped at the y of the chosen row. Picking any other command clears the overlay and fires
 * the command on its owner. close pops this menu and, recursively, any open submenu first.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** Transient Menu. */
public final class ChoiceMenu extends ListScreen {

    /**
     * Must be set by setItems before layout, paint or key handling, because those read it without
     * a null check.
     */
    private Vector commands;
    /**
     * Nesting depth. Each level shifts the menu 10 px right and makes it 10 px narrower.
     */
    private int indent = 0;
    /**
     * -1 means no cap. Otherwise it is the y of the parent row that opened this submenu.
     */
    private int maxPosY = -1;
    private ChoiceMenu subMenu;

    /** Creates a new menu instance. */
    ChoiceMenu(BackgroundScreen parent) {
        super(parent);
        spacing = 4;
        padding = 4;
    }

    /** Clears the submenu when it opens. */
    protected final void setActive(boolean t) {
        super.setActive(t);
        if (t) {
            subMenu = null;
        }
    }

    /** Handles proper indenting when in cascaded state. */
    protected final void setBounds(int x, int y, int w, int h) {
        super.setBounds(x + 10 * indent, y, w - 10 * indent, h);
    }

    /** Handles submenu above main menu and max size. */
    protected final boolean layout() {
        super.layout();
        // When the content ends above visibleBottom, the menu moves down so its bottom meets
        // visibleBottom and its height shrinks to the content. It is then capped at maxPosY.
        if (visibleBottom - contentHeight > posY) {
            posY = visibleBottom - contentHeight;
            height = contentHeight;
            if (posY > maxPosY && maxPosY != -1) {
                posY = maxPosY; // hit top of parent
            }
        }
        // Width is the widest label, but at least three quarters of the width minus 6 px per
        // level. Example: width 200 at level 1 gives 150 - 6 = 144. The result plus 8 replaces
        // contentWidth only when it is smaller.
        int maxLabelWidth = 0;
        for (int i = 0; i < commands.size(); i++) {
            int w = font.stringWidth(((Command2) commands.elementAt(i)).getLabel());
            if (maxLabelWidth < w) {
                maxLabelWidth = w;
            }
        }
        if (maxLabelWidth < 3 * width / 4 - indent * 6) {
            maxLabelWidth = 3 * width / 4 - indent * 6;
        }
        if (maxLabelWidth < contentWidth) {
            contentWidth = maxLabelWidth + 8;
        }
        return true;
    }

    /** Fills the menu with the given commands and shows it. */
    protected final void setItems(Vector items, int level, int startY) {
        indent = level;
        maxPosY = startY;
        this.commands = items;
        clearItems(false);
        for (int i = 0; i < items.size(); i++) {
            addItem(((Command2) items.elementAt(i)).getLabel(), null, false);
        }
        // Setting the items also shows the menu; there is no separate show step.
        BaseScreen.display.pushScreen(this);
    }

    final void highlight() {
        scrollBar.configure(posX + contentWidth - 8, posY, height, height, 
                contentHeight, scrollOffset);
    }

    /**
     * -6, -42 and -5 activate the entry. -7 clears the whole overlay. -4 only opens a submenu. -3
     * closes this menu and its submenus. Every other key goes to ListScreen, and true is always
     * returned.
     */
    protected final boolean handleKey(int keyCode) {
        switch (keyCode) {
            case -6:
            case -42:
            case -5:
                fireSelected();
                return true;
            case -7:
                MainScreen.clearOverlay();
                return true;
            case -4:
                Command2 command = (Command2) commands.elementAt(selectedIndex);
                if (command.getListeners() != null) {
                    fireSelected();
                }
                return true;
            case -3:
                close();
                return true;
            default:
                super.handleKey(keyCode);
        }
        return true;
    }

    protected final void handlePointerPressed(int x, int y) {
        // A press outside the menu's bounds is handled like key -7 and clears the overlay.
        if (y < posY || y > posY + height || x < posX || x > posX + width) {
            handleKey(-7);
        } else {
            super.handlePointerPressed(x, y);
        }
    }

    protected final void paintBackground(Graphics g) {
        MainScreen.drawStretchedFrame(g, Theme.frameImage, 
                posX, posY, contentWidth + 2 * padding, contentHeight);
    }

    protected final void paint(Graphics g) {
        super.paint(g);
        g.setFont(font);
        // py is the top of each row after scrolling. Drawing stops past visibleBottom, and rows
        // ending above posY are skipped. Entries with listeners get a ">" marker at the right
        // edge.
        int py = posY + spacing + scrollOffset;
        Enumeration en = commands.elements();
        while (en.hasMoreElements() && py <= visibleBottom) {
            Command2 command = (Command2) en.nextElement();
            if (py + itemHeight >= posY) {
                if (command.getListeners() != null) {
                    g.drawString(">", posX + contentWidth - spacing,
                            py + itemHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
            py += itemHeight;
        }
        BaseScreen.display.paintSoftKeyLabels(g, "Select", "Cancel");
    }

    /** Sends command (with submenu, if present). */
    protected final void fireSelected() {
        Command2 command = (Command2) commands.elementAt(selectedIndex);
        Vector listeners = command.getListeners();
        if (listeners != null) {
            subMenu = new ChoiceMenu(BaseScreen.display);
            // The submenu is capped at the selected row's y. Example: posY 100, spacing 4,
            // scrollOffset 0, index 2 and itemHeight 20 give 144.
            subMenu.setItems(listeners, indent + 1, 
                    posY + spacing + scrollOffset + selectedIndex * itemHeight);
        } else {
            // The overlay is cleared before firing, so the command's handler runs with no menu on
            // screen.
            MainScreen.clearOverlay();
            command.getOwner().fireCommand(command);
        }
    }

    public final void close() {
        // Closes the submenu first, so nested menus leave the display stack from the top down.
        if (subMenu != null) {
            subMenu.close();
            subMenu = null;
        }
        BaseScreen.display.popScreen(this);
    }
}
