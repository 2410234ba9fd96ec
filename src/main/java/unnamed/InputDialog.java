/*
 * Shows a modal text prompt as a dialog. prompt registers the dialog with the ScreenManager,
 * places a RichTextBox with the message above a FormItem editor at the bottom of the form area,
 * and then blocks the calling thread on the dialog's own monitor. Key presses arrive through
 * keyPressed. Key code -6 removes the dialog and notifies the monitor, so prompt wakes and returns
 * the editor's current text. paint draws nothing until prompt has built both children, and it
 * draws the shadow backdrop only on the first paint after each prompt.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class InputDialog extends Form {
   private ScreenManager app;
   private boolean needsDraw;
   private Font font = Font.getFont(0, 0, 8);
   private RichTextBox textBlock;
   private FormItem editor;
   /**
    * Stays false while prompt replaces textBlock and editor, so a paint that runs during setup
    * skips them.
    */
   private boolean ready = false;

   public InputDialog(ScreenManager manager) {
      super(manager);
      this.app = manager;
   }

   private void closePopup() {
      app.removeDialog(this);
   }

   public final String prompt(String text, String defaultValue) {
      ready = false;
      app.addDialog(this);
      needsDraw = true;
      textBlock = new RichTextBox(this);
      textBlock.setFont(font);
      textBlock.addText(text);
      editor = new FormItem(this, defaultValue);
      // Both children get the full area width minus 8 pixels on each side before layout, so their
      // heights reflect wrapping at that width.
      editor.setBounds(x + 8, y, areaWidth - 16, areaHeight);
      textBlock.setBounds(x + 8, y, areaWidth - 16, areaHeight);
      layout();
      // Aligns the dialog to the bottom of the area: for example, y=0, areaHeight=320 and
      // height=62 give posY=258.
      posY = y + areaHeight - height;
      textBlock.setPosition(x + 8, posY + 4);
      editor.setPosition(x + 8, posY + textBlock.height + 4);
      ready = true;
      editor.focused = true;
      editor.setFocused(true);
      refresh();

      // blocks until the dialog is confirmed
      try {
         // prompt must run on a thread other than the one that calls keyPressed, because it only
         // returns after keyPressed signals. Any other notify on this object, or an interrupt
         // caught below, also ends the wait with whatever text the editor holds.
         synchronized (this) {
            wait();
         }
      } catch (Exception ignored) {
      }

      return editor.getText();
   }

   public final void paint(Graphics g) {
      if (ready) {
         g.setClip(app.posX, app.posY, app.width, app.height);
         if (needsDraw) {
            ScreenManager.drawFrame(g, Theme.shadowImage, 0, 0, app.getScreenWidth(), app.getScreenHeight());
            needsDraw = false;
         }

         ScreenManager.drawFrame(g, Theme.frameImage, x, posY, areaWidth, height);
         app.drawSoftKeyBar(g, "OK", "Clear");
         textBlock.paint(g);
         editor.paint(g);
      }
   }

   private void signal() {
      synchronized(this) {
         this.notify();
      }
   }

   public final boolean keyPressed(int key) {
      switch (key) {
         case -6:
            closePopup();
            this.signal();
            return true;
         default:
            return editor.keyPressed(key);
      }
   }

   public final boolean keyReleased(int key) {
      return false;
   }

   public final void pointerReleased(int pointerX, int pointerY) {
   }

   public final void pointerPressed(int pointerX, int pointerY) {
   }

   boolean layout() {
      // Sums both child heights plus 12 pixels of spacing; for example, 30+20+12 gives 62. Always
      // returns false.
      height = textBlock.height + editor.height + 12;
      return false;
   }
}
