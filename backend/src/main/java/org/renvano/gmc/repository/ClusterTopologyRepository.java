/*
 * Apache Ignite Spring Data repository storing topology snapshots by UUID in the
 * ClusterTopologyCache.
 */
package org.renvano.gmc.repository;

import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.topology.TopologySnapshot;
import org.renvano.gmc.springdata.GccRepository;

@RepositoryConfig(cacheName = "ClusterTopologyCache", igniteInstance = "USERS_IGNITE")
public interface ClusterTopologyRepository extends GccRepository<TopologySnapshot, UUID> {
}
