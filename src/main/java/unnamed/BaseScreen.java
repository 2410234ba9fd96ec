/*
 * Base for drawn screens and items: it holds the bounds, the scroll offsets, the content size,
 * padding, spacing, a list of commands and an optional default command. setBounds stores the area,
 * marks the screen visible and calls the subclass layout. Repaints and menu refreshes all go
 * through the shared static display. Adding commands, setting a default while active, and
 * activating the screen each ask the display to refresh its menus.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen extends ActionSource {
	/**
	 * Shared by all screens and read without null checks, so it must be assigned before any screen
	 * is activated or asks for a repaint while flagged.
	 */
	protected static MainScreen display;
	int posX;
	int posY;
	int width;
	int height;
	int scrollOffsetX;
	int scrollOffsetY;
	int contentWidth;
	int contentHeight;
	int padding = 2;
	int spacing = 2;
	boolean visible;
	boolean active;
	boolean needsRepaint;
	boolean focusable = true;
	BackgroundScreen parentScreen;
	String title;
	MenuHandler keyListener;
	/**
	 * One more than the parent's depth when built with a parent; the no-argument constructor
	 * leaves the parent null and the depth 0.
	 */
	int depth;

	BaseScreen() {
	}

	public BaseScreen(BackgroundScreen backgroundScreen) {
		this.parentScreen = backgroundScreen;
		this.depth = (backgroundScreen.depth + 1);
	}

	protected void setBounds(int posX, int posY, int width,
			int height) {
		this.posX = posX;
		this.posY = posY;
		this.width = width;
		this.height = height;
		// visible is set before layout runs; ListScreen.clearItems checks it before laying out
		// again.
		this.visible = true;
		layout();
	}

	/**
	 * Recomputes the content size for the current bounds; setBounds ignores the return value.
	 */
	abstract boolean layout();

	void setActive(boolean active) {
		// The menus are refreshed before active is set, so during that refresh this screen still
		// reports itself inactive.
		if (active) {
			display.refreshMenus();
		}
		this.active = active;
	}

	void setNeedsRepaint(boolean needsRepaint) {
		this.needsRepaint = needsRepaint;
	}

	void setPosition(int scrollOffsetX, int scrollOffsetY) {
		this.scrollOffsetX = scrollOffsetX;
		this.scrollOffsetY = scrollOffsetY;
	}

	protected abstract void paint(Graphics graphics);

	public void requestRepaint() {
		// A request is dropped unless needsRepaint was set, so a screen that never called
		// setNeedsRepaint(true) is never repainted this way.
		if (!this.needsRepaint) {
			return;
		}
		display.repaintScreen(this);
	}

	void refreshMenus() {
		// Appends this screen's commands to the display menu. The default command becomes the right
		// command only when no screen has claimed it yet.
		for (int i = 0; i < this.items.size(); i++) {
			display.menuItems.addElement(this.items.elementAt(i));
		}
		if ((this.defaultCommand != null) && (display.rightCommand == null)) {
			display.rightCommand = this.defaultCommand;
		}
	}

	public final void addCommand(Command2 command) {
		this.items.addElement(command);
		// While the screen is inactive the command is only stored, until the menus are next
		// refreshed.
		if (this.active) {
			display.refreshMenus();
		}
	}

	public final void setDefaultCommand(Command2 command) {
		this.defaultCommand = command;
		if (this.active) {
			display.refreshMenus();
		}
	}

	/**
	 * The default handlers ignore input; false means the key was not used.
	 */
	protected boolean handleKey(int keyCode) {
		return false;
	}

	protected void handlePointerPressed(int x, int y) {
	}

	protected void handlePointerReleased(int x, int y) {
	}

	protected void handlePointerDragged(int x, int y) {
	}

	public void setMenuHandler(MenuHandler handler) {
		this.keyListener = handler;
	}

	public final int getPosX() {
		return this.posX;
	}

	public final int getPosY() {
		return this.posY;
	}

	public final int getHeight() {
		return this.height;
	}

	public final int getContentWidth() {
		return this.contentWidth;
	}

	public final int getContentHeight() {
		return this.contentHeight;
	}

	public void setTitle(String title) {
		this.title = title;
		requestRepaint();
	}

	public String getTitle() {
		return this.title;
	}

	public final void setPadding(int padding) {
		this.padding = padding;
	}

	public final int getPadding() {
		return this.padding;
	}

	public final void setSpacing(int spacing) {
		this.spacing = spacing;
	}
}
