/*
 * Stores cluster info keyed by cluster UUID in the Ignite cache ClusterInfoCache of the
 * USERS_IGNITE instance, adding a lookup that fails instead of returning empty.
 */
package org.renvano.gmc.repositories;

import java.util.UUID;

import org.apache.ignite.springdata22.repository.config.RepositoryConfig;
import org.renvano.gmc.db.EntityNotFoundException;
import org.renvano.gmc.dto.cluster.ClusterInfo;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.springdata.GccRepository;

/**
 * Cluster info repository.
 */
@RepositoryConfig(cacheName = "ClusterInfoCache", igniteInstance = "USERS_IGNITE")
public interface ClusterRepository extends GccRepository<ClusterInfo, UUID> {
    /**
     * Find cluster info by id.
     *
     * @param clusterId Cluster ID.
     * @return Cluster info.
     */
    default ClusterInfo findByClusterId(UUID clusterId) {
        // An absent id throws EntityNotFoundException carrying the localized
        // "err.cluster-not-found-by-id" message with the id, so callers never receive null.
        return findById(clusterId)
            .orElseThrow(() -> new EntityNotFoundException(GmcMessageSource.message("err.cluster-not-found-by-id", clusterId)));
    }
}
