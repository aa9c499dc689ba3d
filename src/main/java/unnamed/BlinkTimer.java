/*
 * Repeats a task every 500 ms on the main looper. The wrapped tick runs the task and then reposts
 * itself; start posts the first tick and stop removes any pending one.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second between start() and stop(), for blinking views. */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Keeps start from queueing a second, parallel tick chain.
     */
    private boolean running;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /** The first tick comes one interval after the call. A second start while running does nothing. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        // Removing the pending tick ends the chain, since a tick reposts only when it runs.
        handler.removeCallbacks(tick);
    }
}
