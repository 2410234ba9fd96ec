/*
 * Root screen of the interface, created once, that draws every other screen onto a single
 * LoadingCanvas. It manages three layers: the active screen with an optional title bar, a stack of
 * pushed screens whose last entry is topScreen, and a single overlay. Keys and taps go to the
 * uppermost of these before the soft keys are handled. Painting is either a full frame or, through
 * repaintScreen, one pending screen only. The constructor publishes itself as BaseScreen.display
 * and builds the options menu, message and busy helpers, so it must run before the static helpers
 * are used.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import shm.mobile.shMessengerPlatinum.Main;

public final class MainScreen extends BackgroundScreen {
	private LoadingCanvas canvas = null;

	private boolean messagePending = false;
	private String messageText = "";
	private AutoHideThread messageThread;
	private IdleWatcher idleWatcher;

	private BaseScreen activeScreen;

	private BaseScreen topScreen;

	Vector menuItems = new Vector();

	private BaseScreen overlayScreen;

	Command2 rightCommand;
	DelayedRepaint keyRepeater;

	private String titleText = "";

	private int rightSoftX;
	private int softKeyY;
	private Stack screenStack = new Stack();

	private BaseScreen pendingRepaint = null;
	private boolean firstFrame = true;
	private MIDlet app;
	public static boolean paused = false;

	public static boolean repaintPending = false;

	private static Object lock = new Object();

	static Display lcdDisplay;

	private static ChoiceMenu optionsMenu;

	public MainScreen(MIDlet app, Display display) {
		lcdDisplay = display;
		this.app = app;
		if (this.canvas != null) {
			throw new RuntimeException("Can't create more instances of class Screen.");
		}
		// Published before the helpers below are created; getInstance returns this value.
		BaseScreen.display = this;
		this.canvas = new LoadingCanvas(display, this);
		optionsMenu = new ChoiceMenu(this);
		MultiTapInput.init();
		new TextInputScreen();
		messageThread = new AutoHideThread(this);
		messageThread.start();
		keyRepeater = new DelayedRepaint(this);
		keyRepeater.start();
		busyDialog = new BusyDialog();
		new ClockThread(this).start();
	}

	protected final void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		scrollOffsetX = x;
		scrollOffsetY = y;
		contentWidth = w;
		contentHeight = h;
		softKeyY = scrollOffsetY + contentHeight;
		rightSoftX = scrollOffsetX + contentWidth;
		// Children are resized in step with this screen. The active screen loses the title strip
		// when it has a title, and every child loses the soft-key bar at the bottom: y = 0, h =
		// 320 and a 16-pixel bar give stacked screens a height of 304.
		if (activeScreen != null) {
			if (activeScreen.title != null) {
				activeScreen.setBounds(scrollOffsetX, scrollOffsetY + titleHeight, contentWidth, contentHeight - softKeyHeight - titleHeight);
			} else {
				activeScreen.setBounds(scrollOffsetX, scrollOffsetY, contentWidth, contentHeight - softKeyHeight);
			}
		}
		for (int i = 0; i < screenStack.size(); i++) {
			((BaseScreen) screenStack.elementAt(i)).setBounds(scrollOffsetX, scrollOffsetY, contentWidth, contentHeight - softKeyHeight);
		}
		if (topScreen != null) {
			topScreen.setBounds(scrollOffsetX, scrollOffsetY, contentWidth, contentHeight - softKeyHeight);
		}
	}

	final boolean isOpaque() {
		return false;
	}

	final boolean layout() {
		return false;
	}

	final void setActive(boolean v) {
		super.setActive(v);
		// Only the screen receiving input gets the flag: the pushed top screen if there is one,
		// else the active screen.
		if (topScreen != null) {
			topScreen.setActive(v);
		} else if (activeScreen != null) {
			activeScreen.setActive(v);
		}
	}

	final void setNeedsRepaint(boolean f) {
		super.setNeedsRepaint(f);
		for (int i = 0; i < screenStack.size(); i++) {
			((BaseScreen) screenStack.elementAt(i)).setNeedsRepaint(f);
		}
		if (topScreen != null) {
			topScreen.setNeedsRepaint(f);
		}
		if (activeScreen != null) {
			activeScreen.setNeedsRepaint(f);
		}
	}

	public final synchronized void setActiveScreen(BaseScreen s) {
		if (activeScreen != null) {
			activeScreen.setActive(false);
			activeScreen.setNeedsRepaint(false);
		}
		// An options menu that is showing lists the old screen's commands, so it is closed before
		// the switch.
		if (optionsMenu.needsRepaint) {
			optionsMenu.close();
		}

		activeScreen = s;
		// The new screen must not be null. refreshMenus rebuilds the soft-key commands from it,
		// and it is activated only when no pushed screen covers it.
		if (activeScreen.title != null) {
			activeScreen.setBounds(scrollOffsetX, scrollOffsetY + titleHeight, contentWidth, contentHeight - softKeyHeight - titleHeight);
		} else {
			activeScreen.setBounds(scrollOffsetX, scrollOffsetY, contentWidth, contentHeight - softKeyHeight);
		}
		refreshMenus();
		if (needsRepaint) {
			activeScreen.setNeedsRepaint(true);
		}
		if (topScreen == null) {
			activeScreen.setActive(true);
		}
		requestRepaint();
	}

	final void setOverlay(BaseScreen layer) {
		// Removing the overlay with null requires an overlay to be present and, when nothing is
		// pushed, an active screen to hand input back to.
		if (layer != null) {
			if (topScreen == null) {
				activeScreen.setActive(false);
			}
			overlayScreen = layer;
			overlayScreen.setBounds(scrollOffsetX, scrollOffsetY, contentWidth, contentHeight - softKeyHeight);
			overlayScreen.setNeedsRepaint(true);
			overlayScreen.setActive(true);
		} else {
			overlayScreen.setActive(false);
			overlayScreen.setNeedsRepaint(false);
			overlayScreen = null;
			if (topScreen == null) {
				activeScreen.setActive(true);
			}
		}
		requestRepaint();
	}

	public final void pushScreen(BaseScreen screen) {
		if (screen == null) {
			throw new NullPointerException();
		}
		// Locking the stack keeps push and pop from interleaving; the new top copies this screen's
		// repaint and active flags.
		synchronized (screenStack) {
			if ((activeScreen != null) && (activeScreen.active)) {
				activeScreen.setActive(false);
			}
			if (topScreen != null) {
				topScreen.setActive(false);
			}
			topScreen = screen;
			screenStack.push(topScreen);
			topScreen.setBounds(scrollOffsetX, scrollOffsetY, contentWidth, contentHeight - softKeyHeight);

			if (needsRepaint) {
				topScreen.setNeedsRepaint(true);
			}
			if (active) {
				topScreen.setActive(true);
			}
		}
		requestRepaint();
	}

	public final void popScreen(BaseScreen screen) {
		synchronized (screenStack) {
			// Any screen may be removed, not only the top. The new top is whatever is then last on
			// the stack, and with an empty stack input returns to the active screen.
			screenStack.removeElement(screen);
			screen.setActive(false);
			screen.setNeedsRepaint(false);
			if (screenStack.size() > 0) {
				topScreen = ((BaseScreen) screenStack.peek());
				if (active) {
					topScreen.setActive(true);
				}
			} else {
				topScreen = null;
				if ((activeScreen != null) && (active)) {
					activeScreen.setActive(true);
				}
			}
		}
		requestRepaint();
	}

	public final void paint(Graphics g) {
		fillColor = Theme.backgroundColor;

		g.setClip(scrollOffsetX, scrollOffsetY, contentWidth, contentHeight);
		// A partial repaint paints only the pending screen. requestRepaint sets firstFrame, so a
		// full request made meanwhile takes priority and this path is skipped.
		if ((!firstFrame) && (pendingRepaint != null)) {
			pendingRepaint.paint(g);
			pendingRepaint = null;
			return;
		}
		pendingRepaint = null;
		firstFrame = false;
		// An overlay replaces the whole frame, and nothing else is painted under it.
		if (overlayScreen != null) {
			overlayScreen.paint(g);
			return;
		}
		paintBackground(g);
		g.setColor(Theme.shadowColor);
		g.setFont(softKeyFont);
		// Anchor 33 is HCENTER|BOTTOM, which centres titleText on the bottom edge of the content
		// area.
		g.drawString(titleText, scrollOffsetX + contentWidth / 2, softKeyY, 33);

		if (activeScreen != null) {
			if (activeScreen.title != null) {
				String title = activeScreen.title;
				// titlebar
				g.setClip(scrollOffsetX, scrollOffsetY, contentWidth, contentHeight);
				g.setFont(titleFont);
				g.setColor(Theme.highlightColor);
				g.drawString(title, scrollOffsetX + contentWidth / 2, scrollOffsetY + titleHeight - 1, 33);
				g.setColor(1052688);
				g.drawLine(scrollOffsetX, scrollOffsetY + titleFont.getHeight() + 1, scrollOffsetX + contentWidth, scrollOffsetY + titleFont.getHeight() + 1);
			}
			g.setClip(scrollOffsetX, scrollOffsetY, contentWidth, contentHeight);
			activeScreen.paint(g);
		}
		// A pending message appears as a framed box in the top-right corner, sized to the text
		// plus 16 pixels of padding; the clip here starts at 0,0 rather than at the content
		// origin.
		if (messagePending && (messageText != null)) {
			int alertX = 0;
			int alertY = 0;
			int alertW = contentWidth;
			int alertH = contentHeight;

			g.setClip(alertX, alertY, alertW, alertH);
			int messageH = smallFont.getHeight() + 4;
			int messageW = smallFont.stringWidth(messageText) + 16;
			drawStretchedFrame(g, Theme.popupFrameImage, alertX + alertW - messageW, alertY, messageW, messageH);

			g.setColor(Theme.shadowColor);
			g.setFont(smallFont);
			g.drawString(messageText, alertX + alertW - messageW + 8, alertY + 2, 0);
		}
		// Pushed screens paint from bottom to top, then a shadow covers them all before the top
		// screen draws; the soft keys are not painted in this case.
		if (topScreen != null) {
			g.setClip(scrollOffsetX, scrollOffsetY, contentWidth, contentHeight);
			if (screenStack.size() > 0) {
				for (int i = 0; i < screenStack.size() - 1; i++) {
					((BaseScreen) screenStack.elementAt(i)).paint(g);
				}
			}
			g.setClip(scrollOffsetX, scrollOffsetY, contentWidth, contentHeight);
			drawStretchedFrame(g, Theme.shadowImage, scrollOffsetX, scrollOffsetY, contentWidth, contentHeight);
			topScreen.paint(g);
			return;
		}
		paintSoftKeys(g);
	}

	static void clearOverlay() {
		optionsMenu.close();
	}

	public final void requestRepaint() {
		synchronized (lock) {
			// All three flags must be set; setting firstFrame makes the next paint a full one.
			if ((needsRepaint) && (visible) && (repaintPending)) {
				firstFrame = true;
				canvas.repaint();
			}
		}
	}

	final void repaintScreen(BaseScreen screen) {
		synchronized (lock) {
			// When a stack exists, an inactive screen other than the pushed top is escalated to a
			// full repaint.
			if (!screen.active) {
				if ((topScreen != null) && (screen != topScreen)) {
					requestRepaint();
					return;
				}
			}
			// A pending screen with a smaller depth is kept: with pending depth 1, a request from
			// depth 2 returns here, while a request of depth 1 or less goes on and may replace it.
			if ((pendingRepaint != null) && (pendingRepaint.depth < screen.depth)) {
				return;
			}
			// While an overlay is shown, only the overlay may request a partial repaint.
			if ((overlayScreen != null) && (screen != overlayScreen)) {
				return;
			}
			if ((needsRepaint) && (visible) && (repaintPending)) {
				pendingRepaint = screen;
				canvas.repaint();
			}
		}
	}

	protected final void paintBackground(Graphics g) {
		if (Theme.backgroundImage != null) {
			g.drawImage(Theme.backgroundImage, posX + width / 2, posY + height / 2, 3);
		} else {
			g.setColor(fillColor);
			g.fillRect(posX, posY, width, height);
		}
	}

	static byte[] backBuffer = null;

	public static void drawFrame(Graphics g, int x, int y, int w, int h) {
		drawStretchedFrame(g, Theme.panelImage, x, y, w, h);
	}

	// Draws a frame stretched from the 8-pixel tiles of the image, clipped vertically to the content area.
	public static void drawStretchedFrame(Graphics g, Image image, int x, int y, int w, int h) {
		// Uses the singleton's content band. A frame lying wholly below softKeyY or above
		// scrollOffsetY is skipped, while the corners of a partly visible frame are drawn without
		// the band check.
		if ((y > display.softKeyY) || (y + h < display.scrollOffsetY)) {
			return;
		}
		// The source image holds 8-pixel corners at x 0 and 88 in rows 0 and 16, edges between
		// them, and a centre piece up to 80 pixels wide at row 8.
		g.drawRegion(image, 0, 0, 8, 8, 0, x, y, 20);
		g.drawRegion(image, 88, 0, 8, 8, 0, x + w - 8, y, 20);
		g.drawRegion(image, 0, 16, 8, 8, 0, x, y + h - 8, 20);
		g.drawRegion(image, 88, 16, 8, 8, 0, x + w - 8, y + h - 8, 20);

		int barY = y + 8;
		int barH = h - 16;
		// The centre fill is clamped to the band. Example: y = 10, h = 50 and scrollOffsetY = 20
		// give barY = 20 and barH = 50 - 20 + 10 - 8 = 32, so the fill still ends at y + h - 8 =
		// 52.
		if (barY < display.scrollOffsetY) {
			barY = display.scrollOffsetY;
			barH = h - display.scrollOffsetY + y - 8;
		}
		if (barY + barH > display.softKeyY) {
			barH = display.softKeyY - barY;
		}
		while (barH > 0) {
			int rowH = barH > 8 ? 8 : barH;
			int imageX = x + 8;
			// The inner width w - 16 is covered in pieces of at most 80 pixels; w = 200 gives
			// pieces of 80, 80 and 24.
			for (int qx = w - 16; qx > 0; qx -= 80) {
				int iw = qx > 80 ? 80 : qx;
				g.drawRegion(image, 8, 8, iw, rowH, 0, imageX, barY, 20);
				imageX += iw;
			}
			barY += rowH;
			barH -= rowH;
		}

		int imageX = x + 8;
		for (int qx = w - 16; qx > 0; qx -= 80) {
			int iw = qx > 80 ? 80 : qx;
			g.drawRegion(image, 8, 0, iw, 8, 0, imageX, y, 20);
			g.drawRegion(image, 8, 16, iw, 8, 0, imageX, y + h - 8, 20);
			imageX += iw;
		}
		int iy = y + 8;
		// Side edges are drawn only for 8-pixel rows that touch the content band.
		for (int qy = h - 16; qy > 0; qy -= 8) {
			int ih = qy > 8 ? 8 : qy;
			if ((iy + 8 > display.scrollOffsetY) && (iy < display.softKeyY)) {
				g.drawRegion(image, 0, 8, 8, ih, 0, x, iy, 20);
				g.drawRegion(image, 88, 8, 8, ih, 0, x + w - 8, iy, 20);
			}
			iy += ih;
		}
	}

	static final Font titleFont = Font.getFont(0, 1, 0);

	private static final Font softKeyFont = Font.getFont(0, 1, 8);
	private static final Font smallFont = Font.getFont(0, 0, 8);

	/**
	 * At least 16 pixels: a 12-pixel font gives max(14, 16) = 16.
	 */
	private static final int softKeyHeight = softKeyFont.getHeight() + 2 > 16 ? softKeyFont.getHeight() + 2 : 16;
	/**
	 * Each stretched soft-key button is as wide as eight capital O characters.
	 */
	private static final int softKeyWidth = softKeyFont.stringWidth("OOOOOOOO");
	private static final int titleHeight = titleFont.getHeight() + 2;

	public final void paintSoftKeys(Graphics g) {
		g.setClip(scrollOffsetX, scrollOffsetY, width, height);
		String leftLabel = null;
		String rightLabel = null;
		// One menu item shows its own label; more show "Options". The right label comes from
		// rightCommand, matching key -7 below.
		if (menuItems.size() > 0) {
			if (menuItems.size() == 1) {
				leftLabel = ((Command2) menuItems.elementAt(0)).getLabel();
			} else {
				leftLabel = "Options";
			}
		}
		if (rightCommand != null) {
			rightLabel = rightCommand.getLabel();
		}
		paintSoftKeyLabels(g, leftLabel, rightLabel);
	}

	public final void paintSoftKeyLabels(Graphics g, String leftLabel, String rightLabel) {
		g.setClip(scrollOffsetX, softKeyY - softKeyHeight, contentWidth, softKeyHeight);
		// A bar image exactly 16 pixels high is drawn unscaled at the bottom corners (BOTTOM|LEFT
		// and BOTTOM|RIGHT). Any other height is stretched as a frame softKeyWidth wide.
		if (Theme.barImage.getHeight() == 16) {
			g.drawImage(Theme.barImage, scrollOffsetX, softKeyY, 36);
			g.drawImage(Theme.buttonImage, rightSoftX, softKeyY, 40);
		} else {
			drawStretchedFrame(g, Theme.barImage, scrollOffsetX, softKeyY - softKeyHeight, softKeyWidth, softKeyHeight);
			drawStretchedFrame(g, Theme.buttonImage, rightSoftX - softKeyWidth, softKeyY - softKeyHeight, softKeyWidth, softKeyHeight);
		}
		g.setColor(Theme.borderColor);

		g.setFont(softKeyFont);
		if (leftLabel != null) {
			g.drawString(leftLabel, scrollOffsetX + 2, softKeyY - 1, 36);
		}
		if (rightLabel != null) {
			g.drawString(rightLabel, rightSoftX - 2, softKeyY - 1, 40);
		}
	}

	protected final boolean handleBack() {
		// Cancels any scheduled key repeat and leaves the back event unhandled.
		keyRepeater.pending = false;
		return false;
	}

	protected final boolean handleKey(int keyCode) {
		// Every key resets the idle timer once setMain has started it.
		if (idleWatcher != null) {
			idleWatcher.resetIdle();
		}

		// Keys go to the overlay, the pushed top screen and the menu handler in turn. The active
		// screen is asked only when none of those three exists.
		if ((overlayScreen != null) && (overlayScreen.handleKey(keyCode))) {
			return true;
		}
		if ((topScreen != null) && (topScreen.handleKey(keyCode))) {
			return true;
		}
		if ((keyListener != null) && (keyListener.handleKey(keyCode))) {
			return true;
		}
		if ((activeScreen != null) && (overlayScreen == null) && (topScreen == null) && (keyListener == null) && (activeScreen.handleKey(keyCode))) {
			return true;
		}

		// Unconsumed soft keys fire commands: -7 fires the right command, and -6 fires the single
		// menu command or, when there are two or more, opens the options menu. The method still
		// returns false after firing.
		switch (keyCode) {
			case -7:
				if (rightCommand != null) {
					rightCommand.getOwner().fireCommand(rightCommand);
				}
				break;
			case -6:
				if (menuItems.size() > 1) {
					optionsMenu.setItems(menuItems, 0, -1);
				} else if (menuItems.size() == 1) {
					Command2 command = (Command2) menuItems.elementAt(0);
					command.getOwner().fireCommand(command);
				}
				break;
		}

		return false;
	}

	protected final void keyRepeated(int keyCode) {
		keyRepeater.schedule(keyCode);
	}

	protected final void handlePointerPressed(int x, int y) {
		if (idleWatcher != null) {
			idleWatcher.resetIdle();
		}

		// Taps on the soft-key row map to -6 or -7 according to the widths of the bar and button
		// images; a tap between them does nothing.
		if (y > softKeyY - softKeyHeight) {
			if (x < scrollOffsetX + Theme.barImage.getWidth()) {
				handleKey(-6);
			} else if (x > rightSoftX - Theme.buttonImage.getWidth()) {
				handleKey(-7);
			}
		} else {
			if (overlayScreen != null) {
				overlayScreen.handlePointerPressed(x, y);
			} else if (topScreen != null) {
				topScreen.handlePointerPressed(x, y);
			} else if (activeScreen != null) {
				activeScreen.handlePointerPressed(x, y);
			}
		}
	}

	/**
	 * Drags are routed to the top screen first, then the overlay, then the active screen.
	 */
	protected final void handlePointerDragged(int x, int y) {
		if (topScreen != null) {
			topScreen.handlePointerDragged(x, y);
		} else if (overlayScreen != null) {
			overlayScreen.handlePointerDragged(x, y);
		} else if (activeScreen != null) {
			activeScreen.handlePointerDragged(x, y);
		}
	}

	final void refreshMenus() {
		// Commands are kept while a ChoiceMenu is pushed, since it is showing them; otherwise they
		// are cleared and the uppermost non-menu screen adds its own.
		if ((topScreen == null) || (!(topScreen instanceof ChoiceMenu))) {
			menuItems.removeAllElements();
			rightCommand = null;
		}
		if (topScreen != null) {
			if (!(topScreen instanceof ChoiceMenu)) {
				topScreen.refreshMenus();
			}
		} else if (activeScreen != null) {
			activeScreen.refreshMenus();
		}
		super.refreshMenus();
	}

	public static MainScreen getInstance() {
		return display;
	}

	public final void setMenuHandler(MenuHandler l) {
		keyListener = l;
	}

	public final int getScreenHeight() {
		return contentHeight;
	}

	public final int getWidth() {
		return contentWidth;
	}

	public final void showCanvas() {
		canvas.display.setCurrent(canvas);
	}

	public final Canvas getCanvas() {
		return canvas;
	}

	public final BaseScreen getActiveScreen() {
		return activeScreen;
	}

	private Main midlet;

	public final void setMain(Main midlet) {
		this.midlet = midlet;
		// The idle watcher is created and started only on the first call.
		if (idleWatcher == null) {
			idleWatcher = new IdleWatcher(this);
			idleWatcher.start();
		}
	}

	public final void openUrl(String url) {
		try {
			// Errors from the platform request are shown as a toast rather than thrown.
			app.platformRequest(url);
		} catch (Exception e) {
			showToast(e.toString(), 0);
		}
	}

	/**
	 * Replaces the text of the top-right message box; text must not be null.
	 */
	public static synchronized void showMessage(String text, int millis) {
		display.messageText = text.toString();
		display.messageThread.delayMillis = millis;
		// If a message is already showing, the hide thread is asked to skip its current wait;
		// otherwise the flag is set and the waiting thread is woken.
		if (display.messagePending) {
			display.messageThread.requestSkip();
		} else {
			display.messagePending = true;
			AutoHideThread thread = display.messageThread;
			try {
				synchronized (thread) {
					thread.notify();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		display.requestRepaint();
	}

	private static BusyDialog busyDialog;
	private static int nextIndex = 0;

	public static synchronized void showAlert(String text) {
		busyDialog.show(text);
	}

	public static synchronized void dismissAlert() {
		busyDialog.dismiss();
	}

	public static synchronized void showToast(String text, int millis) {
		// Each call starts a separate thread with the given text and delay.
		new DelayedTaskThread(text, millis).start();
	}

	static boolean isMessagePending(MainScreen screen) {
		return screen.messagePending;
	}

	// Always clears the message flag; the boolean argument is not used.
	static void clearMessagePending(MainScreen screen, boolean flag) {
		screen.messagePending = false;
	}

	static Main getMain(MainScreen screen) {
		return screen.midlet;
	}

	static void setTitleText(MainScreen screen, String text) {
		screen.titleText = text;
	}
}
