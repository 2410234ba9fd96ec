package unnamed;

import javax.microedition.lcdui.Canvas;

// Key handler: the star key (code 42) triggers the webcam's camera switch.
final class StarKeyListener implements MenuHandler {
    private BuddyListScreen owner;

    StarKeyListener(BuddyListScreen screen) {
        owner = screen;
    }

    public final boolean handleKey(int i) {
        // Consumes key 42 only while the owner has a webcam. Other keys stay unhandled.
        if(i == Canvas.KEY_STAR && BuddyListScreen.getWebcam(owner) != null) {
            BuddyListScreen.getWebcam(owner).switchCamera();
            return true;
        } else {
            return false;
        }
    }
}
