/*
 * Wraps a Runnable together with a cluster UUID. run only delegates to the wrapped task, and
 * clusterId returns the stored UUID unchanged.
 */
package org.renvano.gmc.utils.thread;

import java.util.UUID;

public class ClusterIdRunnable implements Runnable{

    private final UUID clusterId;

    private final Runnable runnable;

    public ClusterIdRunnable(UUID clusterId, Runnable runnable) {
        this.clusterId = clusterId;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.run();
    }

    public UUID clusterId() {
        return clusterId;
    }
}
