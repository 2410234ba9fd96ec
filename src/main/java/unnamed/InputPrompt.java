/*
 * Modal one-line text prompt, drawn as a frame pinned to the bottom of its area with the prompt
 * text above an input field. promptText builds both children, pushes this screen, lays them out,
 * then blocks the calling thread on this object's monitor until handleKey sees key -6, which pops
 * the screen and notifies. That key arrives through handleKey, so promptText must be called from a
 * thread other than the one delivering keys. The result is the field's text when the wait ends.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class InputPrompt extends BackgroundScreen {
    private Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private TextArea textBox;
    private TextField inputField;
    /**
     * False until both children have their final positions, so paint draws nothing in between.
     */
    private boolean ready = false;
    /**
     * Set only by key -6; the wait loop rechecks it, so a wakeup without it does not return.
     */
    private boolean answered = false;

    public InputPrompt(BackgroundScreen parentScreen) {
        super(parentScreen);
    }

    final boolean layout() {
        // 12 px covers the 4 px margin above the text and the room left below the field.
        this.contentHeight = this.textBox.contentHeight + this.inputField.contentHeight + 12;
        return false;
    }

    protected final void paint(Graphics graphics) {
        if (!this.ready) {
            return;
        }
        graphics.setClip(BaseScreen.display.scrollOffsetX, BaseScreen.display.scrollOffsetY, BaseScreen.display.contentWidth, BaseScreen.display.contentHeight);
        MainScreen.drawStretchedFrame(graphics, Theme.frameImage, this.posX, this.scrollOffsetY, this.width, this.contentHeight);
        BaseScreen.display.paintSoftKeyLabels(graphics, "OK", "Clear");
        this.textBox.paint(graphics);
        this.inputField.paint(graphics);
    }

    public final String promptText(String prompt, String defaultValue) {
        try {
            this.textBox = new TextArea(this);
            this.inputField = new TextField(this, defaultValue);
            BaseScreen.display.pushScreen(this);
            this.ready = false;
            this.textBox.setFont(this.labelFont);
            this.textBox.appendText(prompt, 0);
            // Both children get the full width inset 8 px on each side so layout can wrap to
            // it; their final positions are set further down.
            this.inputField.setBounds(this.posX + 8, this.posY, this.width - 16, this.height);
            this.inputField.layout();
            this.textBox.setBounds(this.posX + 8, this.posY, this.width - 16, this.height);
            this.textBox.layout();
            layout();
            // Bottom-aligns the frame: e.g. posY 0, height 320 and contentHeight 100 give 220.
            this.scrollOffsetY = (this.posY + this.height) - this.contentHeight;
            this.textBox.setPosition(this.posX + 8, this.scrollOffsetY + 4);
            this.inputField.setPosition(this.posX + 8, (this.scrollOffsetY + this.textBox.contentHeight) + 4);
            this.ready = true;
            this.inputField.setActive(true);
            this.inputField.setNeedsRepaint(true);
            requestRepaint();
            try {
                // An InterruptedException leaves the loop, and the method then returns the current
                // field text.
                synchronized (this) {
                    while (!this.answered) {
                        wait();
                    }
                }
            } catch (Exception e) {
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return this.inputField.getText();
    }

    protected final boolean handleKey(int keyCode) {
        switch (keyCode) {
            // The field is deactivated and the screen popped before the waiting caller is woken.
            case -6:
                this.inputField.setNeedsRepaint(false);
                this.inputField.setActive(false);
                BaseScreen.display.popScreen(this);
                synchronized (this) {
                    this.answered = true;
                    notify();
                }
                return true;
            default:
                // Every other key goes to the field, and its result says whether the key was used.
                return this.inputField.handleKey(keyCode);
        }
    }

    protected final void handlePointerDragged(int pointerX, int pointerY) {
    }

    protected final void handlePointerPressed(int pointerX, int pointerY) {
    }
}
