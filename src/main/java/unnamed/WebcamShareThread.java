/*
 * Starts webcam sharing on a background thread. It opens a socket to a fixed stream server, writes
 * a header, and announces a viewing link as the user's status. It then starts capture on the
 * owner's camera, created on first use, writing into the open stream. Any exception is printed and
 * the thread ends.
 */
package unnamed;

import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

import shm.mobile.shMessengerPlatinum.Main;

final class WebcamShareThread extends Thread {
	final BuddyListScreen owner;

	WebcamShareThread(BuddyListScreen buddyListScreen) {
		this.owner = buddyListScreen;
	}

	public final void run() {

		try {

			// Header is three UTF strings: the value from Main.link.getSessionId(), the user name and
			// the file name. The open stream is then handed to the capture through PacketWriter.
			SocketConnection connection = (SocketConnection) Connector
					.open("socket://sockserver.chatservice.example:6654", Connector.READ_WRITE);
			// Same options as the chat socket: keep-alive on and send delay off.
			connection.setSocketOption((byte) 2, 1);
			connection.setSocketOption((byte) 0, 0);

			DataOutputStream output = ((OutputConnection) connection)
					.openDataOutputStream();
			output.writeUTF(Main.link.getSessionId());
			output.writeUTF("demouser");

			// The file name is the current time in milliseconds, then the free memory, then .jpg;
			// time 1000 with 2048 free bytes gives 10002048.jpg.
			String fileName = new StringBuffer(String.valueOf(
					System.currentTimeMillis())).toString();
			fileName = new StringBuffer(String.valueOf(fileName))
					.append(Runtime.getRuntime().freeMemory()).append(".jpg")
					.toString();
			output.writeUTF(fileName);

			// The status is sent after the header is written, and its link carries the same file
			// name.
			Main.link
					.sendStatus(
							new StringBuffer(
									"View my webcam http://fs.chatservice.example/showWebcam?user=demouser&id=")
									.append(fileName).toString(), false);

			// One CameraCapture is kept on the owner and reused on later runs.
			if (BuddyListScreen.getWebcam(this.owner) == null) {
				BuddyListScreen.setWebcam(this.owner, new CameraCapture());
			}
			BuddyListScreen.getWebcam(this.owner).startCapture(
					new PacketWriter(this, output));
		} catch (Exception e) {

			e.printStackTrace();
		}
	}
}
