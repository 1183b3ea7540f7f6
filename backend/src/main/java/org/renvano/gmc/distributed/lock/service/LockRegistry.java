package org.renvano.gmc.distributed.lock.service;

import java.util.concurrent.locks.Lock;

/**
 * Registry of named distributed locks.
 */
public interface LockRegistry {
    /**
     * @param key Lock key.
     * @return Lock for the given key.
     */
    Lock obtain(String key);
}
