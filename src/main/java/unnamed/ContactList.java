/*
 * Shows the labels of a Vector of Command2 objects as a pop-up list at the bottom of the screen,
 * and hands the chosen command back to the ScreenManager. setContacts fills the list, registers it
 * as a dialog and requests a paint. Confirming a row or cancelling removes the dialog, and a
 * confirmed command is then passed to onCommand.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import javax.microedition.lcdui.Graphics;

public final class ContactList extends ScrollList {
    private ScreenManager manager;
    /**
     * Set by setContacts and cleared by the next paint, so the full-screen shadow is drawn once
     * each time the list is shown.
     */
    private boolean needsRedraw = false;

    private Vector contacts;

    public ContactList(ScreenManager owner) {
            super(owner);
        this.manager = owner;
        this.paddingY = 8;
        this.paddingX = 8;
        this.background = null;
    }

    public final void setFocused(boolean newFocused) {
        this.focused = newFocused;
    }

    public final void setContacts(Vector cts) {
        this.contacts = cts;
        this.clear();

        for(int i = 0; i < cts.size(); ++i) this.addItem(((Command2)cts.elementAt(i)).getLabel(), (Image)null);
        this.manager.addDialog(this);
        // When the list is shorter than the space above bottomY, it is moved down so its bottom
        // sits on bottomY. Example: bottomY 300, height 120 and y 0 give y 180.
        if(this.bottomY - this.height > this.y) {
            this.y = this.bottomY - this.height;
            this.areaHeight = this.height;
        }

        this.needsRedraw = true;
        this.refresh();
    }

    public final void layoutScrollBar() {
        ScrollBar bar = this.scrollBar;
        int barX = this.x + this.areaWidth;
        bar.configure(barX - 8, this.y + this.paddingY, this.areaHeight - this.paddingY, this.areaHeight, this.height, this.scrollOffset);
    }

    public final void paintBackground(Graphics g) {
        ScreenManager.drawFrame(g, Theme.frameImage, this.x, this.y, this.areaWidth, this.areaHeight);
    }

    public final void paint(Graphics g) {
        if(!this.laidOut) return;

        if(this.needsRedraw) {
            ScreenManager.drawFrame(g, Theme.shadowImage, this.manager.posX, this.manager.posY, this.manager.getScreenWidth(), this.manager.getScreenHeight());
            this.needsRedraw = false;
        }

        super.paint(g);
        this.manager.drawSoftKeyBar(g, "Select", "Cancel");
    }

    public final void pointerPressed(int x, int y) {
        // A press outside the list area is handled as code -7, which closes the list.
        if(y >= this.y && y <= this.y + this.areaHeight && x >= this.x && x <= this.x + this.areaWidth) super.pointerPressed(x, y);
        else this.keyPressed(-7);
    }

    public final boolean keyPressed(int code) {
        switch(code) {
            case -42:
            case -6:
            case -5:
                this.activateSelected();
                break;
            case -7:
                this.manager.removeDialog(this);
                break;
            default:
                super.keyPressed(code);
                break;
        }

        return true;
    }

    public final void activateSelected() {
        final Command2 selectedItem;
        selectedItem = (Command2)this.contacts.elementAt(this.selected);
        // The dialog is removed before the command runs. onCommand runs on its own thread, so a
        // handler that blocks, as QuestionDialog.ask does, does not stall the key or pointer call
        // that led here.
        this.manager.removeDialog(this);
        (new Thread() {
            public final void run() {
                manager.onCommand(selectedItem);
            }
        }).start();
    }
}
