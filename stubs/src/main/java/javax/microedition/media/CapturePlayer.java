/*
 * Stand-in for the phone camera (JSR-135 "capture://video", "capture://devcam0/1"), which this
 * machine lacks. A Player with a VideoControl: each snapshot is a generated picture (locator,
 * frame counter and time, so frames differ), encoded with javax.imageio as JPEG when
 * "encoding=jpeg" or "encoding=image/jpeg" is asked, PNG otherwise, at the width/height asked.
 * USE_DIRECT_VIDEO mode draws nothing over the canvas. Listeners get "started", "stopped" and
 * "closed" on the calling thread. Made by Manager.createPlayer for "capture://..." locators.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

class CapturePlayer implements Player, VideoControl
{
	private static final int SOURCE_WIDTH = 320;
	private static final int SOURCE_HEIGHT = 240;

	private static int frameCount;

	private final String locator;
	private final Vector listeners = new Vector();
	private int state = UNREALIZED;
	private long startedAt;
	private int displayX, displayY;
	private int displayWidth = SOURCE_WIDTH, displayHeight = SOURCE_HEIGHT;

	CapturePlayer(String locator)
	{
		this.locator = locator;
	}

	// Player

	public synchronized void realize() throws MediaException
	{
		checkNotClosed();
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public synchronized void prefetch() throws MediaException
	{
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public void start() throws MediaException
	{
		synchronized (this) {
			prefetch();
			if (state == STARTED) {
				return;
			}
			state = STARTED;
			startedAt = System.currentTimeMillis();
		}
		fire(PlayerListener.STARTED, Long.valueOf(getMediaTime()));
	}

	public void stop() throws MediaException
	{
		synchronized (this) {
			checkNotClosed();
			if (state != STARTED) {
				return;
			}
			state = PREFETCHED;
		}
		fire(PlayerListener.STOPPED, Long.valueOf(getMediaTime()));
	}

	public void deallocate()
	{
		checkNotClosed();
		if (state == STARTED) {
			try {
				stop();
			} catch (MediaException e) {
			}
		}
		synchronized (this) {
			if (state == PREFETCHED) {
				state = REALIZED;
			}
		}
	}

	public void close()
	{
		synchronized (this) {
			if (state == CLOSED) {
				return;
			}
		}
		deallocate();
		synchronized (this) {
			state = CLOSED;
		}
		fire(PlayerListener.CLOSED, null);
	}

	public synchronized int getState()
	{
		return state;
	}

	public long setMediaTime(long now) throws MediaException
	{
		throw new MediaException("capture stream is not seekable");
	}

	public synchronized long getMediaTime()
	{
		return state == STARTED ? (System.currentTimeMillis() - startedAt) * 1000L : 0L;
	}

	public long getDuration()
	{
		return TIME_UNKNOWN;
	}

	/**
	 * This stub gives a fixed type even when unrealized or closed, unlike JSR-135, which throws
	 * IllegalStateException then.
	 */
	public String getContentType()
	{
		return "video/x-raw";
	}

	/**
	 * Any count is ignored in this stub, unlike JSR-135, where a count of zero throws
	 * IllegalArgumentException and a started or closed player throws IllegalStateException.
	 */
	public void setLoopCount(int count)
	{
	}

	public void addPlayerListener(PlayerListener listener)
	{
		if (listener != null && !listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	public void removePlayerListener(PlayerListener listener)
	{
		listeners.removeElement(listener);
	}

	/**
	 * This stub returns its one control in any state, unlike JSR-135, where an unrealized or
	 * closed player throws IllegalStateException.
	 */
	public Control[] getControls()
	{
		return new Control[] { this };
	}

	/**
	 * A null type gives null in this stub, unlike JSR-135, which throws IllegalArgumentException
	 * for it.
	 */
	public Control getControl(String type)
	{
		checkRealized();
		if ("VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type)) {
			return this;
		}
		return null;
	}

	// VideoControl

	public Object initDisplayMode(int mode, Object arg)
	{
		if (mode != USE_DIRECT_VIDEO) {
			throw new IllegalArgumentException("the camera stand-in offers USE_DIRECT_VIDEO only");
		}
		// A phone overlays the preview on the canvas given; the stand-in draws nothing there.
		return null;
	}

	public void setDisplayLocation(int x, int y)
	{
		displayX = x;
		displayY = y;
	}

	public void setDisplaySize(int width, int height) throws MediaException
	{
		if (width < 1 || height < 1) {
			throw new IllegalArgumentException("bad display size");
		}
		displayWidth = width;
		displayHeight = height;
	}

	/**
	 * Full-screen mode is ignored in this stub, while JSR-135 resizes the video to the screen.
	 */
	public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException
	{
	}

	/**
	 * Visibility is ignored in this stub, unlike JSR-135, which throws IllegalStateException when
	 * initDisplayMode has not been called yet.
	 */
	public void setVisible(boolean visible)
	{
	}

	public int getSourceWidth()
	{
		return SOURCE_WIDTH;
	}

	public int getSourceHeight()
	{
		return SOURCE_HEIGHT;
	}

	public byte[] getSnapshot(String imageType) throws MediaException
	{
		checkRealized();
		String format = "png";
		int width = SOURCE_WIDTH;
		int height = SOURCE_HEIGHT;
		if (imageType != null) {
			String[] params = imageType.split("&");
			for (int i = 0; i < params.length; i++) {
				int eq = params[i].indexOf('=');
				String key = eq < 0 ? params[i].trim() : params[i].substring(0, eq).trim();
				String value = eq < 0 ? "" : params[i].substring(eq + 1).trim();
				try {
					if (key.equals("encoding")) {
						if (value.equals("jpeg") || value.equals("image/jpeg") || value.equals("jpg")) {
							format = "jpeg";
						} else if (value.equals("png") || value.equals("image/png")) {
							format = "png";
						} else {
							throw new MediaException("unsupported encoding: " + value);
						}
					} else if (key.equals("width")) {
						width = Integer.parseInt(value);
					} else if (key.equals("height")) {
						height = Integer.parseInt(value);
					}
				} catch (NumberFormatException e) {
					throw new MediaException("bad snapshot parameter: " + params[i]);
				}
			}
		}
		if (width < 1 || height < 1) {
			throw new MediaException("bad snapshot size: " + width + "x" + height);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(drawFrame(width, height), format, out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new MediaException(e.toString());
		}
	}

	// the generated picture

	private BufferedImage drawFrame(int width, int height)
	{
		int frame;
		synchronized (CapturePlayer.class) {
			frame = ++frameCount;
		}
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// sky and ground
		g.setColor(new Color(0x6fa8dc));
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(0x6aa84f));
		g.fillRect(0, height * 2 / 3, width, height - height * 2 / 3);
		// a ball that moves one step per frame, so frames differ
		int size = Math.max(4, Math.min(width, height) / 4);
		int span = Math.max(1, width - size);
		int x = (frame * Math.max(1, width / 16)) % (2 * span);
		if (x > span) {
			x = 2 * span - x;
		}
		g.setColor(new Color(0xf1c232));
		g.fillOval(x, height / 3 - size / 2, size, size);
		// caption: locator, frame number, time
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, height / 12)));
		g.setColor(Color.black);
		int line = g.getFontMetrics().getHeight();
		String time = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
		g.drawString(locator, 4, height - 2 * line);
		g.drawString("#" + frame + "  " + time, 4, height - line / 2);
		g.dispose();
		return image;
	}

	private void fire(String event, Object data)
	{
		Object[] copy;
		synchronized (listeners) {
			copy = new Object[listeners.size()];
			listeners.copyInto(copy);
		}
		for (int i = 0; i < copy.length; i++) {
			((PlayerListener) copy[i]).playerUpdate(this, event, data);
		}
	}

	private synchronized void checkNotClosed()
	{
		if (state == CLOSED) {
			throw new IllegalStateException("player is closed");
		}
	}

	private synchronized void checkRealized()
	{
		if (state == UNREALIZED || state == CLOSED) {
			throw new IllegalStateException("player is not realized");
		}
	}
}
