package org.renvano.gmc.service;

import java.util.UUID;

/**
 * Service to control maximum number of allowed server nodes (quota).
 */
public interface NodeQuotaService {
    /**
     * @param clusterId Cluster id.
     * @return {@code true} If account, cluster belongs to, violates nodes quota.
     */
    boolean violated(UUID clusterId);
}
