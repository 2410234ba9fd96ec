/*
 * Shows a modal yes/no prompt. ask pushes the dialog, plays a shared question sound and blocks its
 * caller with wait until handleKey stores the answer and calls notify. Because ask blocks, it must
 * run on a thread other than the one that delivers keys to handleKey. Pointer input is ignored.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Yes/No dialog.
 */
public final class ConfirmDialog extends BackgroundScreen {

    private Font font = Font.getFont(Font.FACE_SYSTEM, 
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * -1 until answered, then 0 or 1.
     */
    private int result;
    private TextArea textPanel;
    private static Player sound;
    /**
     * paint draws nothing until the text panel has been sized and positioned.
     */
    private boolean ready;

    public ConfirmDialog() {
        super(BaseScreen.display);
    }

    public final int ask(String message) {
        ready = false;
        result = -1;
        textPanel = new TextArea(this);
        textPanel.setFont(font);
        textPanel.appendText(message, 0);
        // First sized at full screen height so the text can measure its own height, which layout
        // uses for the dialog height.
        textPanel.setBounds(32, 0, BaseScreen.display.getWidth() - 32 - 16, BaseScreen.display.getScreenHeight());
        BaseScreen.display.pushScreen(this);
        // anchor the dialog at the bottom of the screen
        scrollOffsetY = posY + height - contentHeight;
        textPanel.setPosition(40, scrollOffsetY + 8);
        ready = true;
        try {
            // One player is created on first use and then reused by every dialog. A loading or
            // playback error still lets the question go on.
            if (sound == null) {
                sound = Manager.createPlayer(new Object().getClass().getResourceAsStream(
                        "/shm/mobile/shGUI/res/snd/sndQuestion.wav"), "audio/x-wav");
            }
            sound.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        requestRepaint();
        try {
            synchronized (this) {
                // A key may answer while the sound is still loading, before this thread waits.
                if (result == -1) {
                    wait();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    protected final void paint(Graphics g) {
        if (!ready) {
            return;
        }
        g.setClip(BaseScreen.display.scrollOffsetX, BaseScreen.display.scrollOffsetY, 
                BaseScreen.display.contentWidth, BaseScreen.display.contentHeight);
        MainScreen.drawStretchedFrame(g, Theme.frameImage, 0, scrollOffsetY, BaseScreen.display.getWidth(), contentHeight);
        g.drawImage(Theme.questionImage, 8, scrollOffsetY + 8, Graphics.LEFT | Graphics.TOP);
        BaseScreen.display.paintSoftKeyLabels(g, "Yes", "No");
        textPanel.paint(g);
    }

    final boolean layout() {
        // Height is the text height plus 16, with a minimum of 48. Example: text 40 gives 56, text
        // 20 gives 48.
        contentHeight = textPanel.contentHeight > 32 ? textPanel.contentHeight + 16 : 48;
        return true;
    }

    private void wake() {
        synchronized (this) {
            notify();
        }
    }

    protected final boolean handleKey(int keyCode) {
        switch (keyCode) {
            // -7 answers 1 and -6 answers 0. The dialog is popped before the waiting caller wakes.
            // Other keys are swallowed.
            case -7:
                result = 1;
                BaseScreen.display.popScreen(this);
                wake();
                break;
            case -6:
                result = 0;
                BaseScreen.display.popScreen(this);
                wake();
                break;
        }
        return true;
    }

    //no pointer support
    protected final void handlePress(int x, int y) {
    }

    protected final void handleRelease(int x, int y) {
    }
}
