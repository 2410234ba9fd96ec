package unnamed;

// Periodic image refresher thread.
final class ImageRefresher extends Thread
{
	// reference back to the camera capture.
	private CameraCapture source;

	// constructor ----------------------------------------------------------------------

	ImageRefresher(CameraCapture capture)
	{
		source = capture;
	}

	// threading --------------------------------------------------------------------------

	public final void run()
	{
		try {
			// refresh image every 1.5 seconds.
			while (CameraCapture.playing) {
				// Sleeps before each capture. playing is checked again after the snapshot so no
				// frame is delivered once stopped. Any exception ends the thread silently.
				Thread.sleep(1500);
				MainScreen.backBuffer = CameraCapture.snapshotOf(source);	
				if (!CameraCapture.playing)
					break;
				CameraCapture.listenerOf(source).onData(MainScreen.backBuffer);
			}
		} catch (Exception e) {
		}
	}
}
