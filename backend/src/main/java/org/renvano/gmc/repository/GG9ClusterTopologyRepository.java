/*
 * Apache Ignite Spring Data repository storing GG9 topology snapshots by UUID in
 * GG9ClusterTopologyCache.
 */
package org.renvano.gmc.repository;

import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.gg9.topology.GG9TopologySnapshot;
import org.renvano.gmc.springdata.GccRepository;

@RepositoryConfig(cacheName = "GG9ClusterTopologyCache", igniteInstance = "USERS_IGNITE")
public interface GG9ClusterTopologyRepository extends GccRepository<GG9TopologySnapshot, UUID> {
}
