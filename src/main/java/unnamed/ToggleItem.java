/*
 * Check-box row with a bold label. A tap, or key code -5 or -42, toggles it, and setChecked
 * repaints it. Key events are offered to the owning form first.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ToggleItem extends Panel {
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);;
    private String label = "";
    public boolean checked = false;
    
    public ToggleItem(Form parent, String text) {
            super(parent);
        this.label = text.toString();
        this.isReady();
    }

    public final boolean isReady() {
        this.width = this.areaWidth;
        // Height is the font height plus 4, with 20 as the minimum. Example: a font 18 high gives
        // 22, and one 14 high gives 20.
        this.height = this.font.getHeight() > 16 ? this.font.getHeight() + 4 : 20;
        return false;
    }

    public final void paint(Graphics g) {
        if(!this.laidOut) return;

        if(this.active) ScreenManager.drawFrame(g, this.posX, this.posY, this.width, this.height);

        g.setColor(0);
        g.setFont(this.font);
        // The label and the box image share a bottom edge 2 pixels above the row's bottom. The
        // label starts 23 pixels in and the image 5 pixels in.
        g.drawString(this.label, this.posX + 23, this.posY + this.height - 2, Graphics.LEFT | Graphics.BOTTOM);
        if(this.checked) g.drawImage(Theme.checkImage, this.posX + 5, this.posY + this.height - 2, Graphics.LEFT | Graphics.BOTTOM);
        else g.drawImage(Theme.uncheckedImage, this.posX + 5, this.posY + this.height - 2, Graphics.LEFT | Graphics.BOTTOM);
    }

    public final void setChecked(boolean checked) {
        this.checked = checked;
        this.refresh();
    }

    public final void pointerPressed(int x, int y) {
        this.setChecked(!this.checked);
    }

    public final void pointerReleased(int x, int y) {}

    public final boolean keyPressed(int code) {
        // If the owner handles the code, it is consumed here. Otherwise only -5 and -42 toggle the
        // box, and other codes return false for the caller to handle.
        if(this.owner != null && this.owner.handleFireKey(code)) return true;
        else if(code != -5 && code != -42) return false;
        else {
            this.setChecked(!this.checked);
            return true;
        }
    }

    public final boolean keyReleased(int code) {
        if(this.owner != null && this.owner.updateScrollBar()) return true;
        else return false;
    }
}
