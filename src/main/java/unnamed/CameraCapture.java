/*
 * Runs a live camera preview above the main screen and gives package code access to snapshots.
 * startCapture moves the main screen down by snapshotHeight rows, starts a player on camera index
 * 0, and hands this object to a new ImageRefresher; snapshotOf and listenerOf expose the private
 * snapshot and listener. The static playing flag follows player events through playerUpdate and
 * gates switchCamera, which alternates camera indices 0 and 1. resizeVideo closes the player and
 * moves the bounds back, so it should follow each startCapture exactly once.
 */
package unnamed;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public final class CameraCapture implements PlayerListener {
	public static int bytesSent;
	static boolean playing = false;
	private static int snapshotHeight = 60;

	private VideoControl videoControl;
	private Player player;
	private DataListener listener;
	private int captureIndex;

	public final void startCapture(DataListener listener) {
		this.listener = listener;
		captureIndex = 0;
		// The video takes the top snapshotHeight rows; resizeVideo gives them back.
		BaseScreen win = MainScreen.getInstance();
		MainScreen.getInstance().setBounds(win.posX, win.posY + snapshotHeight, win.width, win.height - snapshotHeight);
		initPlayer(captureIndex);
		try {
			this.player.start();
		} catch (Exception e) {
			MainScreen.showToast("start: " + e.getMessage(), 0);
			e.printStackTrace();
		}
		new ImageRefresher(this).start();
	}

	/**
	 * Tries the numbered device locator first and uses the generic capture locator only if that
	 * creation threw. Realizing comes before getControl, and the video is bound to the main
	 * canvas. Any failure only shows a toast, which can leave player null or unrealized.
	 */
	private void initPlayer(int i) {
		try {
			player = null;
			try {
				player = Manager.createPlayer("capture://devcam" + i);
			} catch (Exception e) {
			}
			if (player == null) {
				player = Manager.createPlayer("capture://video");
			}
			player.realize();
			player.addPlayerListener(this);
			videoControl = (VideoControl) ((Controllable) player).getControl("VideoControl");
			videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, MainScreen.getInstance().getCanvas());
		} catch (Exception e) {
			e.printStackTrace();
			MainScreen.showToast("init: " + e.toString(), 0);
		}
	}

	public final synchronized void switchCamera() {
		if (!playing) {
			return;
		}
		try {
			closePlayer();
			// Polls in 100 ms steps until the player reports it is closed before opening the other
			// camera.
			while (player.getState() != Player.CLOSED) {
				Thread.sleep(100);
			}
			player = null;
			videoControl = null;
			System.gc();
			if (captureIndex == 0) {
				captureIndex = 1;
			} else {
				captureIndex = 0;
			}
			initPlayer(captureIndex);
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
			MainScreen.showToast("swap: " + e.toString(), 0);
		}
	}

	public final void resizeVideo() {
		closePlayer();
		BaseScreen win = MainScreen.getInstance();
		MainScreen.getInstance().setBounds(win.posX, win.posY - snapshotHeight, win.width, win.height + snapshotHeight);
	}

	private byte[] takeSnapshot() throws MediaException {
		String encodings = System.getProperty("video.snapshot.encodings");
		// Without the snapshot-encodings property, snapshots are treated as unsupported and null
		// is returned.
		if (encodings == null) {
			return null;
		}
		try {
			return videoControl.getSnapshot("encoding=jpeg&width=80&height=" + snapshotHeight);
		} catch (Exception e) {
			e.printStackTrace();
			// Falls back to the device's default snapshot format when the 80-pixel-wide JPEG
			// request fails.
			return videoControl.getSnapshot(null);
		}

	}

	private void closePlayer() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
			try {
				player.deallocate();
			} catch (Exception e) {
			}
			try {
				player.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Any event other than started or stopped only triggers a garbage collection.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		if (event.equals("started")) {
			playing = true;
		}else{
		if (event.equals("stopped"))
			playing = false;
		else
			System.gc();
		}
	}

	public static boolean isPlaying() {
		return playing;
	}

	static byte[] snapshotOf(CameraCapture capture) throws MediaException {
		return capture.takeSnapshot();
	}

	static DataListener listenerOf(CameraCapture capture) {
		return capture.listener;
	}
}
