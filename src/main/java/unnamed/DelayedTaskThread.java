package unnamed;

final class DelayedTaskThread extends Thread {
	private final String message;
	private final int count;

	DelayedTaskThread(String message, int count) {
		this.message = message;
		this.count = count;
	}

	public final void run() {
		// Plays the sound on its own thread, so the caller does not wait for it.
		new ErrorSound().showMessage(this.message, this.count);
	}
}
