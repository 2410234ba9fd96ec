/*
 * Draws one labelled check box and toggles it on a pointer press or on key codes -5 and -42. An
 * optional ConfigForm can refuse a toggle when toggleService returns false. setChecked asks the
 * parent to repaint only while needsRepaint is set.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Boolean check box. */
public final class CheckBoxItem extends BaseScreen {

    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private String label = "";
    private boolean checked = false;
    private ConfigForm toggleListener;

    public CheckBoxItem(BackgroundScreen parent, String label) {
        super(parent);
        this.label = label.toString();
    }

    final boolean layout() {
        contentWidth = width;
        // Height is at least 20. Fonts taller than 16 get their height plus 4, so an 18 px font
        // gives 22 and a 14 px font gives 20.
        contentHeight = (font.getHeight() > 16) ? font.getHeight() + 4 : 20;
        return false;
    }

    protected final void paint(Graphics g) {
        if (!visible) {
            return;
        }
        g.setColor(0x000000);
        g.setFont(font);
        // The label starts 23 px in, leaving room for the box image drawn 5 px in. Both sit on a
        // baseline 3 px above the bottom of the content.
        g.drawString(label, scrollOffsetX + 23, scrollOffsetY 
                + contentHeight - 3, Graphics.LEFT | Graphics.BOTTOM);
        if (checked) {
            g.drawImage(Theme.checkImage, scrollOffsetX 
                    + 5, scrollOffsetY + contentHeight - 3, Graphics.LEFT | 
                    Graphics.BOTTOM);
        } else {
            g.drawImage(Theme.uncheckedImage, scrollOffsetX 
                    + 5, scrollOffsetY + contentHeight - 3, Graphics.LEFT | 
                    Graphics.BOTTOM);
        }
    }

    protected final void handlePointerPressed(int x, int y) {
        // Toggles when no listener is set, or when the listener allows it.
        if (toggleListener == null || toggleListener.toggleService(this)) {
            setChecked(!checked);
        }
    }

    protected final boolean handleKey(int keyCode) {
        // A key handled by keyListener never reaches the toggle below.
        if (keyListener != null && keyListener.handleKey(keyCode)) {
            return true;
        }
        // Both codes return true even when the toggle is refused, so the key is consumed either
        // way. Other keys return false.
        switch (keyCode) {
            case -5:
            case -42:
                if (toggleListener == null || toggleListener.toggleService(this)) {
                    setChecked(!checked);
                }
                return true;
        }
        return false;
    }

    public final void setListener(ConfigForm listener) {
        toggleListener = listener;
    }

    public final boolean isChecked() {
        return checked;
    }

    /** Updates value. */
    public final void setChecked(boolean checked) {
        this.checked = checked;
        if (needsRepaint) {
            parentScreen.requestRepaint();
        }
    }
}
