/*
 * Manages clusters reported by agents: their stored info, which teams they are attached to, their
 * online state, their latest topology, node configurations, connection tokens and secrets. Online
 * flags and topology snapshots are kept only in in-memory maps, which connection events fill and
 * clear. Cluster-to-account membership is always derived at call time, from attached teams and
 * then team members. Changes are announced through the event publisher as ACCOUNT_CLUSTERS_CHANGED
 * and TEAM_CLUSTERS_UPDATED events, and sendClustersToUser reacts to the first by pushing each
 * affected account its refreshed cluster list over STOMP.
 */
package org.renvano.gmc.services;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.renvano.gmc.config.AccountConfiguration;
import org.renvano.gmc.db.EntityNotFoundException;
import org.renvano.gmc.dto.AttachedCluster;
import org.renvano.gmc.dto.AttachedClusterId;
import org.renvano.gmc.dto.ClusterSecret;
import org.renvano.gmc.dto.ConnectionToken;
import org.renvano.gmc.dto.NodeConfiguration;
import org.renvano.gmc.dto.NodeConfigurationId;
import org.renvano.gmc.dto.cluster.ClusterInfo;
import org.renvano.gmc.dto.topology.TopologySnapshot;
import org.renvano.gmc.event.Event;
import org.renvano.gmc.event.EventPublisher;
import org.renvano.gmc.repositories.AttachedClusterRepository;
import org.renvano.gmc.repositories.ClusterRepository;
import org.renvano.gmc.repositories.ClusterSecretRepository;
import org.renvano.gmc.repositories.ConnectionTokenRepository;
import org.renvano.gmc.repositories.NodeConfigurationRepository;
import org.renvano.gmc.repositories.TeamMemberRepository;
import org.renvano.gmc.repositories.TraceRepository;
import org.renvano.gmc.web.mapper.ClusterInfoMapper;
import org.renvano.gmc.web.model.ClusterInfoResponse;
import org.springframework.context.event.EventListener;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static java.util.Optional.ofNullable;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;
import static org.renvano.gmc.common.Utils.mapToList;
import static org.renvano.gmc.common.Utils.mapToSet;
import static org.renvano.gmc.common.Utils.md5Hash;
import static org.renvano.gmc.common.Utils.toTreeSet;
import static org.renvano.gmc.event.ActivityEventType.ACCOUNT_CLUSTERS_CHANGED;
import static org.renvano.gmc.event.ClusterEventType.CLUSTER_ATTACHED;
import static org.renvano.gmc.event.ClusterEventType.CLUSTER_CONNECTED;
import static org.renvano.gmc.event.ClusterEventType.CLUSTER_DISCONNECTED;
import static org.renvano.gmc.event.ClusterEventType.CLUSTER_REVOKED;
import static org.renvano.gmc.event.ClusterEventType.CLUSTER_TOPOLOGY_CHANGED;
import static org.renvano.gmc.event.TeamEventType.TEAM_CLUSTERS_UPDATED;
import static org.renvano.gmc.messages.GmcMessageSource.message;
import static org.renvano.gmc.services.account.TeamService.GLOBAL_TEAM;
import static org.renvano.gmc.web.StompDestinationPatterns.withTopicPrefix;

@Service
public class ClusterService {
    public static final String METRICS_COLLECTION_LIMIT_FEATURE = "METRICS_COLLECTION_LIMIT";

    /**
     * Shared fallback for clusters with no cached snapshot; callers always receive it wrapped in a
     * new snapshot carrying the online flag.
     */
    private static final TopologySnapshot EMPTY_TOPOLOGY = new TopologySnapshot();

    private final ClusterRepository clusterRepo;

    private final AttachedClusterRepository attachedClusterRepo;

    private final TeamMemberRepository teamMemberRepo;

    private final TraceRepository traceRepo;

    private final NodeConfigurationRepository nodeConfigurationRepo;

    private final ConnectionTokenRepository tokenRepo;

