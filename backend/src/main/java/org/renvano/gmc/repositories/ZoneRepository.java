/*
 * Ignite-backed repository for zones in ZoneCache, keyed by ZoneKey, with derived queries that
 * list or delete every zone of one cluster.
 */
package org.renvano.gmc.repositories;

import java.util.List;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.gg9.table.Zone;
import org.renvano.gmc.dto.gg9.table.ZoneKey;
import org.renvano.gmc.springdata.GccRepository;

@RepositoryConfig(cacheName = "ZoneCache", igniteInstance = "USERS_IGNITE")
public interface ZoneRepository extends GccRepository<Zone, ZoneKey> {
    List<Zone> findAllByClusterId(UUID clusterId);

    void deleteAllByClusterId(UUID clusterId);
}
