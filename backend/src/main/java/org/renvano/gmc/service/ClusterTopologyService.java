package org.renvano.gmc.service;

import java.time.Clock;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.common.StompDestinationPatterns;
import org.renvano.gmc.connector.ignite3.cluster.dto.ClusterConnectionInfo;
import org.renvano.gmc.dto.cluster.ClusterTopologyUpdate;
import org.renvano.gmc.dto.cluster.v2.ClusterInfo;
import org.renvano.gmc.dto.cluster.v2.Ignite3ClusterInfo;
import org.renvano.gmc.dto.gg9.topology.GG9TopologySnapshot;
import org.renvano.gmc.dto.topology.Topology;
import org.renvano.gmc.dto.topology.TopologySnapshot;
import org.renvano.gmc.event.ActivityEventType;
import org.renvano.gmc.event.ClusterEventType;
import org.renvano.gmc.event.Event;
import org.renvano.gmc.event.EventPublisher;
import org.renvano.gmc.event.TeamEventType;
import org.renvano.gmc.repository.AttachedClusterRepository;
import org.renvano.gmc.repository.ClusterTopologyRepository;
import org.renvano.gmc.repository.GG9ClusterTopologyRepository;
import org.renvano.gmc.springdata.GccRepository;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

/**
 * Class to manage topologies creation, storing and notifying.
 */
@RequiredArgsConstructor
@Service
public class ClusterTopologyService {
    /** Empty topology. */
    private static final TopologySnapshot EMPTY_TOP = new TopologySnapshot();

    /** Empty GG9 topology. */
    private static final GG9TopologySnapshot EMPTY_GG9_TOP = new GG9TopologySnapshot();

    /** Cluster topology repository. */
    private final ClusterTopologyRepository topRepo;

    /** GG9 cluster topology repository. */
    private final GG9ClusterTopologyRepository gg9TopRepo;

    /** Event publisher. */
    private final EventPublisher evtPublisher;

    /** Stomp message template. */
    private final SimpMessagingTemplate messagingTemplate;

    /** Cluster accounts repository. */
    private final AttachedClusterRepository attachedClusterRepo;

    /** Service to manage session and clusters links. */
    private final ClusterSessionService sesSrvc;

    /** Cluster service. */
    private final ClusterService clusterSrvc;

    /** Clock. */
    private final Clock clock;

    /**
     * Cluster connected to cluster. Will reset topology version to -1 in database.
     * This method does no work if database has no cluster topology.
     *
     * @param clusterId Cluster id.
     */
    public void clusterConnected(UUID clusterId) {
        topRepo.saveOrUpdate(
            clusterId,
            snap -> snap != null
                ? new TopologySnapshot(snap, false).setTopologyVersion(-1L)
                : null
        );
    }

    /**
     * Publishes offline topology and sends it to UI.
     *
     * @param clusterId Cluster id.
     */
    public void saveOfflineTopology(UUID clusterId) {
        TopologySnapshot prevTop = topRepo.findById(clusterId)
            .orElse(EMPTY_TOP);

        TopologySnapshot offlineTop = new TopologySnapshot(prevTop, false);

        publishTopologyChanged(clusterId, null, offlineTop);
        sendTopology(clusterId, offlineTop);
    }

    /**
     * Saves cluster topology to database and publishes topology changes if fresh topology is the same or newer
     * than the old one.
     *
     * @param repo  Repo to save the topology in.
     * @param clusterId Cluster id.
     * @param newTop New topology.
     * @return Up to date topology
     */
    private <T extends Topology> T saveClusterTopology(
        GccRepository<T, UUID> repo,
        UUID clusterId,
        T newTop
    ) {
        T oldTop = repo.compareAndReplace(clusterId, newTop, newTop::isSameOrNewer);

        // newTop is the current topology only if it is the same or newer than the old one.
        if (newTop.isSameOrNewer(oldTop)) {
            publishTopologyChanged(clusterId, oldTop, newTop);

            return newTop;
        }

        return oldTop;
    }

