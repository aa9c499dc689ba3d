/*
 * Minimal CacheTask: cancel sets a volatile flag, so a worker polling isCancelled sees it without
 * locking.
 */
package unnamed;

/** A CacheTask whose cancel flag is set on one thread and read on the worker thread. */
public class CacheCallbackTask implements CacheTask {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
