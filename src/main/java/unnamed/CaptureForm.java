package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public final class CaptureForm extends BackgroundScreen implements ActionListener, PlayerListener {
	/**
	 * startCapture adds only Capture and Cancel; Back and Accept are reachable only through the
	 * static getters.
	 */
	private Command2 captureCommand = new Command2(this, "Capture");
	private Command2 acceptCommand = new Command2(this, "Accept");
	private Command2 cancelCommand = new Command2(this, "Cancel");
	private Command2 backCommand = new Command2(this, "Back");
	private VideoControl videoControl;
	private Player player;
	private DataListener callback;
	private CaptureSendScreen resultHolder;
	private byte[] imageBytes;
	private Image image;
	private int cameraIndex;
	/**
	 * Set and cleared by playerUpdate on the started and stopped events; switchCamera does nothing
	 * while it is false.
	 */
	private boolean playing = false;
	/**
	 * The screen that was active before the preview, restored by releasePlayer.
	 */
	private BaseScreen previousCanvas;

	public CaptureForm() {
		this.title = "Capture & send";
	}

	public final boolean layout() {
		return false;
	}

	public final void paint(Graphics g) {
		g.setColor(1052688);
		g.fillRect(this.posX, this.posY, this.width, this.height);
		BaseScreen.display.paintSoftKeys(g);
	}

	/**
	 * initPlayer must run before showPreview, because it creates the player and sets videoControl,
	 * which showPreview sizes and starts.
	 */
	public final void startCapture(DataListener callback) {
		this.callback = callback;
		this.resultHolder = new CaptureSendScreen(this);
		this.setDefaultCommand(this.cancelCommand);
		this.addCommand(this.captureCommand);
		// Command callbacks from this screen then go to onCommand.
		this.listener = this;
		this.cameraIndex = 0;
		this.initPlayer();
		this.showPreview();
	}

	private void initPlayer() {
		// A camera switch keeps the screen from before the preview to return to.
		if (BaseScreen.display.getActiveScreen() != this) {
			this.previousCanvas = BaseScreen.display.getActiveScreen();
		}

		try {
			if (this.player == null) {
				// An existing player is reused; only switchCamera clears it. The camera of
				// cameraIndex is tried first, then the default one.
				try {
					this.player = Manager.createPlayer("capture://devcam" + this.cameraIndex);
				} catch (Exception e) {
				}
				if (this.player == null) {
					this.player = Manager.createPlayer("capture://video");
				}
			}

			this.player.addPlayerListener(this);
			// The player is realized before getControl, since the media API gives a player's
			// controls only once it is realized.
			this.player.realize();
			this.videoControl = (VideoControl)this.player.getControl("VideoControl");
			// Direct video draws the preview straight onto the shared canvas.
			this.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, BaseScreen.display.getCanvas());
			this.videoControl.setDisplayFullScreen(false);
			this.videoControl.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
			MainScreen.showToast("init: " + e.toString(), 0);
		}

	}

	private void showPreview() {
		BaseScreen.display.setActiveScreen(this);
		// The preview is at most 176 px wide and its height is width / 1.22, so 176 gives 144 and
		// a 150 px screen gives 150 × 122.
		int size = this.width < 176 ? this.width : 176;

		try {
			this.videoControl.setDisplaySize(size, (int)(size / 1.22D));
			this.player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private synchronized void switchCamera() {
		// Only acts while the preview is running; waits in 100 ms steps until the player reports
		// state CLOSED, before building a new one.
		if (this.playing) {
			try {
				this.player.stop();
				this.player.deallocate();
				this.player.close();

				while(this.player.getState() != Player.CLOSED) {
					Thread.sleep(100L);
				}

				this.player = null;
				this.videoControl = null;
				System.gc();
				// Alternates between camera 0 and camera 1 on each switch.
				if (this.cameraIndex == 0) {
					this.cameraIndex = 1;
				} else {
					this.cameraIndex = 0;
				}

				this.initPlayer();
				this.showPreview();
				System.gc();
			} catch (Exception e) {
				MainScreen.showToast(e.toString(), 0);
			}

		}
	}

	/**
	 * Returns null when the device lists no snapshot encodings. Otherwise it stops the preview and
	 * asks for a 320×240 JPEG, using the image/jpeg form when that string appears among the
	 * encodings and the bare jpeg form when it does not.
	 */
	private byte[] takeSnapshot() {
		try {
			String encodings;
			if ((encodings = System.getProperty("video.snapshot.encodings")) == null) {
				return null;
			} else {
				this.player.stop();

				byte[] snapshot;
				try {
					if (encodings.indexOf("image/jpeg") != -1) {
						snapshot = this.videoControl.getSnapshot("encoding=image/jpeg&width=320&height=240");
					} else {
						snapshot = this.videoControl.getSnapshot("encoding=jpeg&width=320&height=240");
					}
				} catch (Exception e) {
					// fall back to the device's default snapshot format
					snapshot = this.videoControl.getSnapshot(null);
				}

				return snapshot;
			}
		} catch (Exception e) {
			MainScreen.showToast("snapshot: " + e.toString(), 0);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Each of stop, deallocate and close has its own try, so a failure in one does not skip the
	 * later ones; the previous screen is restored even when there is no player.
	 */
	private void releasePlayer() {
		if (this.player != null) {
			try {
				this.player.stop();
			} catch (Exception e) {
			}

			try {
				this.player.deallocate();
			} catch (Exception e) {
			}

			try {
				this.player.close();
			} catch (Exception e) {
			}
		}

		if (this.previousCanvas != null) {
			BaseScreen.display.setActiveScreen(this.previousCanvas);
		}

	}

	/**
	 * Capture is started on a separate RefreshThread that is given this form, rather than on the
	 * key or command thread.
	 */
	private void capture() {
		(new RefreshThread(this)).start();
	}

	public final void playerUpdate(Player source, String event, Object data) {
		if (event.equals("started")) {
			// Centres the preview's area as showPreview sizes it (176×144, narrower on a narrower
			// screen), e.g. 240 px wide gives an x offset of 32.
			int size = this.width < 176 ? this.width : 176;
			this.videoControl.setDisplayLocation(this.posX + (this.width - size) / 2, this.posY + (this.height - (int)(size / 1.22D)) / 2);
			this.playing = true;
		} else if (event.equals("stopped")) {
			this.playing = false;
		} else {
			// Any event other than started or stopped only requests garbage collection.
			System.gc();
		}

	}

	public final boolean handleKey(int key) {
		// The star key switches camera; -5 and 13 capture.
		if (key != -5 && key != 13) {
			if (key == Canvas.KEY_STAR) {
				this.switchCamera();
				return true;
			} else {
				return false;
			}
		} else {
			this.capture();
			return true;
		}
	}

	public final void onCommand(Command2 command) {
		// Cancel discards the capture and releases the camera. Back discards the capture and
		// restarts the preview on the same player. Accept releases the player before handing the
		// bytes to the callback, then drops the form's reference to them.
		if (command.equals(this.cancelCommand)) {
			this.imageBytes = null;
			this.image = null;
			this.releasePlayer();
		} else if (command.equals(this.captureCommand)) {
			this.capture();
		} else if (command.equals(this.backCommand)) {
			this.imageBytes = null;
			this.image = null;
			System.gc();
			this.showPreview();
		} else if (command.equals(this.acceptCommand)) {
			this.image = null;
			this.releasePlayer();
			System.gc();
			this.callback.onData(this.imageBytes);
			this.imageBytes = null;
		}

	}

	/**
	 * Static accessors give package code access to private fields and to takeSnapshot.
	 */
	static Command2 getBackCommand(CaptureForm form) {
		return form.backCommand;
	}

	static Command2 getAcceptCommand(CaptureForm form) {
		return form.acceptCommand;
	}

	static Image getImage(CaptureForm form) {
		return form.image;
	}

	static void setImage(CaptureForm form, Image image) {
		form.image = image;
	}

	static byte[] getImageBytes(CaptureForm form) {
		return form.imageBytes;
	}

	static void setImageBytes(CaptureForm form, byte[] imageBytes) {
		form.imageBytes = imageBytes;
	}

	static byte[] snapshotOf(CaptureForm form) {
		return form.takeSnapshot();
	}

	static CaptureSendScreen getResultHolder(CaptureForm form) {
		return form.resultHolder;
	}
}