    /**
     * Saves cluster topology to database and publishes topology changes if fresh topology is the same or newer
     * than the old one.
     *
     * @param clusterId Cluster id.
     * @param newTop New topology.
     * @return Updated topology instance that is up to date.
     */
    public TopologySnapshot saveClusterTopology(
        UUID clusterId,
        TopologySnapshot newTop
    ) {
        return saveClusterTopology(topRepo, clusterId, newTop);
    }

    /**
     * Saves GG9 cluster topology to database and publishes topology changes.
     *
     * @param sesId Session id.
     * @param clusterId Cluster id.
     * @param newTop New topology.
     * @return Up to date topology
     */
    public GG9TopologySnapshot saveClusterTopology(
        String sesId,
        UUID clusterId,
        GG9TopologySnapshot newTop
    ) {
        if (!isEmpty(newTop))
            sesSrvc.createOrProlongSessionForCluster(sesId, clusterId, clock.millis());

        return saveClusterTopology(gg9TopRepo, clusterId, newTop);
    }

    /**
     * Updates topology when client connection status is changed in {@code ClusterService}. This might be client
     * reconnection, or it might be disconnection. Depending on the connection status - topology is refreshed
     * or it's cleaned in local repository and on the front-end.
     *
     * @param info New cluster and topology information.
     * @param prevInfo Previous cluster information.
     */
    public void updateGG9TopologyState(ClusterConnectionInfo info, Optional<Ignite3ClusterInfo> prevInfo) {
        UUID clusterId = info.getClusterId();
        if (info.isConnected()) {
            Optional<GG9TopologySnapshot> topology = gg9TopRepo.findById(clusterId);
            if (topology.isPresent() && (prevInfo.isEmpty() || !prevInfo.get().getEdition().equals(info.getEdition()
                .name()) || prevInfo.get().isConnected() != info.isConnected()))
                // Edition or connection state changed. Send stored topology as is.
                publishTopologyChanged(clusterId, null, topology.get());
        }
        else
            updateTopologyOnDisconnect(clusterId);
    }

    /**
     * Updates topology when client disconnects from a cluster in {@code ClusterService}. It cleans local
     * topology repository and sends empty topology on the front end, so users are aware that their cluster is
     * disconnected and topology information is incomplete.
     *
     * @param clusterId Cluster ID that is disconnected.
     */
    public void updateTopologyOnDisconnect(UUID clusterId) {
        GG9TopologySnapshot prevTopology = gg9TopRepo.findById(clusterId).orElse(null);

        if (ClusterTopologyService.this.isEmpty(prevTopology))
            return;

        GG9TopologySnapshot offlineTop = EMPTY_GG9_TOP;

        gg9TopRepo.save(clusterId, offlineTop);

        publishTopologyChanged(clusterId, null, offlineTop);
        sendGG9Topology(clusterId, offlineTop);
    }

    /**
     * @return Topologies for all locally connected attached clusters.
     */
    public List<Topology> getOnlineClustersTopologies() {
        return clusterSrvc.connectedClusters()
            .filter(clusterSrvc::isClusterAttached)
            .map(this::clusterTopology)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(Collectors.toList());
    }

    /**
     * Remove cluster topology from database.
     *
     * @param clusterId Cluster id.
     */
    public void remove(UUID clusterId) {
        topRepo.deleteById(clusterId);
    }

    /**
     * @param clusterId Cluster id.
     * @return Topology for given client Id.
     */
    public TopologySnapshot getClusterTopology(UUID clusterId) {
        TopologySnapshot top = topRepo.findById(clusterId).orElse(EMPTY_TOP);

        return new TopologySnapshot(top, sesSrvc.isClusterOnline(clusterId));
    }

    /**
     * @param clusterId Cluster id.
     * @return GG9 topology for given client ID.
     */
    public GG9TopologySnapshot getClusterGG9Topology(UUID clusterId) {
        return gg9TopRepo.findById(clusterId).orElse(EMPTY_GG9_TOP);
    }

