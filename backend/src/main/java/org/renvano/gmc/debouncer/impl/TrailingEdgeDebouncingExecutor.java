package org.renvano.gmc.debouncer.impl;

import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.debouncer.DebouncingExecutor;

/**
 * Debouncing executor that executes only the latest task submitted for a key
 * within a given delay window. If multiple tasks are submitted for the same key
 * within the delay period, only the most recent task will be executed.
 *
 * @param <K> The type of key used to identify debouncing contexts
 */
@Slf4j
public class TrailingEdgeDebouncingExecutor<K> implements DebouncingExecutor<K> {
    private final ConcurrentHashMap<K, Lock> keyLocks = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<K, Runnable> latestRunnables = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<K, ScheduledFuture<?>> pendingTasks = new ConcurrentHashMap<>();
    private final ScheduledExecutorService scheduler;
    private final Duration debounceDelay;

    /**
     * Creates a new TrailingEdgeDebouncingExecutor.
     *
     * @param debounceDelay The delay to wait before executing the latest task
     * @param scheduler The scheduled executor service to use
     */
    public TrailingEdgeDebouncingExecutor(Duration debounceDelay, ScheduledExecutorService scheduler) {
        this.debounceDelay = debounceDelay;
        this.scheduler = scheduler;
    }

    /**
     * Submits a task to be executed after the debounce delay.
     * If a task is already pending for this key, it will be replaced.
     *
     * @param key The key identifying the debouncing context
     * @param runnable The task to execute
     * @throws NullPointerException if key or runnable is null
     */
    @Override
    public void submit(K key, Runnable runnable) {
        if (key == null) {
            throw new NullPointerException("Key cannot be null");
        }

        if (runnable == null) {
            throw new NullPointerException("Runnable cannot be null");
        }

        Lock lock = getLockForKey(key);
        lock.lock();
        try {
            latestRunnables.put(key, runnable);

            pendingTasks.computeIfAbsent(key,
                k -> scheduler.schedule(
                    () -> {
                        try {
                            executeRunnable(key);
                        } catch (Exception e) {
                            log.error("Failed during executing debounced task[key={}]", key, e);
                        }
                    },
                    debounceDelay.toMillis(),
                    TimeUnit.MILLISECONDS
                ));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Cancels the pending tasks for all keys.
     */
    public void cancelAll() {
        pendingTasks.keySet().forEach(this::cancel);
    }

    /**
     * Cancels the pending task for the given key.
     *
     * @param key The key identifying the debouncing context
     * @throws NullPointerException if key is null
     */
    public void cancel(K key) {
        if (key == null) {
            throw new NullPointerException("Key cannot be null");
        }

        Lock lock = getLockForKey(key);
        lock.lock();
        try {
            ScheduledFuture<?> task = pendingTasks.remove(key);
            if (task != null && !task.isDone()) {
                task.cancel(false);

                // Remove the pending runnable
                latestRunnables.remove(key);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Executes the latest runnable for the given key.
     * Removes the task from pending tasks and executes the runnable if present.
     *
     * @param key The key identifying the debouncing context
     */
    private void executeRunnable(K key) {
        Lock lock = getLockForKey(key);
        lock.lock();
        Runnable runnableToExecute;
        try {
            runnableToExecute = latestRunnables.remove(key);
            pendingTasks.remove(key);
        } finally {
            lock.unlock();
        }

        if (runnableToExecute != null) {
            try {
                runnableToExecute.run();
            } catch (Exception e) {
                log.error("Failed during executing debounced task [key={}]", key, e);
            }
        }
    }

    /**
     * Gets or creates a lock for the specified key.
     *
     * @param key The key to get a lock for
     * @return The lock for the specified key
     */
    private Lock getLockForKey(K key) {
        return keyLocks.computeIfAbsent(key, k -> new ReentrantLock());
    }
}
