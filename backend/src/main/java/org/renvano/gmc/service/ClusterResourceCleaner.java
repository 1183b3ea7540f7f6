package org.renvano.gmc.service;

import java.util.UUID;

/** Cluster resource cleaning on remove cluster. */
public interface ClusterResourceCleaner {
    /**
     * @param clusterId Cluster ID.
     */
    void onClusterRevoked(UUID clusterId);
}