    private final SimpMessagingTemplate messagingTemplate;

    private final ClusterInfoMapper clusterInfoMapper;

    private final EventPublisher evtPublisher;

    /**
     * Latest accepted topology per cluster; it is cleared on connect and on removal.
     */
    private final Map<UUID, TopologySnapshot> clusterTop = new ConcurrentHashMap<>();

    /**
     * Online flag per cluster, where true means connected and false means disconnected; a cluster
     * absent from the map counts as offline.
     */
    private final Map<UUID, Boolean> clusterState = new ConcurrentHashMap<>();

    private final LoadingCache<ClusterSecret, String> clusterSecretCache;

    /**
     * True only when the global team is enabled and configured to receive clusters; save uses it
     * for newly seen clusters.
     */
    private final boolean attachToGlobalTeam;

    public ClusterService(ClusterRepository clusterRepo, AttachedClusterRepository attachedClusterRepo, TraceRepository traceRepo,
        NodeConfigurationRepository nodeConfigurationRepo, ConnectionTokenRepository tokenRepo, SimpMessagingTemplate messagingTemplate,
        ClusterInfoMapper clusterInfoMapper, EventPublisher evtPublisher,
        ClusterSecretRepository secretRepo, TeamMemberRepository teamMemberRepo, AccountConfiguration accCfg) {
        this.clusterRepo = clusterRepo;
        this.attachedClusterRepo = attachedClusterRepo;
        this.traceRepo = traceRepo;
        this.nodeConfigurationRepo = nodeConfigurationRepo;
        this.tokenRepo = tokenRepo;
        this.messagingTemplate = messagingTemplate;
        this.clusterInfoMapper = clusterInfoMapper;
        this.evtPublisher = evtPublisher;
        this.teamMemberRepo = teamMemberRepo;
        this.attachToGlobalTeam = accCfg.getGlobalTeam().isEnabled() && accCfg.getGlobalTeam().isAttachCluster();

        // Stored secret of the cluster; the first presented secret is stored when none exists yet.
        clusterSecretCache = CacheBuilder.newBuilder().build(new CacheLoader<ClusterSecret, String>() {
            @Override public String load(ClusterSecret secret) {
                return secretRepo.findById(secret.getClusterId()).orElseGet(() -> {
                    secretRepo.save(secret.getClusterId(), secret);

                    return secret;
                }).getSecret();
            }
        });
    }

    public List<ClusterInfo> list(Set<UUID> clusterIds) {
        return StreamSupport.stream(clusterRepo.findAllById(toTreeSet(clusterIds)).spliterator(), false)
            .collect(Collectors.toList());
    }

    public List<ClusterInfo> list(UUID accId) {
        return list(getAccountClusters(accId));
    }

    /**
     * saveAndGet returns the previous value, so a null result marks a cluster seen for the first
     * time, and only then is it attached to the global team.
     */
    public void save(ClusterInfo cluster) {
        UUID clusterId = cluster.getId();

        ClusterInfo oldCluster = clusterRepo.saveAndGet(clusterId, cluster);

        if (attachToGlobalTeam && oldCluster == null)
            attachToTeam(GLOBAL_TEAM.getId(), clusterId);

        for (UUID accId : getClusterAccounts(clusterId))
            evtPublisher.publish(new Event<>(ACCOUNT_CLUSTERS_CHANGED, accId));
    }

    @Transactional
    public boolean notExistsById(UUID clusterId) {
        return !clusterRepo.existsById(clusterId);
    }

    /**
     * The token is removed as it is read, so it can attach a cluster only once; an unknown token
     * or a cluster that no longer exists raises IllegalStateException.
     */
    public void attachToTeam(UUID teamId, String tok) {
        UUID clusterId = findClusterIdByToken(() -> ofNullable(tokenRepo.deleteAndGetById(tok)));

        attachToTeam(teamId, clusterId);
    }

