/*
 * Apache Ignite Spring Data repository over the ClusterSessionCache, where an endTimestamp of 0
 * marks an open session. The timestamp query returns sessions that overlap the range: started by
 * its end and either still open or ended no earlier than its start. Further methods count sessions
 * or filter them by heartbeat and end time.
 */
package org.renvano.gmc.repository;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.Query;
import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.ClusterSession;
import org.renvano.gmc.dto.ClusterSessionId;
import org.renvano.gmc.springdata.GccRepository;

/**
 * Cluster session information repository.
 */
@RepositoryConfig(cacheName = "ClusterSessionCache", igniteInstance = "USERS_IGNITE")
public interface ClusterSessionRepository extends GccRepository<ClusterSession, ClusterSessionId> {
    /**
     * Counts the cluster's sessions whose start falls between from and to.
     */
    long countByClusterIdAndStartTimestampBetween(UUID clusterId, long from, long to);

    /**
     * @param from Oldest timestamp.
     * @param to Latest timestamp.
     *
     * @return Iterable of sessions.
     */
    @Query("SELECT * FROM ClusterSession " +
        "WHERE " +
        " startTimestamp <= $2 AND " +
        " (endTimestamp >= $1 OR endTimestamp = 0) " +
        "ORDER BY startTimestamp, endTimestamp"
    )
    Iterable<ClusterSession> findByTimestamp(long from, long to);

    /**
     * @param clusterId Cluster ID.
     *
     * @return List of active sessions.
     */
    @Query("SELECT * FROM ClusterSession\n" +
        " WHERE\n" +
        "  clusterId = $1\n" +
        " AND\n" +
        "  endTimestamp = 0\n" +
        " ORDER BY startTimestamp DESC")
    List<ClusterSession> findActiveByClusterId(UUID clusterId);

    /**
     * @param clusterId Cluster ID.
     * @return Found session.
     */
    Optional<ClusterSession> findFirstByClusterIdAndLastHeartbeatGreaterThanAndEndTimestamp(
        UUID clusterId,
        long lastHeartbeat,
        long endTimestamp
    );

    /**
     * Callers pass a heartbeat cutoff and 0 as endTimestamp to get every open session that sent a
     * heartbeat after the cutoff.
     */
    List<ClusterSession> findAllByLastHeartbeatGreaterThanAndEndTimestamp(long lastHeartbeat, long endTimestamp);
}
