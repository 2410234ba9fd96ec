/*
 * Repeats one key by calling screen.handleKey(code) while pending is set. schedule starts it and
 * wakes the thread. The interval starts at 100 ms and shrinks by 2 ms per repeat, to 70 ms.
 * Repeats stop only when the package-visible pending field is cleared.
 */
package unnamed;

final class DelayedRepaint extends Thread {

    boolean pending;
    private int delay;
    private int code;
    private MainScreen screen;

    DelayedRepaint(MainScreen screen) {
        this.screen = screen;
    }

    /**
     * Starts repeating the given key code.
     */
    public final void schedule(int key) {
        // A new key is ignored while a repeat is already running.
        if (!pending) {
            pending = true;
            code = key;
            delay = 100;
            synchronized (this) {
                notify();
            }
        }
    }

    public final void run() {
        try {
            while (true) {
                // Idle with no repeat: blocks until schedule sets pending and notifies.
                if (!pending) {
                    synchronized (this) {
                        while (!pending) {
                            wait();
                        }
                    }
                } else {
                    synchronized (this) {
                        wait(delay);
                    }
                }

                if (pending) {
                    screen.handleKey(code);
                }
                // Example: the delays run 100, 98, and so on down to 70, which is reached after 15
                // repeats.
                if (delay > 70) {
                    delay -= 2;
                }
            }
        } catch (Exception e) {
        }
    }
}
