package org.renvano.gmc.service;

import java.time.Clock;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;

import org.renvano.gmc.dto.ClusterSession;
import org.renvano.gmc.dto.ClusterSessionId;
import org.renvano.gmc.repository.ClusterSessionRepository;

/**
 * Service to manage sessions and get clusters status.
 */
@AllArgsConstructor
public class ClusterSessionService {
    /**
     * Allowed heartbeat delta to consider session dead. Equals  10 + 10.
     */
    public static final long HEARTBEAT_TIMEOUT = 20_000L;

    /** Mapping session id to the connected clusters. */
    private final SessionClusterMapping sesClusterMapping;

    /** Persistent repository. */
    private final ClusterSessionRepository repo;

    /** Clock. */
    private final Clock clock;

    /** Brokers local mode status. */
    private final boolean withBrokerRelay;

    /**
     * Mapping session id to last persisted session heartbeat.
     */
    private final Map<String, Long> persistedHeartbeats = new ConcurrentHashMap<>();

    /**
     * Get sessions.
     *
     * @param fromTs Time filter: only sessions started after this will be selected.
     * @param toTs Time filter: only sessions started before this will be selected.
     * @return List of sessions matching specified filer.
     */
    public Iterable<ClusterSession> getSessions(long fromTs, long toTs) {
        return repo.findByTimestamp(fromTs, toTs);
    }

    /**
     * Open new session for given cluster.
     *
     * @param sesId Session id to open.
     * @param clusterId Cluster id.
     */
    public void openSession(
        String sesId,
        UUID clusterId
    ) {
        long sesStartTimestamp = clock.millis();

        openSession0(sesId, clusterId, sesStartTimestamp);

        // Initialize last persisted heartbeat for session.
        persistedHeartbeats.put(
            sesId,
            sesStartTimestamp
        );
    }

    /**
     * Close existent session for given cluster.
     */
    public void closeSessionForCluster(
        String sesId,
        UUID clusterId,
        long lastHeartbeat
    ) {
        sesClusterMapping.computeIfPresent(sesId, (key, clusterIds) ->
            clusterIds.stream()
                .filter(Predicate.not(clusterId::equals))
                .collect(Collectors.toUnmodifiableSet())
        );

        repo.saveOrUpdate(
            new ClusterSessionId(sesId, clusterId),
            ses -> ses == null
                ? null
                : ses.toBuilder()
                .endTimestamp(lastHeartbeat)
                .build()
        );
    }

    /**
     * Closes session and all it's connected clusters.
     */
    public void closeSession(String sesId) {
        Long lastHeartbeat = persistedHeartbeats.remove(sesId);

        // Session may have no cluster mapping.
        for (UUID clusterId : Objects.requireNonNullElse(sesClusterMapping.remove(sesId), Collections.<UUID>emptySet()))
            repo.saveOrUpdate(
                new ClusterSessionId(sesId, clusterId),
                ses -> ses == null
                    ? null
                    : ses.toBuilder()
                        .lastHeartbeat(Objects.requireNonNullElse(lastHeartbeat, ses.getLastHeartbeat()))
                        .endTimestamp(clock.millis())
                        .build()
            );
    }

    /**
     * Prolong given session if it not updated less then 10 seconds.
     */
    public boolean tryProlongSession(String sesId) {
        long now = clock.millis();

        Long lastHeartbeat = persistedHeartbeats.get(sesId);

        if (lastHeartbeat == null || lastHeartbeat + 10_000L > now)
            return false;

        // Update persistent heartbeat only in that replicas that tries to do that first.
        if (!persistedHeartbeats.replace(sesId, lastHeartbeat, now))
            return false;

        for (UUID clusterId : sesClusterMapping.get(sesId)) {
            repo.saveOrUpdate(
                new ClusterSessionId(
                    sesId,
                    clusterId
                ),
                ses -> ses == null
                    ? null
                    : ses.toBuilder()
                    .lastHeartbeat(now)
                    .build()
            );
        }

        return true;
    }

    /**
     * Create or prolong session with given cluster.
     */
    public void createOrProlongSessionForCluster(
        String sesId,
        UUID clusterId,
        long lastHeartbeat
    ) {
        openSession0(
            sesId,
            clusterId,
            lastHeartbeat
        );
    }

    /** Links cluster to session and creates or reopens the persisted session record. */
    private void openSession0(
        String sesId,
        UUID clusterId,
        long lastHeartbeat
    ) {
        sesClusterMapping.compute(sesId, (key, clusterIds) ->
            clusterIds == null
                    ? Collections.singleton(clusterId)
                    : Stream.concat(clusterIds.stream(), Stream.of(clusterId)).collect(Collectors.toUnmodifiableSet())
        );

        repo.saveOrUpdate(
            new ClusterSessionId(
                 sesId,
                 clusterId
            ),
            ses -> ses == null
                ? ClusterSession.builder()
                .id(sesId)
                .clusterId(clusterId)
                .lastHeartbeat(lastHeartbeat)
                .startTimestamp(lastHeartbeat)
                .build()
                : ses.toBuilder()
                .endTimestamp(0L)
                .lastHeartbeat(lastHeartbeat)
                .build()
        );
    }

    /**
     * Provides cluster connection state.
     *
     * @return {@code true} When cluster have at least one living session.
     */
    public boolean isClusterOnline(UUID clusterId) {
        // Check locally connected sessions map.
        if (sesClusterMapping.values().stream().anyMatch(clusterIds -> clusterIds.contains(clusterId)))
            return true;

        if (isSessionLocalOnly())
            return false;

        long activeLastHeartbeat = clock.millis() - HEARTBEAT_TIMEOUT;

        return repo.findFirstByClusterIdAndLastHeartbeatGreaterThanAndEndTimestamp(
            clusterId,
            activeLastHeartbeat,
            0L
        ).isPresent();
    }

    /**
     * Return list of all active sessions.
     */
    public List<ClusterSession> getAllActiveSessions() {
        long activeLastHeartbeat = clock.millis() - HEARTBEAT_TIMEOUT;

        return repo.findAllByLastHeartbeatGreaterThanAndEndTimestamp(activeLastHeartbeat, 0L);
    }

    /**
     * Returns ids of all locally connected clusters.
     */
    public Set<UUID> getLocalConnectedClusters() {
        return sesClusterMapping.values().stream()
            .flatMap(Collection::stream)
            .collect(Collectors.toSet());
    }

    /**
     * Returns number of sessions for cluster in given time period.
     *
     * @param clusterId Cluster id to retrieve data.
     * @param period Time period duration in past for which data should be searched.
     * @return Number of sessions started in last period.
     */
    public long getSessionCount(UUID clusterId, Duration period) {
        long end = clock.millis();
        long start = end - period.toMillis();

        return repo.countByClusterIdAndStartTimestampBetween(
            clusterId,
            start,
            end
        );
    }

    /**
     * Returns whether active sessions are local only (no broker relay).
     */
    public boolean isSessionLocalOnly() {
        return !withBrokerRelay;
    }
}
