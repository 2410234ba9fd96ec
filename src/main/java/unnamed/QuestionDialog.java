/*
 * Modal yes/no question box drawn at the bottom of the screen. ask registers the dialog, lays out
 * the wrapped text, plays a question sound and then waits on the dialog's monitor. keyPressed
 * records the answer, removes the dialog and notifies, which lets ask return. The caller of ask
 * therefore has to be a thread other than the one that delivers keyPressed.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class QuestionDialog extends Form {
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private boolean shadowPending;
    private int answer;
    private RichTextBox textBox;
    private ScreenManager manager = ScreenManager.getInstance();
	private static Player player;
	/**
	 * Kept false while ask builds the text box, so paint draws nothing until layout is done.
	 */
	private boolean ready;
	
	public QuestionDialog() { 
	    super(ScreenManager.getInstance());
    }

    private void returnToOwner() {
        this.manager.removeDialog(this);
    }

    // blocks until the user answers; returns 0 for yes and 1 for no
    public final int ask(String text) {
		this.ready = false;
        // -1 means no answer yet. The wait loop ends only once keyPressed stores 0 or 1.
        this.answer = -1;
        this.manager.addDialog(this);
        // shadowPending means a full-screen frame is still to be drawn, and paint clears it.
        this.shadowPending = true;
        this.textBox = new RichTextBox(this);
        (this.textBox).setFont(this.font);
        (this.textBox).addText(text);
        (this.textBox).setBounds(32, 0, this.manager.getScreenWidth() - 32 - 16, this.manager.getScreenHeight());
        this.layoutDialog();
        this.posY = this.y + this.areaHeight - this.height;
        (this.textBox).setPosition(40, this.posY + 8);
        this.ready = true;
		try {
			// The sound player is created once and shared by all instances. If the sound fails to
			// load or play, the error is printed and the question is still shown.
			if (player == null)
				player = Manager.createPlayer(new Object().getClass().getResourceAsStream("/shm/mobile/shGUI/res/snd/sndQuestion.wav"), "audio/x-wav");
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
        this.refresh();

        try {
            synchronized(this) {
                while (this.answer == -1) {
                    this.wait();
                }
            }
        }
        catch(Exception ignored) {}

        return this.answer;
    }

    public final void paint(Graphics g) {
	    if(!ready) return;
	    
        g.setClip(this.manager.posX, this.manager.posY, this.manager.width, this.manager.height);
        if(this.shadowPending) {
            ScreenManager.drawFrame(g, Theme.shadowImage, 0, 0, this.manager.getScreenWidth(), this.manager.getScreenHeight());
            this.shadowPending = false;
        }

        ScreenManager.drawFrame(g, Theme.frameImage, 0, this.posY, this.manager.getScreenWidth(), this.height);
        g.drawImage(Theme.questionImage, 8, this.posY + 8, 20);
        this.manager.drawSoftKeyBar(g, "Yes", "No");
        (this.textBox).paint(g);
    }

    private boolean layoutDialog() {
        // Height is the text height plus 16, with 48 as the minimum. Example: text 40 high gives
        // 56, and text 20 high gives 48.
        this.height = (this.textBox).height > 32 ? (this.textBox).height + 16 : 48;
        return true;
    }

    private void wakeWaiter() {
        synchronized(this) {
            this.notify();
        }
    }

    public final boolean keyPressed(int code) {
        switch(code) {
            case -7:
                this.answer = 1;
                this.returnToOwner();
                // The answer is stored before the waiter is woken, so the loop in ask sees it and
                // exits.
                this.wakeWaiter();
                break;
            case -6:
                this.answer = 0;
                this.returnToOwner();
                this.wakeWaiter();
                break;
            default: break;
        }

        return true;
    }

	public final boolean keyReleased(int code) {
		return true;
	}
	
	public final void pointerPressed(int x, int y) {}
	
	public final void pointerReleased(int x, int y) {}
}
