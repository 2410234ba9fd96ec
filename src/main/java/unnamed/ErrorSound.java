package unnamed;

/**
 * Info dialog preset with the error image and the error sound resource.
 */
public final class ErrorSound extends InfoDialog {
    public ErrorSound() {
        super.infoIcon = Theme.errorImage;
        super.soundPath = "/shm/mobile/shGUI/res/snd/sndError.wav";
    }
}
