package unnamed;

final class RefreshThread extends Thread {
    private CaptureForm owner;

    RefreshThread(CaptureForm captureForm) {
        this.owner = captureForm;
    }

    /**
     * Rebuilds the video control on this thread, then refreshes the player.
     */
    public final void run() {
        CaptureForm.setVideoControl(this.owner, CaptureForm.createVideoControl(this.owner));
        CaptureForm.getPlayer(this.owner).refresh();
    }
}
