/*
 * File picker for a chat screen: the chosen file goes to a new ResourceLoadThread, which can reach
 * the chat screen through owner.
 */
package unnamed;

final class InnerCommandListener extends FileBrowser {
	final ChatScreen owner;

	InnerCommandListener(ChatScreen chatScreen, BackgroundScreen backgroundScreen) {
		super(backgroundScreen);
		this.owner = chatScreen;
	}

	protected final void onFileSelected(String filename) {
		new ResourceLoadThread(this, filename).start();
	}
}
