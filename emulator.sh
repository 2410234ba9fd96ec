#!/bin/bash
# Start the MIDlet in MicroEmulator 2.0.4.
#   emulator.sh window     windowed (Swing) emulator; under Xvfb when there is no $DISPLAY
#   emulator.sh headless   no window (org.microemu.app.Headless, in-memory RMS)
# Run from the repository root (or set REPO). Builds with `mvn package` first if needed.
set -e
MODE=${1:-window}
REPO=${REPO:-$(pwd)}
cd "$REPO"
NAME=shMessengerPlatinum-1.0.0
JAR=$REPO/target/$NAME.jar                  # the MIDlet JAR (no javax/**, no stand-ins)
CAMERA=$REPO/target/$NAME-camera.jar        # camera stand-in + file-system root extension
if [ ! -f "$JAR" ] || [ ! -f "$CAMERA" ] || [ ! -f target/emulator.classpath ]; then
	mvn -q -o package -DskipTests || mvn -q package -DskipTests
fi
# the camera jar goes BEFORE microemu-midp so its javax.microedition.media.Manager wins
CP="$CAMERA:$(cat target/emulator.classpath)"
mkdir -p stubs/fsroot/c
# no sound card: give Java Sound a null ALSA device so the wav sounds still play (silently)
[ -e /dev/snd ] || export ALSA_CONFIG_PATH=/usr/share/alsa/alsa.conf:$REPO/stubs/asound-null.conf
PROPS=(-Djdk.net.hosts.file="${HOSTS:-$REPO/stubs/hosts}"
       "-Dvideo.snapshot.encodings=encoding=jpeg encoding=png"
       -Dfsroot="$REPO/stubs/fsroot")
case "$MODE" in
window)
	if [ -z "$DISPLAY" ]; then
		command -v Xvfb >/dev/null || { apt-get update -qq && apt-get install -y -qq xvfb; }
		Xvfb :99 -screen 0 1024x768x24 >/dev/null 2>&1 &
		XVFB=$!; trap 'kill $XVFB' EXIT; sleep 2
		export DISPLAY=:99
	fi
	# the JAD is the JAR's manifest: gives getAppProperty("MIDlet-Version") etc.
	unzip -p "$JAR" META-INF/MANIFEST.MF > target/$NAME.jad
	java "${PROPS[@]}" -cp "$CP" org.microemu.app.Main \
		--impl standin.FileSystemRoot \
		--appclasspath "$JAR" --propertiesjad "$REPO/target/$NAME.jad" \
		shm.mobile.shMessengerPlatinum.Main
	;;
headless)
	java -Djava.awt.headless=true "${PROPS[@]}" -cp "$CP" org.microemu.app.Headless \
		--impl standin.FileSystemRoot "$JAR"
	;;
*) echo "usage: $0 [window|headless]" >&2; exit 2 ;;
esac
