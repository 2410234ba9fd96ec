/*
 * File picker that uploads the chosen file on a new AvatarUploader thread; the status chooser
 * argument is not kept.
 */
package unnamed;

final class BuddyListener extends FileBrowser {
	BuddyListener(StatusChooserScreen statusChooserForm, BackgroundScreen backgroundScreen) {
		super(backgroundScreen);
	}

	protected final void onFileSelected(String filename) {
		new AvatarUploader(this, filename).start();
	}
}
