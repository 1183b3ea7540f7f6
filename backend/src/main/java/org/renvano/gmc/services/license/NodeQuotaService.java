package org.renvano.gmc.services.license;

import java.util.UUID;

/**
 * Node quota service.
 */
public interface NodeQuotaService {
    /**
     * Does account license violated.
     *
     * @param accId Account ID.
     * @return {@code True} if account license violated.
     */
    boolean violated(UUID accId);

    /**
     * Does cluster license violated.
     *
     * @param accId Account ID.
     * @param clusterId Cluster ID.
     * @return {@code True} if cluster license violated.
     */
    boolean violated(UUID accId, UUID clusterId);
}
