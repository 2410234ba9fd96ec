/*
 * Pop-up grid of 54 smiley cells drawn from one image, with a highlighted cell that keys or taps
 * move, sent to a ChatForm when confirmed. open sizes the box, places it at the bottom of the area
 * and registers it. paint scrolls the grid with offsetX and offsetY so the highlighted cell stays
 * visible. Confirming passes a derived id to insertSmiley and closes the picker. Cells run eight
 * to a column: index / 8 is the column and index % 8 the row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SmileyPicker extends Form {
    /**
     * Set by open so that the next paint draws the full-screen shadow once.
     */
    public boolean drawPending = true;
    private ScreenManager manager;
    private static Image selectorImage;
    private ChatForm callback;
    public int selectedIndex = 0;
    private int offsetX;
    private int offsetY;
    
    public SmileyPicker(ScreenManager owner) {
        super(owner);
        this.manager = owner;
    }

    public final void paint(Graphics g) {
        if(!this.laidOut) return;

        if(this.drawPending) {
            ScreenManager.drawFrame(g, Theme.shadowImage, 0, 0, this.manager.getScreenWidth(), this.manager.getScreenHeight());
            this.drawPending = false;
        }

        g.setClip(this.x, this.y, this.areaWidth, this.areaHeight);
        
        try {
            // The grid image is loaded on the first paint and kept in a static field shared by all
            // pickers. A load failure is ignored.
            if(selectorImage == null)
                selectorImage = Image.createImage(this.getClass().getResourceAsStream("/res/img/smileySelector.png"));
        }
        catch(Exception ignored) {}

        // keep the highlighted cell inside the visible area
        int cellX = this.x + this.offsetX + 4 + this.selectedIndex / 8 * 20;
        int cellY = this.posY + 4 + this.offsetY + this.selectedIndex % 8 * 20;
        // Example: x 0, areaWidth 100, offsetX 0 and index 40 (column 5) give cellX 104. Since 104
        // + 24 exceeds 100 by 28, offsetX becomes -28 and the cell is drawn at 76.
        if(cellX + 24 > this.x + this.areaWidth) this.offsetX -= cellX + 24 - this.x - this.areaWidth;

        if(cellX - 4 < this.x) this.offsetX += this.x - cellX + 4;

        if(cellY + 24 > this.y + this.areaHeight) this.offsetY -= cellY + 24 - this.y - this.areaHeight;

        if(cellY - 4 < this.y) this.offsetY += this.y - cellY + 4;

        // Recomputed because the offsets may have just changed.
        cellX = this.x + this.offsetX + 4 + this.selectedIndex / 8 * 20;
        cellY = this.posY + 4 + this.offsetY + this.selectedIndex % 8 * 20;
        ScreenManager.drawFrame(g, Theme.frameImage, this.x + this.offsetX, this.posY + this.offsetY, this.width, this.height);
        g.drawImage(selectorImage, this.x + 4 + this.offsetX, this.posY + 4 + this.offsetY, 20);
        g.setColor(Theme.linkColor);
        g.drawRect(cellX, cellY, 20, 20);
        this.manager.drawSoftKeyBar(g, "Select", "Cancel");
    }

    public final boolean keyPressed(int code) {
        switch(code) {
            case -7: this.close();
            return true;
            case -6:
            case 53:
            case -5:
            case 13:
                // Indices above 47 are shifted by 34, and the value passed on is one more than
                // that. Example: index 50 sends 85. The selection itself stays on its cell.
                int id = this.selectedIndex;
                if(id > 47) id += 34;

                this.callback.insertSmiley(id + 1);
                this.close();
                return true;
            case -4:
            case 54:
                // Moves one column, while the ±1 cases below move one row.
                this.selectedIndex += 8;
                break;
            case -3:
            case 52: this.selectedIndex -= 8;
            break;
            case -2:
            case 56: ++this.selectedIndex;
            break;
            case -1:
            case 50: --this.selectedIndex;
        }

        // Stepping past either end restarts at the other end, 53 or 0, rather than keeping the
        // same row.
        if(this.selectedIndex < 0) this.selectedIndex = 53;

        if(this.selectedIndex >= 54) this.selectedIndex = 0;

        this.refresh();
        return true;
    }

    public final boolean keyReleased(int code) {
        return false;
    }

    public final void pointerReleased(int x, int y) {}

    public final void pointerPressed(int x, int y) {
        int cell;
        // Cells are measured from the grid's corner as paint draws it. Tapping the highlighted cell
        // confirms it. Tapping another cell only highlights it, and taps outside 0..53 are ignored.
        if((cell = (x - this.x - 4 - this.offsetX) / 20 * 8 + (y - this.posY - 4 - this.offsetY) / 20) == this.selectedIndex) keyPressed(-5);
        else this.selectedIndex = cell >= 0 && cell < 54 ? cell : this.selectedIndex;

        this.refresh();
    }

    /**
     * Fixed size of 148 by 168. open does not use the result.
     */
    private boolean setSize() {
        this.width = 148;
        this.height = 168;
        return false;
    }

    public final void open(ChatForm callback) {
        this.drawPending = true;
        this.manager.addDialog(this);
        this.setSize();
        this.posY = this.y + this.areaHeight - this.height;
        // A box taller than the area is pinned to the area's top.
        if(this.posY < this.y) this.posY = this.y;

        this.callback = callback;
        this.refresh();
    }

    private void close() {
        this.manager.removeDialog(this);
    }
}
