package org.renvano.gmc.distributed.lock.service;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.LockSupport;

import lombok.RequiredArgsConstructor;

import net.javacrumbs.shedlock.core.LockConfiguration;
import net.javacrumbs.shedlock.core.LockProvider;
import net.javacrumbs.shedlock.core.SimpleLock;

/**
 * Registry of distributed locks kept by a ShedLock {@link LockProvider} (the Ignite one).
 */
@RequiredArgsConstructor
public class IgniteLockRegistry implements LockRegistry {
    /** Lock provider. */
    private final LockProvider lockProvider;

    /** How long a lock is held at most (if its holder dies). */
    private final Duration lockAtMostFor;

    /** Interval between attempts to take a busy lock. */
    private final Duration pollInterval;

    /** {@inheritDoc} */
    @Override public Lock obtain(String key) {
        return new DistributedLock(lockName(key));
    }

    /**
     * @param key Lock key.
     * @return Name of the lock in the storage.
     */
    protected String lockName(String key) {
        return key;
    }

    /**
     * Lock backed by the lock provider. Not reentrant.
     */
    @RequiredArgsConstructor
    private class DistributedLock implements Lock {
        /** Lock name. */
        private final String name;

        /** Held lock. */
        private volatile SimpleLock held;

        /** {@inheritDoc} */
        @Override public void lock() {
            while (!tryLock())
                LockSupport.parkNanos(pollInterval.toNanos());
        }

        /** {@inheritDoc} */
        @Override public void lockInterruptibly() throws InterruptedException {
            while (!tryLock())
                Thread.sleep(pollInterval.toMillis());
        }

        /** {@inheritDoc} */
        @Override public boolean tryLock() {
            Optional<SimpleLock> lock = lockProvider.lock(
                new LockConfiguration(Instant.now(), name, lockAtMostFor, Duration.ZERO));

            lock.ifPresent(l -> held = l);

            return lock.isPresent();
        }

        /** {@inheritDoc} */
        @Override public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
            long deadline = System.nanoTime() + unit.toNanos(time);

            while (!tryLock()) {
                long left = deadline - System.nanoTime();

                if (left <= 0)
                    return false;

                TimeUnit.NANOSECONDS.sleep(Math.min(left, pollInterval.toNanos()));
            }

            return true;
        }

        /** {@inheritDoc} */
        @Override public void unlock() {
            SimpleLock lock = held;

            if (lock == null)
                throw new IllegalMonitorStateException("The lock is not held: " + name);

            held = null;

            lock.unlock();
        }

        /** {@inheritDoc} */
        @Override public Condition newCondition() {
            throw new UnsupportedOperationException("Conditions are not supported by distributed locks.");
        }
    }
}
