package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import shm.mobile.shMessengerPlatinum.Main;

/**
 * The test's hands on the phone: keys as the user presses them on the program's canvas, and
 * waiting for the program.
 */
public final class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6,
			RIGHT_SOFT = -7;

	public static Displayable current() {
		return Display.getDisplay(Main.instance).getCurrent();
	}

	/** Presses and releases each key, giving the program a moment after each. */
	public static void keys(int... codes) {
		LoadingCanvas canvas = (LoadingCanvas) MainScreen.getInstance().getCanvas();
		for (int code : codes) {
			canvas.keyPressed(code);
			canvas.keyReleased(code);
			pause(150);
		}
	}

	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** A condition the test waits for. */
	public abstract static class Until {
		public abstract boolean done();
	}

	/** Waits up to ten seconds for the condition. */
	public static boolean waitFor(Until condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.done()) {
			if (System.currentTimeMillis() > end)
				return false;
			pause(50);
		}
		return true;
	}
}
