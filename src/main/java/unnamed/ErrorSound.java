package unnamed;

/**
 * Info dialog preset with the divider image and the error sound resource.
 */
public final class ErrorSound extends InfoDialog {
    public ErrorSound() {
        super.infoIcon = Theme.dividerImage;
        super.soundPath = "/shm/mobile/shGUI/res/snd/sndError.wav";
    }
}
