/*
 * Sends each captured webcam frame over a DataOutputStream as a UTF length string followed by the
 * raw bytes, adding them to CameraCapture.bytesSent. The owner's webcam-active flag serves as a
 * busy marker: a frame arriving while it is set is dropped, and it is cleared after every attempt,
 * failed or not.
 */
package unnamed;

import java.io.DataOutputStream;

final class PacketWriter implements DataListener {
    private WebcamShareThread owner;
    private final DataOutputStream output;

    PacketWriter(WebcamShareThread owner, DataOutputStream output) {
        this.owner = owner;
        this.output = output;
    }

    public final void onData(byte[] data) {
        if (BuddyListScreen.isWebcamActive(this.owner.owner)) {
            return;
        }
        BuddyListScreen.setWebcamActive(this.owner.owner, true);
        try {
            // A 1500-byte frame goes out as writeUTF("1500"), a 2-byte length plus 4 characters,
            // then the 1500 bytes.
            this.output.writeUTF(new StringBuffer(String.valueOf(data.length)).toString());
            this.output.write(data);
            this.output.flush();
            CameraCapture.bytesSent += data.length;
            this.owner.owner.requestRepaint();
        } catch (Exception e) {
            // A failed write shows a toast and calls resizeVideo on the owner's webcam.
            MainScreen.showToast(new StringBuffer("captured: ").append(e.toString()).toString(), 0);
            e.printStackTrace();
            BuddyListScreen.getWebcam(this.owner.owner).resizeVideo();
        }
        BuddyListScreen.setWebcamActive(this.owner.owner, false);
    }
}