    public void attachToTeam(UUID teamId, UUID clusterId) {
        // Must be read before saveIfAbsent: afterwards the cluster would always have a team, and
        // the agent would never be told it became attached.
        boolean clusterAttachedFirstTime = isClusterNonAttached(clusterId);

        boolean attached = attachedClusterRepo.saveIfAbsent(
            new AttachedClusterId(clusterId, teamId), new AttachedCluster(clusterId, teamId));

        if (clusterAttachedFirstTime)
            sendToClusterAttached(clusterId, true);

        // saveIfAbsent reports whether the pair was new, so attaching the same cluster to the same
        // team twice publishes no events.
        if (attached) {
            for (UUID accId : teamMemberRepo.findTeamAccounts(teamId))
                evtPublisher.publish(new Event<>(ACCOUNT_CLUSTERS_CHANGED, accId));

            evtPublisher.publish(new Event<>(CLUSTER_ATTACHED, clusterId));
            evtPublisher.publish(new Event<>(TEAM_CLUSTERS_UPDATED, teamId));
        }
    }

    public void revokeFromTeam(UUID teamId, UUID clusterId) {
        // The link is deleted first so that isClusterNonAttached sees the remaining teams; when
        // none are left, the agent is told it is no longer attached.
        attachedClusterRepo.deleteById(new AttachedClusterId(clusterId, teamId));

        if (isClusterNonAttached(clusterId))
            sendToClusterAttached(clusterId, false);

        for (UUID accId : teamMemberRepo.findTeamAccounts(teamId))
            evtPublisher.publish(new Event<>(ACCOUNT_CLUSTERS_CHANGED, accId));

        evtPublisher.publish(new Event<>(CLUSTER_REVOKED, clusterId));
        evtPublisher.publish(new Event<>(TEAM_CLUSTERS_UPDATED, teamId));
    }

    public void revokeAllFromTeam(UUID teamId) {
        for (AttachedCluster cluster : attachedClusterRepo.findByTeamId(teamId))
            revokeFromTeam(teamId, cluster.getClusterId());
    }

    /**
     * Removal is refused while the cluster is online. Otherwise each team link is revoked, with
     * the usual events, before the in-memory state, the stored cluster and its traces are deleted.
     */
    public void remove(UUID clusterId) {
        if (isClusterOnline(clusterId))
            throw new UnsupportedOperationException(
                message("err.removing-of-the-online-cluster-is-not-allowed", clusterId));

        attachedClusterRepo.findClusterTeams(clusterId).forEach(teamId ->
            revokeFromTeam(teamId, clusterId));

        clusterTop.remove(clusterId);
        clusterState.remove(clusterId);

        clusterRepo.deleteById(clusterId);

        traceRepo.deleteByClusterId(clusterId);
    }

    public void saveNodeConfiguration(UUID clusterId, NodeConfiguration cfg) {
        cfg.setClusterId(clusterId);

        // The consistent id is stored and published under its MD5 hash. That same hash appears in
        // the topic path and is the key getNodeConfiguration expects.
        String hashedConsistentId = md5Hash(cfg.getConsistentId());

        NodeConfigurationId key = new NodeConfigurationId(hashedConsistentId, clusterId);

        nodeConfigurationRepo.save(key, cfg);

        messagingTemplate.convertAndSend(withTopicPrefix("/cluster/node-config/{clusterId}/{hashedConsistentId}",
            clusterId, hashedConsistentId),
            cfg.getJson());
    }

    /**
     * Expects the already hashed consistent id and throws EntityNotFoundException when no
     * configuration is stored for that pair.
     */
    public NodeConfiguration getNodeConfiguration(String hashedConsistentId, UUID clusterId) {
        NodeConfigurationId id = new NodeConfigurationId(hashedConsistentId, clusterId);

        return nodeConfigurationRepo.findById(id).orElseThrow(() ->
            new EntityNotFoundException(message("err.node-configuration-not-found", id)));
    }

