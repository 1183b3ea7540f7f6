package org.renvano.gmc.distributed.lock.service;

import java.time.Duration;

import net.javacrumbs.shedlock.core.LockProvider;

/**
 * Registry that maps any key onto a fixed pool of distributed locks by the key hash.
 */
public class HashLockRegistry extends IgniteLockRegistry {
    /** Common prefix of the lock names. */
    private final String lockName;

    /** Count of locks in the pool. */
    private final int dispersion;

    /**
     * @param lockProvider Lock provider.
     * @param lockAtMostFor How long a lock is held at most.
     * @param pollInterval Interval between attempts to take a busy lock.
     * @param lockName Common prefix of the lock names.
     * @param dispersion Count of locks in the pool.
     */
    public HashLockRegistry(LockProvider lockProvider, Duration lockAtMostFor, Duration pollInterval,
        String lockName, int dispersion) {
        super(lockProvider, lockAtMostFor, pollInterval);

        this.lockName = lockName;
        this.dispersion = dispersion;
    }

    /** {@inheritDoc} */
    @Override protected String lockName(String key) {
        return lockName + '-' + Math.floorMod(key.hashCode(), dispersion);
    }
}
