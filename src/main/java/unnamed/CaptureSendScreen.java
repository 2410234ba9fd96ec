/*
 * Preview screen for a captured snapshot, sharing image state with a CaptureForm through its
 * static accessors. captureAndSend decodes the snapshot bytes, shrinks the result when it is
 * larger than the bounds, and stores it back on the form. Until that image exists, paint shows a
 * wait message; after that it draws the image centred. The commands and the listener come from the
 * form.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class CaptureSendScreen extends BackgroundScreen {
	private CaptureForm owner;

	public CaptureSendScreen(CaptureForm captureForm) {
		this.owner = captureForm;
		this.title = "Capture & send";
		addCommand(CaptureForm.getBackCommand(captureForm));
		setDefaultCommand(CaptureForm.getAcceptCommand(captureForm));
		this.listener = captureForm;
	}

	public final void captureAndSend() {
		// Without a snapshot (none offered, or taking it failed) the preview stays.
		if (CaptureForm.getImageBytes(this.owner) == null) {
			return;
		}

		// Clearing the image first makes paint show the wait message while decoding and scaling
		// run.
		CaptureForm.setImage(this.owner, null);
		display.setActiveScreen(this);

		Image origImage = Image.createImage(
				CaptureForm.getImageBytes(this.owner), 0,
				CaptureForm.getImageBytes(this.owner).length);
		if ((origImage.getWidth() > this.width)
				|| (origImage.getHeight() > this.height)) {
			// The target is the full screen area, so the aspect ratio is not kept. A height of -1
			// derives it from the width instead: width 160 with a 320x240 source gives 160*240/320
			// = 120.
			int targetWidth = this.width;
			int targetHeight = this.height;
			int sourceWidth = origImage.getWidth();
			int sourceHeight = origImage.getHeight();
			if (targetHeight == -1) {
				targetHeight = targetWidth * sourceHeight / sourceWidth;
			}
			// nearest-neighbour downscale: copy one source pixel per target pixel
			Image scaledImage = Image.createImage(targetWidth, targetHeight);
			Graphics scaledGraphics = scaledImage.getGraphics();
			for (int y = 0; y < targetHeight; y++) {
				for (int x = 0; x < targetWidth; x++) {
					scaledGraphics.setClip(x, y, 1, 1);
					// Drawing at offset x - x*sourceWidth/targetWidth puts source column
					// x*sourceWidth/targetWidth under the one-pixel clip at x. Going from 320 to
					// 160, x=10 draws the image at -10, so source pixel 20 shows.
					scaledGraphics.drawImage(origImage, x - x * sourceWidth
							/ targetWidth, y - y * sourceHeight / targetHeight,
							Graphics.TOP | Graphics.LEFT);
				}
			}
			// Copying into an immutable image leaves the mutable buffer and the original
			// unreferenced; gc then asks for them to be reclaimed.
			CaptureForm.setImage(this.owner, Image.createImage(scaledImage));
			System.gc();
		} else {
			CaptureForm.setImage(this.owner, origImage);
		}

		requestRepaint();
	}

	public final void paint(Graphics graphics) {
		graphics.setColor(1052688);
		graphics.fillRect(this.posX, this.posY, this.width, this.height);
		if (CaptureForm.getImage(this.owner) == null) {
			graphics.setColor(16711680);
			graphics.drawString("Please wait...", this.posX + this.width
					/ 2, this.posY + this.height / 2, 17);

			return;
		}
		// Anchor 3 is HCENTER|VCENTER, so the image is centred in the bounds; anchor 17 above
		// centres the text horizontally, hanging from its top.
		graphics.drawImage(CaptureForm.getImage(this.owner), this.posX
				+ this.width / 2, this.posY + this.height / 2, 3);
	}

	public final boolean layout() {
		return false;
	}
}
