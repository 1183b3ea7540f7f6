package org.renvano.gmc.utils;

/**
 * Throw-able runnable.
 */
public interface ThrowUp<E extends Throwable> {
    /**
     * Runs with {@code E} exception throwing.
     *
     * @throws E Exception.
     */
    public void run() throws E;
}
