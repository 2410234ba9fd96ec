/*
 * Stand-in for MicroEmulator 2.0.4's javax.microedition.media.Manager (JSR-135), which answers
 * null for every locator. This one answers "capture://..." with the camera stand-in
 * (CapturePlayer) and otherwise does what MicroEmulator's Manager does: wav/basic/mpeg streams go
 * to its SampledAudioPlayer, midi to its MidiAudioPlayer, tones to its PCTone.
 * It is packed in the separate "camera" jar, put before microemu-midp on the emulator's classpath.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager
{
	public static final String TONE_DEVICE_LOCATOR = "device://tone";

	private static final PCTone pcTone = new PCTone();

	public static String[] getSupportedContentTypes(String protocol)
	{
		return new String[0];
	}

	public static String[] getSupportedProtocols(String contentType)
	{
		return new String[0];
	}

	public static Player createPlayer(String locator) throws IOException, MediaException
	{
		if (locator != null && locator.startsWith("capture://")) {
			Player player = new CapturePlayer(locator);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		return null;
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
	{
		if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
			SampledAudioPlayer player = new SampledAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		if (type.equals("audio/midi")) {
			MidiAudioPlayer player = new MidiAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		return null;
	}

	public static synchronized void playTone(int note, int duration, int volume) throws MediaException
	{
		pcTone.play(note, duration, volume);
	}
}
