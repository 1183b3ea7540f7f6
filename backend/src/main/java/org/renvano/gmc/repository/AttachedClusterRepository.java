/*
 * Apache Ignite Spring Data repository over the AttachedClusterCache of the USERS_IGNITE instance,
 * linking clusters to teams. It has derived finders and deletes by team or cluster id, plus SQL
 * queries that run from a cluster to its teams and, through team members, to accounts.
 */
package org.renvano.gmc.repository;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.Query;
import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.AttachedCluster;
import org.renvano.gmc.dto.AttachedClusterId;
import org.renvano.gmc.springdata.GccRepository;

/**
 * Repository of clusters attached to teams.
 */
@RepositoryConfig(
    cacheName = "AttachedClusterCache",
    igniteInstance = "USERS_IGNITE"
)
public interface AttachedClusterRepository extends GccRepository<AttachedCluster, AttachedClusterId> {
    List<AttachedCluster> findByTeamId(UUID teamId);

    @Query("SELECT teamId FROM AttachedCluster WHERE clusterId = $1")
    List<UUID> findClusterTeams(UUID clusterId);

    /**
     * Joins attachments to team members on team id. Returns every account in any team attached to
     * the cluster, with accounts in several teams appearing once in the Set.
     */
    @Query("SELECT t.accountId " +
        "FROM AttachedCluster m " +
        "INNER JOIN TeamMember t " +
        " ON m.teamId = t.teamId " +
        "WHERE m.clusterId = $1")
    Set<UUID> findClusterAccounts(UUID clusterId);

    void deleteByTeamId(UUID teamId);

    void deleteByClusterId(UUID clusterId);
}