    public TopologySnapshot saveClusterTopology(UUID clusterId, TopologySnapshot newTop) {
        // A stored snapshot is kept only when its version is strictly higher. For example, with
        // version 5 stored, an incoming 4 is dropped and an incoming 5 or 6 replaces it.
        TopologySnapshot latestTop = clusterTop.compute(clusterId, (id, top) -> {
            if (top != null && top.getTopologyVersion() > newTop.getTopologyVersion())
                return top;

            return newTop;
        });

        // The identity check tells whether the incoming snapshot won; only then are accounts,
        // teams and topology listeners notified.
        if (newTop == latestTop) {
            for (UUID accId : getClusterAccounts(clusterId))
                evtPublisher.publish(new Event<>(ACCOUNT_CLUSTERS_CHANGED, accId));

            for (UUID teamId : getClusterTeams(clusterId))
                evtPublisher.publish(new Event<>(TEAM_CLUSTERS_UPDATED, teamId));

            evtPublisher.publish(new Event<>(CLUSTER_TOPOLOGY_CHANGED, clusterId));
        }

        // Returns whichever snapshot is now current, not necessarily the one passed in, together
        // with the current online flag.
        return new TopologySnapshot(latestTop, isClusterOnline(clusterId));
    }

    public TopologySnapshot getClusterTopology(UUID clusterId) {
        return new TopologySnapshot(clusterTop.getOrDefault(clusterId, EMPTY_TOPOLOGY), isClusterOnline(clusterId));
    }

    /**
     * Includes only clusters marked online, so each returned snapshot is flagged as online.
     */
    public Map<UUID, TopologySnapshot> topologies() {

        return clusterTop.entrySet().stream()
                .filter(entry -> isClusterOnline(entry.getKey()))
                .collect(toMap(Map.Entry::getKey, entry -> new TopologySnapshot(entry.getValue(), true)));
    }

    public boolean isClusterOnline(UUID clusterId) {
        return clusterState.getOrDefault(clusterId, false);
    }

    /**
     * An unknown cluster is reported as not secure.
     */
    public boolean isClusterSecure(UUID clusterId) {
        ClusterInfo info = clusterRepo.findByClusterId(clusterId);

        return info != null && info.isSecure();
    }

    public boolean isClusterAttached(UUID accId, UUID clusterId) {
        return getClusterAccounts(clusterId).contains(accId);
    }

    public boolean isClusterAttachedToTeam(UUID teamId, UUID clusterId) {
        return attachedClusterRepo.findById(new AttachedClusterId(clusterId, teamId)).isPresent();
    }

    /**
     * Keeps clusters that are online and attached to at least one team, querying the repository
     * once for each online cluster.
     */
    public Set<UUID> attachedOnlineClusterIds() {
        return clusterState.entrySet().stream()
            .filter(Map.Entry::getValue).map(Map.Entry::getKey)
            .filter(clusterId -> !attachedClusterRepo.findClusterTeams(clusterId).isEmpty())
            .collect(toSet());
    }

    public boolean validateSecret(UUID clusterId, String secret) {
        // The cache key carries the presented secret, and the loader returns the stored one. A
        // first-time cluster has its presented secret stored and returned, so its first validation
        // always succeeds.
        String expectedTok = clusterSecretCache.getUnchecked(new ClusterSecret().setClusterId(clusterId).setSecret(secret));

        return expectedTok.equals(secret);
    }

    /**
     * The random UUID string acts as both the key and the token value. It stays valid until
     * attachToTeam consumes it.
     */
    public String generateToken(UUID clusterId) {
        String token = UUID.randomUUID().toString();

        tokenRepo.save(token, new ConnectionToken().setToken(token).setClusterId(clusterId));

        return token;
    }

    /**
     * Reads the token without deleting it, unlike the team-attach path, and throws the same
     * IllegalStateException when the token or the cluster is missing.
     */
    public UUID findClusterIdByToken(String tok) {
        return findClusterIdByToken(() -> tokenRepo.findById(tok));
    }

