/*
 * Periodically finds clusters still flagged as connected whose last heartbeat is older than a
 * configurable timeout, and marks them disconnected. Each scheduled pass computes a cutoff,
 * queries the repository, and handles every returned cluster separately. Handling flips the stored
 * flag first, and only then closes the sessions mapped to that cluster, updates topology and
 * publishes change events, so those side effects follow a successful state change.
 */
package org.renvano.gmc.service.gg9;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;

import org.renvano.gmc.dto.cluster.v2.Ignite3ClusterInfo;
import org.renvano.gmc.repository.Ignite3ClusterRepository;
import org.renvano.gmc.service.ClusterService;
import org.renvano.gmc.service.ClusterSessionService;
import org.renvano.gmc.service.ClusterTopologyService;
import org.renvano.gmc.service.SessionClusterMapping;
import org.renvano.gmc.utils.EachCallLogging;
import org.renvano.gmc.utils.ExceptionUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Monitors connected GG9 clusters that haven't sent a heartbeat message.
 */
@Slf4j
@Service
public class ClusterConnectionStatusService {
    private final Ignite3ClusterRepository i3ClusterRepo;

    /**
     * Spring parses the property into a Duration, for example "30s"; the value used is the one
     * passed through the constructor.
     */
    @Value("${cluster.gg9.connection.timeout:30s}")
    private final Duration connectionTimeout;

    private final ClusterService clusterSrvc;

    private final ClusterTopologyService clusterTopSrvc;

    private final ClusterSessionService clusterSesSrvc;

    private final SessionClusterMapping sesClusterMapping;

    public ClusterConnectionStatusService(Ignite3ClusterRepository i3ClusterRepo,
        @Value("${cluster.gg9.connection.timeout:30s}") Duration connectionTimeout,
        ClusterService clusterSrvc, ClusterTopologyService clusterTopSrvc,
        ClusterSessionService clusterSesSrvc, SessionClusterMapping sesClusterMapping) {
        this.i3ClusterRepo = i3ClusterRepo;
        this.connectionTimeout = connectionTimeout;
        this.clusterSrvc = clusterSrvc;
        this.clusterTopSrvc = clusterTopSrvc;
        this.clusterSesSrvc = clusterSesSrvc;
        this.sesClusterMapping = sesClusterMapping;
    }

    /**
     * Check the connection status of all connected GG9 clusters.
     * If no heartbeat message was received from the cluster within connection timeout, then the state of the cluster
     * will be switched to 'disconnected'.
     */
    @SchedulerLock(name = "removeDestroyedClusters", lockAtMostFor = "${cluster.gg9.connection-check.lock-at-most-for:1m}")
    @Scheduled(fixedDelayString = "${cluster.gg9.connection-check.interval-millis:10000}")
    @EachCallLogging
    public void checkConnectionStatus() {
        long curTime = System.currentTimeMillis();
        // Cutoff for stale heartbeats: with curTime 100000 and a 30s timeout, clusters last seen
        // before 70000 are selected.
        long lastSeenTimeout = curTime - connectionTimeout.toMillis();

        List<Ignite3ClusterInfo> connectedClusters = i3ClusterRepo.findAllByLastSeenLessThanAndConnectedIsTrue(lastSeenTimeout);

        // Each cluster is handled in its own doSafe call, whose second lambda logs a warning with
        // the cluster id when handling fails.
        for (Ignite3ClusterInfo clusterInfo : connectedClusters)
            ExceptionUtils.doSafe(() -> handleHeartbeatTimeout(clusterInfo, curTime),
                e -> log.warn("Failed to handle heartbeat timeout for cluster [id={}]", clusterInfo.getId()));
    }

    /**
     * Close all open sessions for the specified cluster. Disconnect cluster and publish cluster changed events.
     *
     * @param clusterInfo Cluster info.
     * @param timeMillis Disconnect time.
     */
    private void handleHeartbeatTimeout(Ignite3ClusterInfo clusterInfo, long timeMillis) {
        UUID id = clusterInfo.getId();

        // The flag is changed from the snapshot read in this pass, and saveOrReplace reports
        // whether the store was updated.
        boolean updated = i3ClusterRepo.saveOrReplace(id, clusterInfo, clusterInfo.toBuilder().connected(false).build());
        // When nothing was updated, sessions, topology and events are left untouched.
        if (!updated)
            return;

        log.info("Cluster [id={}] has been disconnected due to connection timeout.", id);

        // Session ids are collected into a list first, so the loop below does not iterate the
        // mapping while sessions are being closed.
        List<String> sesIds = sesClusterMapping.entrySet().stream()
            .filter(entry -> entry.getValue().contains(id))
            .map(Map.Entry::getKey)
            .toList();

        // timeMillis is the curTime captured at the start of the pass, so every cluster
        // disconnected in one pass shares the same close time.
        for (String sesId : sesIds)
            clusterSesSrvc.closeSessionForCluster(sesId, id, timeMillis);

        // Topology is updated before change events are published and before clusterDisconnected is
        // called.
        clusterTopSrvc.updateTopologyOnDisconnect(id);

        clusterSrvc.publishClusterChangedEvents(id);

        clusterSrvc.clusterDisconnected(id);
    }
}
