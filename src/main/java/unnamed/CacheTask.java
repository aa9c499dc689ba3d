/*
 * Cancel-flag contract; work stops only where it polls isCancelled.
 */
package unnamed;

/** A piece of cache work that another thread may cancel while it runs. */
public interface CacheTask {
    void cancel();

    boolean isCancelled();
}
