/*
 * A centred, animated busy popup. The first show call adds the single instance as a dialog and
 * starts a timer whose ticks advance the sprite and repaint. Later show calls, while that timer is
 * running, only swap the text and widen the box if needed. dismiss stops the timer and removes the
 * dialog. All state is static, and show uses the instance and screen manager recorded by the
 * constructor, so a Toast must have been constructed first.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Toast extends Widget {

    private static Sprite sprite;
    private static ScreenManager app;
    private static Toast instance;
    /**
     * Set on the first show so the full-screen shadow is painted once under the popup, then
     * cleared by paint.
     */
    private static boolean needsBackground;

    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
            Font.SIZE_SMALL);
    private static TimerThread animator = null;
    private static String text;
    private static boolean visible = false;

    public Toast() {
        instance = this;
        app = ScreenManager.getInstance();
    }

    public final void paint(Graphics g) {
        // Hidden while show is updating text and size, so a repaint never shows half-updated
        // state.
        if (!visible) return;
        g.setClip(app.posX, app.posY, app.getScreenWidth(), app.getScreenHeight());
        if (needsBackground) {
            ScreenManager.drawFrame(g, Theme.shadowImage, app.posX, app.posY,
                    app.width, app.height);
            needsBackground = false;
        }
        ScreenManager.drawFrame(g, Theme.popupFrameImage, posX, posY, width,
                height);
        g.setColor(Theme.shadowColor);
        g.setFont(font);
        // The text is drawn centred with its bottom 4 pixels above the box middle, and the sprite
        // sits just below the middle.
        g.drawString(text, posX + width / 2, posY + height / 2 - 4,
                Graphics.HCENTER | Graphics.BOTTOM);
        sprite.setPosition(posX + width / 2 - 8, posY + height / 2);
        sprite.paint(g);
    }

    public final void refresh() {
        app.refresh();
    }

    public static void show(String msg) {
        visible = false;
        sprite = new Sprite(Theme.sprite);
        text = msg.toString();
        // Only the first show after a dismiss adds the dialog; later calls reuse the one already
        // shown.
        if (animator == null) app.addDialog(instance);
        // calculate space requirements:
        int w = font.stringWidth(msg);
        if (animator == null) {
            // create animation timer:
            animator = new TimerThread();
            animator.start(instance, 150, 0);
            needsBackground = true;
            // Width is the text width plus 16, with a floor of 32: text 100 pixels wide gives 116,
            // and text under 16 pixels wide gives 32. Height is the font height plus 32, and the
            // box is centred on the screen manager's area.
            instance.width = (16 > w ? 32 : w + 16);
            instance.height = font.getHeight() + 32;
            instance.posX = app.posX + (app.width - instance.width) / 2;
            instance.posY = app.posY + (app.height - instance.height) / 2;
            animator.start();
        } else {
            // While the toast is already showing it can only grow, re-centred horizontally, so a
            // shorter message keeps the wider box.
            if (w + 16 > instance.width) {
                instance.width = w + 16;
                instance.posX = app.posX + (app.width - instance.width) / 2;
            }
        }
        visible = true;
        instance.refresh();
    }

    public static void dismiss() {
        // Safe to call when nothing is showing, because a null animator means no dialog was added.
        if (animator == null) return;
        animator.stopTimer();
        animator = null;
        ScreenManager.getInstance().removeDialog(instance);
    }

    public final void tick() {
        sprite.nextFrame();
        refresh();
    }

    /**
     * All key and pointer input is swallowed while the popup is up.
     */
    public final boolean keyPressed(int keyCode) {
        return true;
    }

    public final boolean keyReleased(int keyCode) {
        return true;
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

}
