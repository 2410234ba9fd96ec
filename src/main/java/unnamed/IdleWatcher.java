/*
 * Every 5 s, checks whether more than 60 s have passed since the last resetIdle. If so, it marks
 * itself idle, tells Main to apply the default delay, and waits. resetIdle clears the idle state,
 * applies the HTTP delay and notifies the thread, so checking resumes.
 */
package unnamed;

/**
 * Idle timeout watchdog.
 */
final class IdleWatcher extends Thread {

    private long lastActivity;
    private boolean idle;
    /** Parent main screen. */
    private MainScreen screen;

    IdleWatcher(MainScreen parent) {
        screen = parent;
        lastActivity = System.currentTimeMillis();
    }

    /** Registers an user action. */
    public final void resetIdle() {
        lastActivity = System.currentTimeMillis();
        // Only a switch from idle changes delays and wakes the thread. Ordinary activity just
        // moves the timestamp.
        if (idle) {
            idle = false;
            if (MainScreen.getMain(screen) != null) {
                MainScreen.getMain(screen).applyHttpDelay();
            }
            synchronized (this) {
                try {
                    notify();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /** Main loop. */
    public final void run() {
        while (true) {
            try {
                Thread.sleep(5000);
            } catch (Exception e) {
            }

            // No idle switch happens while no Main instance is present.
            if (System.currentTimeMillis() - lastActivity > 60 * 1000 
                    && MainScreen.getMain(screen) != null) {
                idle = true;
                MainScreen.getMain(screen).applyDefaultDelay();
                synchronized (this) {
                    try {
                        while (idle) {
                            wait();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}
