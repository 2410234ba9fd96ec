/*
 * Forwards the connection-type choice index to SettingsForm, which shows or hides the
 * reconnect-delay list.
 */
package unnamed;

final class DelayListener implements IndexListener {
    private SettingsForm settings;

    DelayListener(SettingsForm settings) {
        this.settings = settings;
    }

    public final void onSelected(int value) {
        SettingsForm.applyConnType(this.settings, value);
    }
}
