/*
 * Hands out 1, 2, 3 and so on from one process-wide counter; concurrent callers get distinct
 * values until the int wraps.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that differ on each call, so PendingIntents for equal intents are kept apart. */
public final class IdGenerator {
    private static final AtomicInteger LAST = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return LAST.incrementAndGet();
    }
}
