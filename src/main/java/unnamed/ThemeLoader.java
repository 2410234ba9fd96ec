/*
 * Loads and applies a theme on its own thread. If that fails, it reloads the current theme and
 * shows an error toast. It then always dismisses the alert, frees memory and requests a full
 * repaint.
 */
package unnamed;

/**
 * Loads theme files in background thread.
 */
final class ThemeLoader extends Thread {

    private final String themeName;

    /**
     * Creates a new reader for specified theme.
     */
    ThemeLoader(String themeName) {
        this.themeName = themeName;
    }

    public final void run() {
        try {
            Theme.loadThemeFile(themeName);
            Theme.setThemeName(themeName);
        } catch (Exception e) {
            e.printStackTrace();
            Theme.reloadTheme();
            MainScreen.showToast("Error loading theme!", 3000);
        }
        MainScreen.dismissAlert();
        System.gc();
        // Set even when no MainScreen instance exists yet, so the repaint is marked pending.
        MainScreen.repaintPending = true;
        if (MainScreen.getInstance() != null) {
            MainScreen.getInstance().requestRepaint();
        }
    }
}
