package org.renvano.gmc.repositories;

import java.util.List;
import java.util.UUID;

import org.apache.ignite.lang.IgniteUuid;
import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.event.GridEvent;
import org.renvano.gmc.springdata.GccRepository;
import org.springframework.data.domain.Pageable;

/**
 * Repository of grid events.
 */
@RepositoryConfig(cacheName = "GridEventCache", igniteInstance = "USERS_IGNITE")
public interface GridEventRepository extends GccRepository<GridEvent, IgniteUuid> {
    /**
     * Find events of the specified cluster.
     *
     * @param clusterId Cluster id.
     * @param pageable {@link Pageable} - page request definition.
     * @return List of events.
     */
    List<GridEvent> findByClusterId(UUID clusterId, Pageable pageable);
}
