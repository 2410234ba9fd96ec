/*
 * File browser whose chosen file URL is passed to Theme.setTheme.
 */
package unnamed;

final class OpenFileBrowser extends FileBrowser {
    OpenFileBrowser(FeatureCommand featureCommand, BackgroundScreen backgroundScreen) {
        super(backgroundScreen);
    }

    protected final void onFileSelected(String fileName) {
        Theme.setTheme(fileName);
    }
}
