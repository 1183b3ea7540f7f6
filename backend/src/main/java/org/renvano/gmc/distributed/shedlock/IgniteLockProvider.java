package org.renvano.gmc.distributed.shedlock;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;

import net.javacrumbs.shedlock.core.ClockProvider;
import net.javacrumbs.shedlock.core.LockConfiguration;
import net.javacrumbs.shedlock.core.LockProvider;
import net.javacrumbs.shedlock.core.SimpleLock;
import net.javacrumbs.shedlock.support.Utils;
import org.renvano.gmc.springdata.cache.GccCacheProxy;

/**
 * ShedLock {@link LockProvider} keeping the locks in an Ignite cache (lock name to {@link LockValue}).
 */
@RequiredArgsConstructor
public class IgniteLockProvider implements LockProvider {
    /** Cache with the locks. */
    private final GccCacheProxy<String, LockValue> cache;

    /** {@inheritDoc} */
    @Override public Optional<SimpleLock> lock(LockConfiguration cfg) {
        long now = ClockProvider.now().toEpochMilli();

        String name = cfg.getName();

        LockValue newVal = new LockValue(now, cfg.getLockAtMostUntil().toEpochMilli(), Utils.getHostname());

        LockValue oldVal = cache.getAndPutIfAbsent(name, newVal);

        if (oldVal == null || (oldVal.getLockUntil() <= now && cache.replace(name, oldVal, newVal)))
            return Optional.of(new IgniteLock(cfg, newVal));

        return Optional.empty();
    }

    /**
     * Stored state of a lock.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class LockValue {
        /** Time the lock was taken, epoch millis. */
        private long lockedAt;

        /** Time the lock expires, epoch millis. */
        private long lockUntil;

        /** Host holding the lock. */
        private String lockedBy;
    }

    /**
     * Held lock.
     */
    @RequiredArgsConstructor
    private class IgniteLock implements SimpleLock {
        /** Lock configuration. */
        private final LockConfiguration cfg;

        /** Stored value of the held lock. */
        private final LockValue val;

        /** {@inheritDoc} */
        @Override public void unlock() {
            long unlockTime = Math.max(ClockProvider.now().toEpochMilli(), cfg.getLockAtLeastUntil().toEpochMilli());

            // Only our own lock is released: it may have expired and been taken by another holder.
            cache.replace(cfg.getName(), val, new LockValue(val.getLockedAt(), unlockTime, val.getLockedBy()));
        }
    }
}
