package org.renvano.gmc.repositories;

import java.util.List;
import java.util.UUID;

import org.apache.ignite.springdata22.repository.config.Query;
import org.apache.ignite.springdata22.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.AttachedCluster;
import org.renvano.gmc.dto.AttachedClusterId;
import org.renvano.gmc.springdata.GccRepository;

/**
 * Attached cluster repository.
 */
@RepositoryConfig(cacheName = "AttachedClusterCache", igniteInstance = "USERS_IGNITE")
public interface AttachedClusterRepository extends GccRepository<AttachedCluster, AttachedClusterId> {
    /**
     * Find all clusters attached to team.
     *
     * @param teamId Team ID
     * @return Attached clusters.
     */
    List<AttachedCluster> findByTeamId(UUID teamId);

    /**
     * Find teams that have attached cluster.
     *
     * @param clusterId Cluster ID
     * @return Team IDs.
     */
    @Query("SELECT teamId FROM AttachedCluster WHERE clusterId = $1")
    List<UUID> findClusterTeams(UUID clusterId);

    /**
     * Remove all clusters attached to team.
     *
     * @param teamId Team ID
     */
    void deleteByTeamId(UUID teamId);

    /**
     * Remove all teams that have attached cluster.
     *
     * @param clusterId Cluster ID
     */
    void deleteByClusterId(UUID clusterId);
}
