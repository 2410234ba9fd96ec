/*
 * Runs as a thread that lists the file system roots into its FileBrowser. Each root name is
 * written at the browser's current file count, which is incremented, and the browser is then
 * refreshed. Any exception closes the browser and shows "Access denied." for 3000 ms.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;

final class RootLister extends Thread {
	private FileBrowser owner;

	RootLister(FileBrowser ownerbrowser) {
		this.owner = ownerbrowser;
	}

	public final void run() {
		try {
			Enumeration e = FileSystemRegistry.listRoots();

			while(e.hasMoreElements()) {
				String[] names = FileBrowser.getFileNames(this.owner);
				FileBrowser browser = this.owner;
				int count = FileBrowser.getFileCount(browser);
				// The count is raised first, while the name goes into the old count's slot.
				FileBrowser.setFileCount(browser, count + 1);
				names[count] = (String)e.nextElement();
			}

			FileBrowser.refreshFileNames(this.owner);
		} catch (Exception ex) {
			ex.printStackTrace();
			this.owner.closeBrowser();
			new ErrorSound().showMessage("Access denied.", 3000);
		}

	}
}
