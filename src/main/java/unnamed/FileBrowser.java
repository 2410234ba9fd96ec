package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * File picker. directoryDepth 0 means the root list from fileNames is showing. Entering a subdirectory
 * adds 1 and ".." subtracts 1, and every directory level shares the one fileConnection.
 */
public abstract class FileBrowser extends ListScreen implements ActionListener {
    private FileConnection fileConnection;
    private int directoryDepth = 0;
    /**
     * Fixed ten slots for root names; fileCount says how many are in use, and showFileNames reads
     * only those.
     */
    private String[] fileNames = new String[10];
    private int fileCount = 0;
    private Command2 closeCommand = new Command2(this, "Close");
    private BaseScreen previousScreen;

    public FileBrowser(BackgroundScreen parent) {
        super(parent);
        super.title = "Select file...";
        // Captured before this browser becomes active, so Close and a finished pick return to the
        // caller.
        this.previousScreen = BaseScreen.display.getActiveScreen();
        super.selectionListener = this;
        // This object handles both list selections and its own commands.
        super.listener = this;
        setDefaultCommand(this.closeCommand);
        new RootLister(this).start();
    }

    private void showFileNames() {
        super.clearItems(true);
        for (int i = 0; i < this.fileCount; i++) {
            super.addItem(this.fileNames[i], Theme.driveImage, true);
        }
    }

    private void listDirectory() throws IOException {
        Enumeration entries = this.fileConnection.list();
        super.clearItems(true);
        // ".." is always item 0, which is why handleSelection treats index 0 as the parent entry.
        super.addItem("..", Theme.parentFolderImage, true);
        while (entries.hasMoreElements()) {
            String name = (String) entries.nextElement();
            // Names ending in "/" are directories in FileConnection.list results.
            Image icon = name.endsWith("/") ? Theme.folderImage : Theme.fileImage;
            super.addItem(name, icon, true);
        }
    }

    /**
     * Returns to the screen that was active when this browser was constructed, closing the open
     * directory's connection.
     */
    public final void closeBrowser() {
        try {
            if (this.fileConnection != null) this.fileConnection.close();
        } catch (IOException e) {
        }
        BaseScreen.display.setActiveScreen(this.previousScreen);
    }

    public final void handleSelection(int i) {
        // At the root list the index refers to fileNames, so opening is left to FileOpener on its
        // own thread.
        if (this.directoryDepth == 0) {
            new FileOpener(this, i).start();
            return;
        }
        try {
            // At depth 1, ".." goes back to the root list and closes the root's connection; the next
            // root opens its own.
            if (this.directoryDepth == 1 && i == 0) {
                this.fileConnection.close();
                showFileNames();
                this.directoryDepth = 0;
                return;
            }
            String itemText = super.getItemText(i);
            if (itemText.endsWith("/") || itemText.equals("..")) {
                // Moves the same connection into the child directory or, for "..", its parent,
                // then relists.
                this.fileConnection.setFileConnection(super.getItemText(i));
                listDirectory();
                // Index 0 is "..", so it lowers the depth; any other directory raises it.
                if (i != 0) {
                    this.directoryDepth++;
                    return;
                } else {
                    this.directoryDepth--;
                    return;
                }
            }
            onFileSelected("file://" + this.fileConnection.getPath() + this.fileConnection.getName() + itemText);
            closeBrowser();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while moving or listing is printed and shown as "Access denied." with
            // 3000 passed to showToast.
            MainScreen.showToast("Access denied.", 3000);
        }
    }

    public final void onCommand(Command2 command) {
        // Close is the only command this screen has.
        if (command.equals(this.closeCommand)) {
            closeBrowser();
        }
    }

    protected abstract void onFileSelected(String fileName);

    /**
     * Static accessors below give package classes access to the private browser state.
     */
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
        return browser.directoryDepth;
    }

    static void setDepth(FileBrowser browser, int depth) {
        browser.directoryDepth = depth;
    }
}
