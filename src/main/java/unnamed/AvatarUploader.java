/*
 * Background thread that reads a whole file into one array and sends it through
 * Main.link.sendBytes while an upload alert is shown. readFully fills exactly the size the reader
 * reports. Any failure is only printed, and the finally block dismisses the alert either way.
 */
package unnamed;

import java.io.DataInputStream;

import shm.mobile.shMessengerPlatinum.Main;

final class AvatarUploader extends Thread {
    private final String avatarUrl;

    AvatarUploader(BuddyListener buddyListener, String url) {
        this.avatarUrl = url;
    }

    public final void run() {
        try {
            MainScreen.showAlert("Uploading avatar...");
            FileReader fileReader = new FileReader(this.avatarUrl);
            DataInputStream inputStream = fileReader.openStream();
            byte[] avatarData = new byte[((int) fileReader.size())];
            inputStream.readFully(avatarData);
            inputStream.close();
            fileReader.close();
            Main.link.sendBytes(avatarData);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            MainScreen.dismissAlert();
        }
    }
}
