package unnamed;

final class RefreshThread2 extends Thread {
	private BusyDialog owner;

	RefreshThread2(BusyDialog busyDialog) {
		this.owner = busyDialog;
	}

	public final void run() {
		// Advances the shared spinner sprite every 150 ms while the dialog runs, then clears the
		// dialog's thread reference.
		while (BusyDialog.isStarted(this.owner)) {

			try {
				Thread.sleep(150L);
			} catch (Exception e) {
			}
			Theme.sprite.nextFrame();
			this.owner.requestRepaint();
		}

		BusyDialog.clearThread(this.owner, null);
	}
}
