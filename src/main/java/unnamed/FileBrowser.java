package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * File picker. depth2 0 means the root list from fileNames is showing. Entering a subdirectory
 * adds 1 and ".." subtracts 1, and every directory level shares the one fileConnection.
 */
public abstract class FileBrowser extends ListScreen implements ActionListener {
    private FileConnection fileConnection;
    private int depth2 = 0;
    /**
     * Root names are filled through the static accessors below; only the first fileCount entries
     * are valid.
     */
    private String[] fileNames = new String[10];
    private int fileCount = 0;
    private Command2 closeCommand = new Command2(this, "Close");
    private BaseScreen previousScreen;

    public FileBrowser(BackgroundScreen parent) {
        super(parent);
        super.title = "Select file...";
        this.previousScreen = BaseScreen.display.getActiveScreen();
        FileBrowser fileBrowser = this;
        FileBrowser fileBrowser2 = this;
        super.selectionListener = fileBrowser;
        FileBrowser fileBrowser3 = this;
        FileBrowser fileBrowser4 = this;
        super.listener = fileBrowser3;
        setDefaultCommand(this.closeCommand);
        // RootLister fills the root list on its own thread, so the list starts empty.
        new RootLister(this).start();
    }

    private void showFileNames() {
        FileBrowser fileBrowser = this;
        super.clearItems(true);
        for (int i = 0; i < this.fileCount; i++) {
            String str = this.fileNames[i];
            Image image = Theme.driveImage;
            String str2 = str;
            FileBrowser fileBrowser2 = this;
            super.addItem(str2, image, true);
        }
    }

    private void listDirectory() throws IOException {
        Enumeration entries = this.fileConnection.list();
        FileBrowser fileBrowser = this;
        super.clearItems(true);
        Image image = Theme.parentFolderImage;
        String str = "..";
        FileBrowser fileBrowser2 = this;
        // ".." always sits at index 0 of a directory listing; handleSelection relies on this.
        super.addItem(str, image, true);
        while (entries.hasMoreElements()) {
            String str2 = (String) entries.nextElement();
            // Entries ending in "/" are directories.
            Image image2 = str2.endsWith("/") ? Theme.folderImage : Theme.fileImage;
            String str3 = str2;
            FileBrowser fileBrowser3 = this;
            super.addItem(str3, image2, true);
        }
    }

    /**
     * Returns to the screen that was active when this browser was constructed, closing the open
     * directory's connection.
     */
    public final void ensureSelectedVisible() {
        try {
            if (this.fileConnection != null) this.fileConnection.close();
        } catch (IOException e) {
        }
        BaseScreen.display.setActiveScreen(this.previousScreen);
    }

    public final void handleSelection(int i) {
        // At root level a selection opens that root on a FileOpener thread.
        if (this.depth2 == 0) {
            new FileOpener(this, i).start();
            return;
        }
        try {
            // At depth 1, ".." goes back to the root list and closes the root's connection; the next
            // root opens its own.
            if (this.depth2 == 1 && i == 0) {
                this.fileConnection.close();
                showFileNames();
                this.depth2 = 0;
                return;
            }
            String extension;
            String itemText = super.getItemText(i);
            if (itemText.endsWith("/") || itemText.equals("..")) {
                this.fileConnection.setFileConnection(super.getItemText(i));
                listDirectory();
                // Index 0 is "..", so the level goes up; any other index is a subdirectory being
                // entered.
                if (i != 0) {
                    this.depth2++;
                    return;
                } else {
                    this.depth2--;
                    return;
                }
            }
            extension = itemText;
            onFileSelected(new StringBuffer("file://").append(this.fileConnection.getPath()).append(this.fileConnection.getName()).append(extension).toString());
            ensureSelectedVisible();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure here, not only a permission error, shows this message.
            MainScreen.showToast("Access denied.", 3000);
        }
    }

    public final void onCommand(Command2 command) {
        if (command.equals(this.closeCommand)) {
            ensureSelectedVisible();
        }
    }

    protected abstract void onFileSelected(String fileName);

    static String[] getFileNames(FileBrowser browser) {
        return browser.fileNames;
    }

    static int getFileCount(FileBrowser browser) {
        return browser.fileCount;
    }

    static void setFileCount(FileBrowser browser, int count) {
        browser.fileCount = count;
    }

    static void refreshFileNames(FileBrowser browser) {
        browser.showFileNames();
    }

    static void setFileConnection(FileBrowser browser, FileConnection connection) {
        browser.fileConnection = connection;
    }

    static void refreshDirectory(FileBrowser browser) throws IOException {
        browser.listDirectory();
    }

    static int getDepth(FileBrowser browser) {
        return browser.depth2;
    }

    static void setDepth(FileBrowser browser, int depth) {
        browser.depth2 = depth;
    }
}