    public Set<UUID> getTeamClusters(UUID teamId) {
        return mapToSet(attachedClusterRepo.findByTeamId(teamId), AttachedCluster::getClusterId);
    }

    /**
     * Collects the clusters of all the account's teams into a set, so a cluster shared by two
     * teams appears once.
     */
    public Set<UUID> getAccountClusters(UUID accId) {
        return teamMemberRepo.findAccountTeams(accId).stream()
            .map(this::getTeamClusters)
            .flatMap(Collection::stream)
            .collect(toSet());
    }

    public List<UUID> getClusterTeams(UUID clusterId) {
        return attachedClusterRepo.findClusterTeams(clusterId);
    }

    /**
     * Collects the members of every team the cluster is attached to, deduplicated; a cluster
     * attached to no team yields an empty set.
     */
    public Set<UUID> getClusterAccounts(UUID clusterId) {
        return getClusterTeams(clusterId).stream()
            .map(teamMemberRepo::findTeamAccounts)
            .flatMap(Collection::stream)
            .collect(toSet());
    }

    public boolean isClusterNonAttached(UUID clusterId) {
        return getClusterTeams(clusterId).isEmpty();
    }

    /**
     * Returns false when the cluster is unknown.
     */
    public boolean isFeatureSupported(UUID clusterId, String feature) {
        return clusterRepo.findById(clusterId)
            .map(info -> info.getFeatures().contains(feature))
            .orElse(false);
    }

    @EventListener
    public void onClusterConnectionEvent(Event<UUID> evt) {
        if (evt.getType() == CLUSTER_CONNECTED)
            clusterConnected(evt.getSource());
        else if (evt.getType() == CLUSTER_DISCONNECTED)
            clusterDisconnected(evt.getSource());
    }

    public void clusterConnected(UUID clusterId) {
        clusterState.put(clusterId, true);

        // Dropping the cached snapshot lets the next reported topology be accepted whatever its
        // version, for example a lower version after a restart.
        clusterTop.remove(clusterId);
    }

    public void clusterDisconnected(UUID clusterId) {
        // The flag is set before sendTopology so that the pushed snapshot already shows the
        // cluster as offline.
        clusterState.put(clusterId, false);

        sendTopology(clusterId);

        for (UUID accId : getClusterAccounts(clusterId))
            evtPublisher.publish(new Event<>(ACCOUNT_CLUSTERS_CHANGED, accId));

        for (UUID teamId : getClusterTeams(clusterId))
            evtPublisher.publish(new Event<>(TEAM_CLUSTERS_UPDATED, teamId));
    }

    private UUID findClusterIdByToken(Supplier<Optional<ConnectionToken>> supplier) {
        UUID clusterId = supplier.get()
            .map(ConnectionToken::getClusterId)
            .orElseThrow(() ->
                new IllegalStateException(message("err.token-not-valid")));

        if (notExistsById(clusterId))
            throw new IllegalStateException(message("err.cluster-not-found-by-id", clusterId));

        return clusterId;
    }

    @EventListener
    public void sendClustersToUser(Event<UUID> evt) {
        if (evt.getType() == ACCOUNT_CLUSTERS_CHANGED) {
            UUID accId = evt.getSource();

            Collection<ClusterInfoResponse> res = mapToList(list(accId), clusterInfoMapper::dtoToWebModel);

            messagingTemplate.convertAndSendToUser(accId.toString(),
                withTopicPrefix("/cluster/list"), res);
        }
    }

    private void sendToClusterAttached(UUID clusterId, boolean attached) {
        // The payload is the text "true" or "false".
        messagingTemplate.convertAndSend(withTopicPrefix("/agent/accounts/{clusterId}/attached", clusterId), String.valueOf(attached));
    }

    private void sendTopology(UUID clusterId) {
        messagingTemplate.convertAndSend(withTopicPrefix("/cluster/topology/{clusterId}", clusterId),
            getClusterTopology(clusterId));
    }
}