    /**
     * @param clusterId Cluster id.
     * @return Topology for given cluster id.
     */
    public Optional<Topology> clusterTopology(UUID clusterId) {
        return topRepo.findById(clusterId)
            .map(Topology.class::cast)
            .or(() -> gg9TopRepo.findById(clusterId).map(Topology.class::cast));
    }

    /**
     * @param clusterId Cluster id.
     * @return Number of server nodes in cluster with given id.
     */
    public int serverNodesCount(UUID clusterId) {
        if (!sesSrvc.isClusterOnline(clusterId))
            return 0;

        return clusterTopology(clusterId)
            .map(Topology::serverNodesCount)
            .orElse(0);
    }

    /** @return {@code True} if and only if topology is absent or empty. */
    public boolean isEmpty(Topology top) {
        return top == null || top.equals(EMPTY_TOP) || top.equals(EMPTY_GG9_TOP);
    }

    /**
     * Publishes topology change event with the cluster accounts that have this cluster attached.
     *
     * @param clusterId Cluster id.
     * @param prevTopology Previous topology.
     * @param newTopology New topology.
     */
    private void publishTopologyChanged(
        UUID clusterId,
        Topology prevTopology,
        Topology newTopology
    ) {
        ClusterInfo info = clusterSrvc.findClusterInfo(clusterId);

        evtPublisher.publish(new Event(ClusterEventType.CLUSTER_TOPOLOGY_CHANGED,
            new ClusterTopologyUpdate()
                .setClusterId(clusterId)
                .setAttached(clusterSrvc.isClusterAttached(clusterId))
                .setConnected(sesSrvc.isClusterOnline(clusterId))
                .setEdition(info.getEdition())
                .setServerNodesCount(newTopology.serverNodesCount())
                .setNodesRemoved(removedNodeIds(prevTopology, newTopology)),
            clock
        ));

        // Publish UI update for all accounts which have this cluster.
        for (UUID accId : attachedClusterRepo.findClusterAccounts(clusterId)) {
            evtPublisher.publish(new Event(
                ActivityEventType.ACCOUNT_CLUSTERS_CHANGED,
                accId)
            );
        }

        for (UUID teamId : attachedClusterRepo.findClusterTeams(clusterId)) {
            evtPublisher.publish(new Event(
                TeamEventType.TEAM_CLUSTERS_CHANGED,
                teamId)
            );
        }
    }

    /**
     * Sends cluster topology in STOMP protocol over web-sockets.
     *
     * @param clusterId Cluster id.
     * @param top Cluster topology.
     */
    private void sendTopology(UUID clusterId, TopologySnapshot top) {
        messagingTemplate.convertAndSend(
            StompDestinationPatterns.withTopicPrefix("/cluster/topology/{clusterId}", clusterId),
            top
        );
    }

    /**
     * Sends cluster topology in STOMP protocol over web-sockets.
     *
     * @param clusterId Cluster id.
     * @param top GG9 Cluster topology.
     */
    private void sendGG9Topology(UUID clusterId, GG9TopologySnapshot top) {
        messagingTemplate.convertAndSend(
            StompDestinationPatterns.withTopicPrefix("/cluster/gg9/topology/{clusterId}", clusterId),
            top
        );
    }

    /**
     * Finds all nodes kicked out of a cluster when topology is refreshed.
     *
     * @param prevTop Old topology.
     * @param newTop Up to date topology.
     * @return Ids of removed nodes.
     */
    private Collection<UUID> removedNodeIds(
        Topology prevTop,
        Topology newTop
    ) {
        if (prevTop == null)
            return Collections.emptyList();

        Set<UUID> nodeIds = new HashSet<>(prevTop.nids());

        nodeIds.removeAll(newTop.nids());

        return Collections.unmodifiableCollection(nodeIds);
    }
}
