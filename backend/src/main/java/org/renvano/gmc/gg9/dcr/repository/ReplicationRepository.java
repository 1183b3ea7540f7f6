/*
 * Spring Data repository storing Replication entities under ReplicationKey in the Ignite cache
 * ReplicationCache of the instance named USERS_IGNITE.
 */
package org.renvano.gmc.gg9.dcr.repository;

import java.util.List;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.gg9.dcr.dto.Replication;
import org.renvano.gmc.gg9.dcr.dto.ReplicationKey;
import org.renvano.gmc.springdata.GccRepository;

/**
 * Repository to hold GG9 DCR entities.
 */
@RepositoryConfig(cacheName = "ReplicationCache", igniteInstance = "USERS_IGNITE")
public interface ReplicationRepository extends GccRepository<Replication, ReplicationKey> {
    /**
     * Derived query returning every stored replication that targets the given cluster.
     */
    List<Replication> findAllByTargetClusterId(UUID targetClusterId);

}
