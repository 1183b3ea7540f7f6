package org.renvano.gmc.debouncer;

/**
 * Debouncing executor interface.
 */
public interface DebouncingExecutor<K> {

    /**
     * Submit request to execute.
     *
     * @param timeoutId Timeout id, used for request identifying.
     * @param task Runnable task.
     */
    public void submit(K timeoutId, Runnable task);
}
