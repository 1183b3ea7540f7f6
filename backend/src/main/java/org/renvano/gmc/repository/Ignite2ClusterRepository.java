/*
 * Apache Ignite Spring Data repository of Ignite2 cluster info by id, adding a lookup that fails
 * instead of returning an empty result.
 */
package org.renvano.gmc.repository;

import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.db.EntityNotFoundException;
import org.renvano.gmc.dto.cluster.v2.Ignite2ClusterInfo;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.springdata.GccRepository;

/**
 * Spring data repository for remote Ignite2 cluster
 */
@RepositoryConfig(
    cacheName = "Ignite2ClusterInfoCache",
    igniteInstance = "USERS_IGNITE"
)
public interface Ignite2ClusterRepository extends GccRepository<Ignite2ClusterInfo, UUID> {
    /**
     * Throws EntityNotFoundException with the localized cluster-not-found message when no record
     * has this id.
     */
    public default Ignite2ClusterInfo findByClusterId(UUID clusterId) {
        return findById(clusterId)
            .orElseThrow(() -> new EntityNotFoundException(
                GmcMessageSource.message("err.cluster-not-found-by-id", clusterId))
            );
    }
}
