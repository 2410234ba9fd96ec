/*
 * Drives the phone camera to take a still and hand it to a ChatForm. open builds a live preview
 * canvas, which creates and realizes the player, and a snapshot canvas, then starts the preview.
 * Capture or the fire key takes a JPEG snapshot on a background thread and shows it scaled on the
 * snapshot canvas. There Accept closes the player and calls the form's sendImage, while Back
 * clears the snapshot and restarts the preview. Cancel closes the camera, and the star key toggles
 * between camera indexes 0 and 1 by rebuilding the player and preview canvas.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public final class VideoCapture implements CommandListener {

    /**
     * Shared by all instances; the canvases compare incoming commands against these exact objects
     * in commandAction.
     */
    private static Command captureCommand = new Command("Capture",
            Command.BACK, 0), acceptCommand = new Command("Accept",
            Command.OK, 0), cancelCommand = new Command("Cancel",
            Command.CANCEL, 0), backCommand = new Command("Back", Command.BACK,
            0);
    private Player player;
    private ChatForm chatForm;
    private PlayerCanvas playerCanvas;
    private SnapshotCanvas snapshotCanvas;
    private VideoControl videoControl;
    /**
     * Set to this in open before either canvas is built, because the canvases register it as their
     * command listener in their constructors.
     */
    private VideoCapture listener;
    /**
     * Follows the player's STARTED and STOPPED events; the camera switch is ignored unless the
     * preview is running.
     */
    private boolean started = false;
    private byte[] snapshot;
    private Image snapshotImage;
    private int cameraIndex;

    public final void open(ChatForm form) {
        this.chatForm = form;
        this.listener = this;
        cameraIndex = 0;
        playerCanvas = new PlayerCanvas(cameraIndex);
        snapshotCanvas = new SnapshotCanvas();
        // Starting the preview also makes the preview canvas the current display.
        playerCanvas.resume();
    }

    private void reopenCamera() {
        if (!started) return;
        try {
            // Dispose the current player and create a new one
            player.stop();
            player.deallocate();
            player.close();

            // Polls every 100 ms until the old player reports CLOSED, so the camera is released
            // before the new player opens it.
            for (;;) {
                int state = player.getState();
                if (state == Player.CLOSED) break;
                Thread.sleep(100);
            }
            player = null;
            videoControl = null;
            playerCanvas = null;
            System.gc();

            // Switch to the next camera index
            if (cameraIndex == 0) cameraIndex = 1;
            else cameraIndex = 0;
            // Create a new canvas
            playerCanvas = new PlayerCanvas(cameraIndex);
            playerCanvas.resume();
            System.gc();
        } catch (Exception e) {
            ScreenManager.showError(e.toString(), 0);
        }
    }

    private byte[] takeSnapshot() {
        try {
            byte[] data;
            String type;
            // When the platform does not list any snapshot encodings, no snapshot is taken, and
            // showSnapshot then leaves the preview in place.
            String enc = System.getProperty("video.snapshot.encodings");
            if (enc == null) return null;
            // Stopping the player freezes the preview; it only restarts through Back, which calls
            // resume.
            player.stop();
            try {
                if (enc.indexOf("image/jpeg") != -1) {
                    type = "encoding=image/jpeg&width=640&height=480";
                    data = videoControl.getSnapshot(type);
                } else {
                    type = "encoding=jpeg&width=640&height=480";
                    data = videoControl.getSnapshot(type);
                }
            } catch (Exception e) { // use default capture if no option is supported
                // If the requested encoding or size is rejected, the platform's default snapshot
                // format is used instead.
                data = videoControl.getSnapshot(null);
            }
            return data;
        } catch (Exception e) {
            ScreenManager.showError("snapshot: " + e.toString(), 0);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each release step is tried separately so one failing step does not skip the rest. Control
     * goes back to the previous screen even when no player exists.
     */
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
        ScreenManager.getInstance().restoreCurrent();
    }

    public final void fetchSnapshot() {
        // The snapshot is taken off the event thread, so the command or key handler returns at
        // once.
        new Thread() {
            public final void run() {
                snapshot = takeSnapshot();
                snapshotCanvas.showSnapshot();
            }
        }.start();
    }

    /**
     * The player is released before the image is handed to the chat form.
     */
    private void sendSnapshot() {
        closePlayer();
        chatForm.sendImage(snapshot);
    }

    public final void commandAction(Command c, Displayable dis) {
        if (c.equals(cancelCommand)) closePlayer();
        else if (c.equals(captureCommand)) fetchSnapshot();
        else if (c.equals(backCommand)) playerCanvas.resume();
        else if (c.equals(acceptCommand)) sendSnapshot();
    }
    
    final class SnapshotCanvas extends Canvas {

        public SnapshotCanvas() {
            addCommand(acceptCommand);
            addCommand(backCommand);
            // This is the same listener as the preview canvas, so both screens share
            // commandAction.
            setCommandListener(listener);
        }

        public final void showSnapshot() {
            // Without a snapshot (none offered, or taking it failed) the preview stays.
            if (snapshot == null) return;
            snapshotImage = null;
            // The canvas is made current before decoding and scaling, so "Please wait..." shows
            // while that work runs.
            ScreenManager.display.setCurrent(this);
            Image img = Image.createImage(snapshot, 0, snapshot.length);
            // Scaled to the canvas width, with the height from the snapshot's aspect ratio: a
            // 640x480 image on a 240-pixel-wide canvas becomes 240x180.
            snapshotImage = scaleImage(img, getWidth(), -1);
            System.gc();
            repaint();
        }

        public final void paint(Graphics g) {
            g.setColor(0x101010);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (snapshotImage == null) {
                g.setColor(0xff0000);
                g.drawString("Please wait...", getWidth() / 2,
                        getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
                return;
            }
            g.drawImage(snapshotImage, getWidth() / 2, getHeight() / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
        }

    }
    
    final class PlayerCanvas extends Canvas implements PlayerListener {

        public PlayerCanvas(int cameraIndex) {
            try {
                try {
                    // Open the video capture device for video only
                    player = Manager.createPlayer("capture://devcam"
                            + cameraIndex);
                } catch (Exception e) {
                }
                // Falls back to the generic capture locator when the per-index one could not be
                // created and player is still null.
                if (player == null) player = Manager
                        .createPlayer("capture://video");
                player.realize();

                player.addPlayerListener(this);

                // The video control must come from the realized player; it is set to draw directly
                // on this canvas.
                videoControl = (VideoControl) ((Controllable) player)
                        .getControl("VideoControl");

                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,
                        this);

                int x = getWidth();
                int y = getHeight();

                // Centres the camera picture: a 240-wide canvas with a 176-wide source gives x =
                // 32. A source larger than the canvas gives a negative offset.
                videoControl.setDisplayLocation(
                        (x - videoControl.getSourceWidth()) / 2,
                        (y - videoControl.getSourceHeight()) / 2);
                videoControl.setVisible(true);
            } catch (Exception e) {
                ScreenManager.showError(e.toString(), 0);
            }

            // The commands are added even if camera setup failed, so Cancel can still close the
            // screen.
            addCommand(cancelCommand);
            addCommand(captureCommand);
            setCommandListener(listener);
        }

        public final void playerUpdate(Player player, String event, Object eventData) {

            if (event.equals(PlayerListener.STARTED)) {
                started = true;
            } else if (event.equals(PlayerListener.STOPPED)) {
                started = false;
            } else {
                System.gc();
            }
        }

        /**
         * Drops any earlier snapshot before restarting, then shows this canvas even when starting
         * the player fails.
         */
        public final void resume() {
            try {
                snapshot = null;
                snapshotImage = null;
                System.gc();
                player.start();
            } catch (Exception e) {
                ScreenManager.showError(e.getMessage(), 0);
                e.printStackTrace();
            }
            ScreenManager.display.setCurrent(this);
        }

        public final void paint(Graphics g) {
            g.setColor(0x101010);
            g.fillRect(0, 0, getWidth(), getHeight());
        }

        public final void keyPressed(int keyCode) {
            // Fire key (-5) or Enter takes a snapshot, and the star key switches camera.
            if (keyCode == -5 || keyCode == '\r') {
                fetchSnapshot();
            } else if (keyCode == Canvas.KEY_STAR) reopenCamera();
        }

    }

    // utilities:
    private static Image scaleImage(Image im, int width, int height) {
        // Nearest-neighbour scaling without pixel access. Each target pixel gets a 1x1 clip, and
        // the source is drawn offset so that source pixel x*sWidth/width lands on target x.
        // Scaling 640 to 240, target x = 3 takes source x = 8, drawn at 3 - 8 = -5. Passing height
        // -1 keeps the aspect ratio. The mutable result is copied into an immutable Image before
        // it is returned.
        int sWidth = im.getWidth();
        int sHeight = im.getHeight();
        if (height == -1) height = width * sHeight / sWidth;
        Image scaled = Image.createImage(width, height);
        Graphics g = scaled.getGraphics();
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                g.setClip(x, y, 1, 1);
                g.drawImage(im, x - (x * sWidth / width),
                        y - (y * sHeight / height), Graphics.LEFT
                                | Graphics.TOP);
            }
        }
        return Image.createImage(scaled);
    }

}
