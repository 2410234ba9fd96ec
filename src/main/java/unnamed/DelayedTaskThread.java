/*
 * Thread that, once started, passes its stored message and duration to showMessage on a new
 * ErrorSound.
 */
package unnamed;

final class DelayedTaskThread extends Thread {
	private final String message;
	private final int duration;

	DelayedTaskThread(String message, int duration) {
		this.message = message;
		this.duration = duration;
	}

	public final void run() {
		new ErrorSound().showMessage(this.message, this.duration);
	}
}
