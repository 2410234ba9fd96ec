/*
 * Endless thread that writes the local time as HH:MM into the MainScreen title, waking every 2
 * seconds. The zone's raw offset is read once before the loop and added to the system clock.
 */
package unnamed;

import java.util.TimeZone;

final class ClockThread extends Thread {
    private long lastUpdate;
    private MainScreen screen;

    ClockThread(MainScreen mainScreen) {
        this.screen = mainScreen;
    }

    public final void run() {
        int timezoneOffset = TimeZone.getDefault().getRawOffset();
        while (true) {
            long time = System.currentTimeMillis() + timezoneOffset;
            // The title is rewritten when the minute changes, checked every 2 s.
            if (this.lastUpdate / 60000 < time / 60000) {
                // lastUpdate starts at 0, so the first pass always sets the title.
                this.lastUpdate = time;
                // E.g. a time of day of 49,500,000 ms gives hours 13 and minutes 2,700,000 /
                // 60,000 = 45, shown as 13:45; values under 10 get a leading 0.
                long timeOfDay = time % 86400000;
                long minutes = (timeOfDay % 3600000) / 60000;
                long hours = timeOfDay / 3600000;
                MainScreen.setTitleText(this.screen, (hours < 10 ? "0" : "") + hours + ":" + (minutes < 10 ? "0" : "") + minutes);
                this.screen.requestRepaint();
            }
            try {
                Thread.sleep(2000);
            } catch (Exception e) {
            }
        }
    }
}
