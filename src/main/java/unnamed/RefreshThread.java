package unnamed;

final class RefreshThread extends Thread {
    private CaptureForm owner;

    RefreshThread(CaptureForm captureForm) {
        this.owner = captureForm;
    }

    /**
     * Takes the snapshot on this thread, then shows it on the result screen.
     */
    public final void run() {
        CaptureForm.setImageBytes(this.owner, CaptureForm.snapshotOf(this.owner));
        CaptureForm.getResultHolder(this.owner).captureAndSend();
    }
}
