/*
 * Runs the whole app screen as one container that lays out a current widget below an optional
 * title header and above a soft-key bar. Painting, key and pointer events go to one layer, checked
 * in this order: the top overlay, then the first queued dialog, then the current widget. Dialogs
 * wait in a Vector, and callers of addDialog whose dialog is not first block on that dialog's
 * monitor until removeDialog promotes it. showMessage sets the busy flag, and the MessageTimer
 * thread clears it after the delay and asks for a repaint. The constructor stores the static
 * instance that showMessage and drawFrame read, so it must run before them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ScreenManager extends Form {
	public static boolean inputEnabled = false;
	/**
	 * Set from outside; refresh repaints only once this is true and the form is laid out.
	 */
	public static boolean ready = false;
	public static Display display;
	private static boolean debugMode = false;
	private static final Font smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	/**
	 * Soft-key bar height is the small bold font height plus 2, but at least 16: a 12 px font
	 * gives 16, an 18 px font gives 20.
	 */
	private static final int barHeight = smallBoldFont.getHeight() + 2 > 16 ? smallBoldFont.getHeight() + 2
			: 16;
	/**
	 * Width of each framed soft-key box when the bar image is not 16 px tall.
	 */
	private static final int labelWidth;
	/**
	 * Space reserved above the current widget when it has a title.
	 */
	private static final int headerHeight = boldFont.getHeight() + 2;
	private static ScreenManager instance;
	private MainCanvas host = null;
	private Image background;
	/**
	 * True while a status message is on screen; the MessageTimer thread waits on it and clears it.
	 */
	private boolean busy = false;
	private MessageTimer messageTimer;
	private String message = "";
	private ContactList menuHandler;
	/**
	 * Widget laid out under the header and above the bar when no overlay or dialog covers it.
	 */
	public Widget current;
	/**
	 * The first queued dialog, which is painted and gets input in place of the current widget.
	 */
	private Widget activeOverlay;
	/**
	 * Set by setOverlay; it takes precedence over both dialogs and the current widget.
	 */
	private Widget topOverlay;
	/**
	 * Right and bottom edges cached by setBounds for the soft-key bar, hit testing and drawFrame.
	 */
	private int rightX;
	private int bottomY;
	private Vector dialogs;
	private Runtime runtime;

	static {
		labelWidth = smallBoldFont.stringWidth("OOOOOOOO");
	}

	/**
	 * Sets the static display and instance, builds the host canvas and the menu handler, and
	 * starts the message timer thread; in debug mode a further thread repaints once a second.
	 */
	public ScreenManager (Display device) {
		super (null);
		this.dialogs = new Vector();
		this.runtime = Runtime.getRuntime();
		display = device;
		if (this.host != null) {
			throw new RuntimeException("Can't create more that one Screen instance.");
		}
		instance = this;
		this.host = new MainCanvas(device, this);
		this.menuHandler = new ContactList(this);
		KeypadInput.init();
		new TextInputScreen();
		this.messageTimer = new MessageTimer();
		this.messageTimer.start();
		new Toast();
		if (debugMode) {
			new Thread() {
				public final ScreenManager screen;
				{
					screen = ScreenManager.this;
				}

				public final void run () {
					while (true) {
						try {
							screen.refresh();
							Thread.sleep(1000);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}
	}

	/**
	 * The widget must be non-null because its title is read. With a title it is moved down by
	 * headerHeight and shortened by both header and bar: height 320 with header 16 and bar 16
	 * gives a 288 px area starting at posY + 16.
	 */
	public final synchronized void setCurrent(Widget widget) {
		if (this.current != null) {
			this.current.setFocused(false);
		}
		this.current = widget;
		if (this.current.title != null) {
			this.current.setBounds(this.posX, this.posY + headerHeight, this.width,
					this.height - barHeight - headerHeight);
		} else {
			this.current.setBounds(this.posX, this.posY, this.width, this.height - barHeight);
		}
		this.current.setFocused(true);
		refresh();
	}

	/**
	 * Does nothing on an empty queue. Removing the last dialog returns focus to the current
	 * widget. Otherwise, if the new head is a different dialog, it is sized, focused and its
	 * monitor notified, which releases the thread blocked for it in addDialog.
	 */
	public final void removeDialog(Widget dialog) {
		Widget next;
		if (this.dialogs.size() == 0) {
			return;
		}
		dialog.setFocused(false);
		this.dialogs.removeElement(dialog);
		if (this.dialogs.size() == 0) {
			this.activeOverlay = null;
			this.current.setFocused(true);
			refresh();
		} else if ((next = (Widget) this.dialogs.firstElement()) != this.activeOverlay) {
			this.activeOverlay = next;
			this.activeOverlay.setBounds(this.posX, this.posY, this.width, this.height - barHeight);
			this.activeOverlay.setFocused(true);
			synchronized (this.activeOverlay) {
				this.activeOverlay.notify();
			}
		}
	}

	// Queues a dialog; while another one is shown the caller blocks until it is dismissed.
	public final void addDialog(Widget dialog) {
		if (dialog == null) {
			throw new NullPointerException();
		}
		this.dialogs.addElement(dialog);
		// A dialog that is not first waits here; the loop re-checks activeOverlay, so a wakeup
		// before removeDialog promotes it just waits again, while an exception ends the wait.
		if (this.dialogs.firstElement() != dialog) {
			synchronized (dialog) {
				try {
					while (this.activeOverlay != dialog) {
						dialog.wait();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			// The first dialog is shown at once and takes focus from the current widget, which
			// must already be set.
			this.current.setFocused(false);
			this.activeOverlay = dialog;
			this.activeOverlay.setBounds(this.posX, this.posY, this.width, this.height - barHeight);
			this.activeOverlay.setFocused(true);
		}
	}

	/**
	 * A non-null overlay covers everything but the bar, and the current widget loses focus only if
	 * no dialog already holds it. Passing null requires an overlay to be set; it hands focus back
	 * to the current widget unless a dialog is showing.
	 */
	public final void setOverlay(Widget overlay) {
		if (overlay != null) {
			if (this.activeOverlay == null) {
				this.current.setFocused(false);
			}
			this.topOverlay = overlay;
			this.topOverlay.setBounds(this.posX, this.posY, this.width, this.height - barHeight);
			this.topOverlay.setFocused(true);
		} else {
			this.topOverlay.setFocused(false);
			this.topOverlay = null;
			if (this.activeOverlay == null) {
				this.current.setFocused(true);
			}
			refresh();
			// Forces the queued repaint to be processed now, so the cleared overlay disappears
			// before this call returns.
			this.host.serviceRepaints();
		}
	}

	/**
	 * Re-lays out the current widget with the same title rule as setCurrent and repaints.
	 */
	public final void setBounds (int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		this.posX = x;
		this.posY = y;
		this.width = width;
		this.height = height;
		this.bottomY = y + height;
		this.rightX = x + width;
		if (this.current != null) {
			if (this.current.title != null) {
				this.current.setBounds(this.posX, this.posY + headerHeight, this.width,
						this.height - barHeight - headerHeight);
			} else {
				this.current.setBounds(this.posX, this.posY, this.width, this.height - barHeight);
			}
			refresh();
		}
	}

	/**
	 * An overlay or dialog is painted alone and returns early, so the background, soft keys,
	 * title, message and debug readout appear only for the current widget. The background is this
	 * form's image if set, else the theme image centred, else a fill in the theme colour.
	 */
	public final void paint(Graphics graphics) {
		graphics.setClip(this.posX, this.posY, this.width, this.height);
		if (this.topOverlay != null) {
			this.topOverlay.paint(graphics);
			return;
		} else if (this.activeOverlay != null) {
			this.activeOverlay.paint(graphics);
			return;
		} else {
			if (this.background != null) {
				graphics.drawImage(this.background, this.posX + this.width / 2,
						this.posY + this.height / 2, Graphics.VCENTER | Graphics.HCENTER);
			}
			else if (Theme.backgroundImage != null) {
				graphics.drawImage(Theme.backgroundImage, this.posX + this.width / 2,
						this.posY + this.height / 2, Graphics.VCENTER | Graphics.HCENTER);
			} else {
				graphics.setColor(Theme.backgroundColor);
				graphics.fillRect(this.posX, this.posY, this.width, this.height);
			}
			drawSoftKeys(graphics);
			if (this.current != null) {
				if (this.current.title != null) {
					drawTitle(graphics, this.current.title);
				}
				// drawSoftKeyBar narrows the clip to the bar, and without a title nothing widens
				// it again before the current widget paints.
				graphics.setClip(this.posX, this.posY, this.width, this.height);
				this.current.paint(graphics);
			}
			if (this.busy && this.message != null) {
				drawMessage(graphics);
			}
		}
		graphics.setClip(this.posX, this.posY, this.width, this.height);
		graphics.setColor(0);
		graphics.setFont(smallFont);
		if (debugMode) {
			// Shows used and total heap as used/total, centred on the bottom edge.
			graphics.drawString((this.runtime.totalMemory() - this.runtime.freeMemory()) + "/"
					+ this.runtime.totalMemory(),
							this.posX + this.width / 2, this.bottomY, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	/**
	 * Draws a framed box in the top-right corner sized to the text: a 60 px message on a 240 px
	 * screen gives a box at x 164, 76 wide, with the text starting at x 172.
	 */
	private void drawMessage (Graphics graphics) {
		graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
		int messageHeight = smallFont.getHeight() + 4;
		int messageWidth = smallFont.stringWidth(this.message) + 16;
		drawFrame(graphics, Theme.popupFrameImage, getScreenWidth() - messageWidth, 0, messageWidth, messageHeight);
		graphics.setColor(Theme.shadowColor);
		graphics.setFont(smallFont);
		graphics.drawString(this.message, getScreenWidth() - messageWidth + 8, 2, 0);
	}

	private void drawTitle (Graphics graphics, String s) {
		graphics.setClip(this.posX, this.posY, this.width, this.height);
		graphics.setFont(boldFont);
		graphics.setColor(Theme.highlightColor);
		// The title's bottom sits one pixel above the header's bottom, and a dark separator line
		// is drawn just below the bold font height.
		graphics.drawString(s, this.posX + this.width / 2, this.posY + headerHeight - 1,
				Graphics.BOTTOM | Graphics.HCENTER);
		graphics.setColor(0x101010);
		graphics.drawLine(this.posX, this.posY + boldFont.getHeight() + 1,
				this.posX + this.width, this.posY + boldFont.getHeight() + 1);
	}

	/**
	 * The left label is the only command's label when there is one command, "Options" when there
	 * are several, and absent when there are none; the right label comes from rightCommand.
	 */
	private void drawSoftKeys (Graphics graphics) {
		String l = null;
		String r = null;
		if (this.children.size() > 0) {
			l = this.children.size() == 1 ? ((Command2) this.children.elementAt(0)).getLabel() : "Options";
		}
		if (this.rightCommand != null) {
			r = this.rightCommand.getLabel();
		}
		drawSoftKeyBar(graphics, l, r);
	}

	public final void drawSoftKeyBar(Graphics graphics, String l, String r) {
		graphics.setClip(this.posX, this.bottomY - barHeight, this.width, barHeight);
		// A 16 px bar image is drawn as is at both bottom corners; any other height is stretched
		// into a framed box labelWidth wide on each side.
		if (Theme.barImage.getHeight() == 16) {
			graphics.drawImage(Theme.barImage, this.posX, this.bottomY, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawImage(Theme.buttonImage, this.rightX, this.bottomY, Graphics.BOTTOM | Graphics.RIGHT);
		} else {
			drawFrame(graphics, Theme.barImage, this.posX, this.bottomY - barHeight, labelWidth, barHeight);
			drawFrame(graphics, Theme.buttonImage, this.rightX - labelWidth, this.bottomY - barHeight,
					labelWidth, barHeight);
		}
		graphics.setColor(Theme.borderColor);
		graphics.setFont(smallBoldFont);
		if (l != null) {
			graphics.drawString(l, this.posX + 2, this.bottomY - 1, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (r != null) {
			graphics.drawString(r, this.rightX - 2, this.bottomY - 1,
					Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * Calls made before the screen is laid out and ready are dropped, not deferred.
	 */
	public final void refresh () {
		if (this.laidOut && ready) {
			this.host.repaint();
		}
	}

	public final boolean keyReleased (int keyCode) {
		// In debug mode the -8 key only triggers garbage collection.
		if (debugMode && keyCode == -8) {
			System.gc();
			return true;
		}
		if (this.topOverlay != null) {
			this.topOverlay.keyReleased(keyCode);
		} else if (this.activeOverlay != null) {
			this.activeOverlay.keyReleased(keyCode);
		} else {
			// With no overlay, the owner gets the first chance, and the key counts as handled if
			// updateScrollBar returns true.
			if (this.owner != null && this.owner.updateScrollBar()) {
				return true;
			}
			if (this.current != null && this.current.keyReleased(keyCode)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Overlays take the key and report it handled. Then the owner's fire-key handling and the
	 * current widget are tried, and only unhandled keys reach the soft-key switch.
	 */
	public final boolean keyPressed (int keyCode) {
		if (debugMode) {
			showMessage(String.valueOf(keyCode), 2000);
		}
		if (this.topOverlay != null) {
			this.topOverlay.keyPressed(keyCode);
			return true;
		}
		if (this.activeOverlay != null) {
			this.activeOverlay.keyPressed(keyCode);
			return true;
		}
		if (this.owner != null && this.owner.handleFireKey(keyCode)) {
			return true;
		}
		if (this.current != null && this.current.keyPressed(keyCode)) {
			return true;
		}
		Command2 item;
		switch (keyCode) {
		// Right soft key fires the right command through its owner.
		case -7:
			if (this.rightCommand != null) {
				this.rightCommand.getOwner().fireCommand(this.rightCommand);
			}
			break;
		// Left soft key opens the command menu when several commands exist and fires the single
		// command directly when there is one.
		case -6:
			if (this.children.size() > 1) {
				this.menuHandler.setContacts(this.children);
			} else if (this.children.size() == 1) {
				(item = (Command2) this.children.elementAt(0)).getOwner().fireCommand(item);
			}
			break;
		}

		return false;
	}

	/**
	 * Taps inside the bar become soft-key presses before any overlay is checked: with a 60 px wide
	 * bar image, x below posX + 60 acts as key -6, and the middle of the bar is ignored.
	 * keyPressed then passes that code on to any overlay.
	 */
	public final void pointerPressed (int x, int y) {
		if (y > this.bottomY - barHeight) {
			if (x < this.posX + Theme.barImage.getWidth()) {
				keyPressed(-6);
			} else if (x > this.rightX - Theme.buttonImage.getWidth()) {
				keyPressed(-7);
			}
		} else if (this.topOverlay != null) {
			this.topOverlay.pointerPressed(x, y);
		} else if (this.activeOverlay != null) {
			this.activeOverlay.pointerPressed(x, y);
		} else if (this.current != null) {
			this.current.pointerPressed(x, y);
		}
	}

	public final void pointerReleased (int x, int y) {
		if (this.topOverlay != null) {
			this.topOverlay.pointerReleased(x, y);
		} else if (this.activeOverlay != null) {
			this.activeOverlay.pointerReleased(x, y);
		} else if (this.current != null) {
			this.current.pointerReleased(x, y);
		}
	}

	/**
	 * Commands owned by this screen go to its listener; any other command is passed back to its
	 * own owner.
	 */
	public final void onCommand(Command2 item) {
		if (item.getOwner() == this) {
			if (this.listener != null) {
				this.listener.onCommand(item);
			}
		} else {
			item.getOwner().fireCommand(item);
		}
	}

	/**
	 * items keeps the screen's own commands; children is the list shown on the soft keys.
	 */
	public final void addItem(Command2 item) {
		this.items.addElement(item);
		this.children.addElement(item);
	}

	/**
	 * The default only becomes the right command if none is set yet; updateItems falls back to it
	 * later.
	 */
	public final void setDefaultRenderer(Command2 item) {
		this.defaultCommand = item;
		if (this.rightCommand == null) {
			this.rightCommand = item;
		}
	}

	/**
	 * Rebuilds the shown commands with the given ones first and the screen's own ones after, and
	 * picks the given right command or else the default.
	 */
	public final void updateItems(Vector items, Command2 item) {
		this.children.removeAllElements();
		for (int index = 0; index < items.size(); index++) {
			this.children.addElement(items.elementAt(index));
		}
		for (int index = 0; index < this.items.size(); index++) {
			this.children.addElement(this.items.elementAt(index));
		}
		if (item != null) {
			this.rightCommand = item;
		} else {
			this.rightCommand = this.defaultCommand;
		}
	}

	public static ScreenManager getInstance () {
		return instance;
	}

	public final void setOwner(ChatForm owner) {
		this.owner = owner;
	}

	public final int getScreenHeight() {
		return this.height;
	}

	public final int getScreenWidth() {
		return this.width;
	}

	public final void restoreCurrent() {
		this.host.restoreCurrent();
	}

	/**
	 * Needs the constructor to have run. If a message is already up, skipNext makes the timer
	 * restart its countdown, so the new text gets its full delay; otherwise busy is set and the
	 * waiting timer is woken.
	 */
	public static synchronized void showMessage(String message, int delay) {
		instance.message = message.toString();
		instance.messageTimer.delay = delay;
		if (instance.busy) {
			instance.messageTimer.skipNext();
		} else {
			instance.busy = true;
			instance.messageTimer.wake();
		}
		instance.refresh();
	}

	/**
	 * The error alert is shown from a new thread, so the caller does not wait for show to return;
	 * showInfo does the same with an info screen.
	 */
	public static synchronized void showError(String taskText, int taskDelay) {
		new Thread() {
			private final String s;
			private final int i;
			{
				s = taskText;
				i = taskDelay;
			}

			public final void run () {
				new ErrorAlert().show(s, i);
			}
		}.start();
	}

	public static synchronized void showInfo(String taskText, int taskDelay) {
		new Thread() {
			private final String s;
			private final int i;
			{
				s = taskText;
				i = taskDelay;
			}

			public final void run () {
				new InfoScreen().show(s, i);
			}
		}.start();
	}

	public final boolean isShowing () {
		return this.host.isShown();
	}

	/**
	 * Makes the host canvas the displayed screen, then repaints.
	 */
	public final void show () {
		this.host.display.setCurrent(this.host);
		refresh();
	}

	public static final void setInputEnabled (boolean enabled) {
		inputEnabled = enabled;
	}

	public static final void setDebugMode (boolean enabled) {
		debugMode = enabled;
	}

	public static void drawFrame (Graphics graphics, int x, int y, int width, int height) {
		drawFrame(graphics, Theme.panelImage, x, y, width, height);
	}

	// Draws a frame tiled from the corner, edge and centre cells of the image, clipped to the screen area.
	public static void drawFrame (Graphics graphics, Image image, int x, int y, int width, int height) {
		// Skips frames lying entirely above or below the screen area.
		if (y <= instance.bottomY && y + height >= instance.posY) {
			graphics.drawRegion(image, 0, 0, 8, 8, Sprite.TRANS_NONE, x, y, Graphics.TOP|Graphics.LEFT);
			graphics.drawRegion(image, 88, 0, 8, 8, Sprite.TRANS_NONE, x + width - 8, y, Graphics.TOP|Graphics.LEFT);
			graphics.drawRegion(image, 0, 16, 8, 8, Sprite.TRANS_NONE, x, y + height - 8,
					Graphics.TOP|Graphics.LEFT);
			graphics.drawRegion(image, 88, 16, 8, 8, Sprite.TRANS_NONE, x + width - 8, y + height
					- 8, Graphics.TOP|Graphics.LEFT);
			int top = y + 8;
			int middleHeight = height - 16;
			// When the frame starts above posY, the middle fill starts at posY and its height
			// drops to what remains above the bottom corners.
			if (top < instance.posY) {
				top = instance.posY;
				middleHeight = height - instance.posY + y - 8;
			}
			int pendingHeight = 0;
			int pendingStep = 0;
			int phase;
			// In phase 0 nothing is drawn; the loop shortens the fill height to bottomY minus top,
			// so rows past the bottom are skipped.
			if (top + middleHeight > instance.bottomY) {
				pendingHeight = instance.bottomY;
				pendingStep = top;
				phase = 0;
			} else {
				phase = 1;
			}
			while (true) {
				int startX;
				int step;
				int w;
				int rem;
				// Each pass draws one fill row at most 8 px tall and lowers the remaining height;
				// once it reaches zero, the top and bottom edges and the visible parts of the side
				// edges are drawn and the loop ends.
				if (phase != 0) {
					if (middleHeight <= 0) {
						startX = x + 8;
						step = 16;
						for (rem = width; (w = rem - step) > 0; rem = w, step = w > 80 ? 80 : w) {
							graphics.drawRegion(image, 8, 0, w > 80 ? 80 : w, 8, Sprite.TRANS_NONE, startX,
									y, Graphics.TOP|Graphics.LEFT);
							graphics.drawRegion(image, 8, 16, w > 80 ? 80 : w, 8, Sprite.TRANS_NONE,
									startX, y + height - 8, Graphics.TOP|Graphics.LEFT);
							startX += w > 80 ? 80 : w;
						}
						int rowY = y + 8;
						int rowStep = 16;
						for (int heightLeft = height; (heightLeft -= rowStep) > 0; rowStep = heightLeft > 8 ? 8 : heightLeft) {
							if (rowY + 8 > instance.posY && rowY < instance.bottomY) {
								graphics.drawRegion(image, 0, 8, 8, heightLeft > 8 ? 8 : heightLeft,
										Sprite.TRANS_NONE, x, rowY, Graphics.TOP|Graphics.LEFT);
								graphics.drawRegion(image, 88, 8, 8, heightLeft > 8 ? 8 : heightLeft,
										Sprite.TRANS_NONE, x + width - 8, rowY, Graphics.TOP|Graphics.LEFT);
							}
							rowY += heightLeft > 8 ? 8 : heightLeft;
						}
						break;
					}
					startX = x + 8;
					step = 16;
					for (rem = width; (w = rem - step) > 0; rem = w, step = w > 80 ? 80 : w) {
						graphics.drawRegion(image, 8, 8, w > 80 ? 80 : w, middleHeight > 8 ? 8
								: middleHeight, Sprite.TRANS_NONE, startX, top, Graphics.TOP|Graphics.LEFT);
						startX += w > 80 ? 80 : w;
					}
					top += middleHeight > 8 ? 8 : middleHeight;
					pendingHeight = middleHeight;
					pendingStep = middleHeight > 8 ? 8 : middleHeight;
				}
				middleHeight = pendingHeight - pendingStep;
				phase = 1;
			}
		}

	}

	public static boolean isBusy(ScreenManager screen) {
		return screen.busy;
	}

	public static void setBusy(ScreenManager screen, boolean busy) {
		screen.busy = busy;
	}

	// Hides the status message once its delay has passed.
	private final class MessageTimer extends Thread {
		public int delay;
		public boolean skip;
		public final ScreenManager screen;

		{
			screen = ScreenManager.this;
			this.delay = 2000;
		}

		/**
		 * Wakes the run loop from its wait for the busy flag.
		 */
		public final void wake() {
			try {
				synchronized (this) {
					this.notifyAll();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public final synchronized void skipNext() {
			this.skip = true;
		}

		/**
		 * Waits until busy is set, then counts the delay in 100 ms sleeps, so timing is rounded up
		 * to the next tenth of a second. A skip ends the count without clearing busy, so the loop
		 * restarts at once with the new delay; otherwise the message is hidden and the screen
		 * repainted.
		 */
		public final void run() {
			while (true) {
				try {
					if(!ScreenManager.isBusy(this.screen)) {
						try {
							synchronized (this) {
								while (!ScreenManager.isBusy(this.screen)) {
									this.wait();
								}
							}
						} catch (Exception e) {
						}
					}
					int delay = this.delay;
					long t = System.currentTimeMillis();
					while (System.currentTimeMillis() - t < delay) {
						try {
							Thread.sleep(100);
						} catch (Exception e) {
						}
						if (this.skip) {
							break;
						}
					}
					if (this.skip) {
						this.skip = false;
					} else {
						ScreenManager.setBusy(this.screen, false);
						screen.refresh();
					}
				} catch (Exception e) {
				}
			}
		}
	}
}
