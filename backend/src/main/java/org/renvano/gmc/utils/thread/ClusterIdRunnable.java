/*
 * Wraps a task tagged with a cluster id so callers can wait on fut until it finishes. run executes
 * the task, logs any exception, records it in fut, then rethrows it.
 */
package org.renvano.gmc.utils.thread;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
@EqualsAndHashCode
@ToString
public class ClusterIdRunnable implements Runnable {
    private final UUID clusterId;
    private final Runnable runnable;
    private final CompletableFuture<?> fut = new CompletableFuture<>();

    public ClusterIdRunnable(UUID clusterId, Runnable runnable) {
        this.clusterId = clusterId;
        this.runnable = runnable;
    }
    @Override
    public void run() {
        try {
            runnable.run();
        }
        catch (Exception e) {
            log.warn("Failed to execute runnable by clusterId: " + clusterId, e);
            fut.completeExceptionally(e);
            throw e;
        }
        finally {
            // complete(null) has no effect once the catch has completed the future exceptionally,
            // so waiters see the failure instead of a null result.
            fut.complete(null);
        }
    }
}
