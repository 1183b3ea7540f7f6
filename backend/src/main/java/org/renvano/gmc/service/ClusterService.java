/*
 * Manages the monitored clusters: it stores Ignite 2 and Ignite 3 cluster records, links them to
 * teams, and tracks whether each Ignite 3 cluster is connected. Team links live in the
 * attached-cluster repository, and most ownership and membership questions are answered from those
 * links. Each change fans out in two ways: events go through the EventPublisher, and STOMP
 * messages go to agents and browsers through the messaging template. Ownership rests on a
 * convention: a cluster is owned by the account whose id is also the id of a team the cluster is
 * attached to. Each cluster also gets its own team whose id equals the cluster id.
 */
package org.renvano.gmc.service;

import jakarta.annotation.Nullable;
import jakarta.annotation.PostConstruct;

import java.time.Clock;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.internal.util.typedef.F;
import org.renvano.gmc.api.client.connector.ignite3.message.InitClusterRequest;
import org.renvano.gmc.config.AccountConfiguration;
import org.renvano.gmc.connector.ignite3.cluster.dto.ClusterConnectionInfo;
import org.renvano.gmc.db.EntityNotFoundException;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.dto.AttachedCluster;
import org.renvano.gmc.dto.AttachedClusterId;
import org.renvano.gmc.dto.ClusterSession;
import org.renvano.gmc.dto.NodeConfiguration;
import org.renvano.gmc.dto.NodeConfigurationId;
import org.renvano.gmc.dto.cluster.ClusterAccountDto;
import org.renvano.gmc.dto.cluster.v2.ClusterInfo;
import org.renvano.gmc.dto.cluster.v2.Ignite2ClusterInfo;
import org.renvano.gmc.dto.cluster.v2.Ignite3ClusterInfo;
import org.renvano.gmc.dto.dr.DrSenderRemoteConnection;
import org.renvano.gmc.dto.dr.DrSenderRemoteConnectionId;
import org.renvano.gmc.dto.team.TeamClusterUpdatePayload;
import org.renvano.gmc.dto.team.TeamMemberId;
import org.renvano.gmc.dto.team.TeamType;
import org.renvano.gmc.event.ActivityEventType;
import org.renvano.gmc.event.ClusterEventType;
import org.renvano.gmc.event.Event;
import org.renvano.gmc.event.EventPublisher;
import org.renvano.gmc.event.TeamEventType;
import org.renvano.gmc.exception.ClusterOwnerAlreadyExistsException;
import org.renvano.gmc.repository.AttachedClusterRepository;
import org.renvano.gmc.repository.DrSenderRemoteConnectionRepository;
import org.renvano.gmc.repository.Ignite2ClusterRepository;
import org.renvano.gmc.repository.Ignite3ClusterRepository;
import org.renvano.gmc.repository.NodeConfigurationRepository;
import org.renvano.gmc.repository.TeamMemberRepository;
import org.renvano.gmc.utils.EncryptionUtils;
import org.renvano.gmc.utils.ExceptionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

import static org.renvano.gmc.common.StompDestinationPatterns.withTopicPrefix;
import static org.renvano.gmc.connector.ignite3.cluster.mapper.ClusterConnectionInfoMapper.toBasicAuthenticationHeader;
import static org.renvano.gmc.event.ActivityEventType.ACCOUNT_CLUSTERS_CHANGED;
import static org.renvano.gmc.messages.GmcMessageSource.message;
import static org.renvano.gmc.utils.CollectionUtils.mapToSet;
import static org.renvano.gmc.utils.CollectionUtils.toTreeSet;

@Service
@RequiredArgsConstructor
@Slf4j
public class ClusterService {
    /**
     * Feature name that callers can pass to isFeatureSupported; it is compared against a cluster's
     * feature set.
     */
    public static final String METRICS_COLLECTION_LIMIT_FEATURE = "METRICS_COLLECTION_LIMIT";

    private final Ignite2ClusterRepository i2ClusterRepo;

    private final Ignite3ClusterRepository i3ClusterRepo;

    private final AttachedClusterRepository attachedClusterRepo;

    private final TeamMemberRepository teamMemberRepo;

    private final NodeConfigurationRepository nodeConfigurationRepo;

    private final DrSenderRemoteConnectionRepository drSndRemoteConnectionRepo;

    private final SimpMessagingTemplate messagingTemplate;

    private final EventPublisher evtPublisher;

    /**
     * Read once in init to decide whether new clusters join the global team.
     */
    private final AccountConfiguration accCfg;

    /**
     * Holds agent sessions; updateGG9ClusterInfo opens, prolongs and closes them as the connection
     * state changes.
     */
    private final ClusterSessionService clusterSesSrvc;

    private final TeamService teamSrvc;

    /**
     * Each cleaner is notified by cleanupByCluster once a cluster's team links are gone.
     */
    @Lazy
    private final Collection<ClusterResourceCleaner> resourceCleaners;

    /**
     * Timestamps the cluster events that take a clock.
     */
    private final Clock clock;

    /** Whether to attach cluster to global team. */
    private boolean attachToGlobalTeam;

    @PostConstruct
    public void init() {
        // Both flags must be on. The result is fixed after injection, so changing configuration
        // later has no effect on this bean.
        attachToGlobalTeam = accCfg.getGlobalTeam().isEnabled() && accCfg.getGlobalTeam().isAttachCluster();
    }

    public List<ClusterInfo> list(Set<UUID> clusterIds) {
        // Each id is looked up in both stores, because a cluster lives in only one of them. Ignite
        // 2 results come first, and ids found in neither store are silently dropped.
        return Stream.<ClusterInfo>concat(
                        StreamSupport.stream(i2ClusterRepo.findAllById(toTreeSet(clusterIds)).spliterator(), false),
                        StreamSupport.stream(i3ClusterRepo.findAllById(toTreeSet(clusterIds)).spliterator(), false)
                )
                .collect(Collectors.toList());
    }

    public Collection<ClusterInfo> list(UUID accId) {
        // Expands the account's teams into their cluster ids before the lookup.
        return list(getAccountClusters(accId));
    }

    public <T extends ClusterInfo> void save(T cluster) {
        // Keeps stored Ignite 3 connection details; see the two-argument overload.
        save(cluster, false);
    }

    /**
     * @param cluster Cluster to save/update.
     * @param forceReplace Replace existing cluster info without keeping its connection details.
     */
    public <T extends ClusterInfo> void save(T cluster, boolean forceReplace) {
        UUID clusterId = cluster.getId();

        ClusterInfo oldCluster;

        if (cluster instanceof Ignite2ClusterInfo)
            oldCluster = i2ClusterRepo.saveAndGet(clusterId, (Ignite2ClusterInfo)cluster);
        else {
            // Read before saving, because after saveOrUpdate the record always exists and a new
            // cluster could no longer be detected.
            oldCluster = i3ClusterRepo.findById(clusterId).orElse(null);

            // Any cluster that is not Ignite2ClusterInfo is cast to Ignite3ClusterInfo, so callers
            // must pass one of these two types.
            i3ClusterRepo.saveOrUpdate(clusterId, old -> {
                // When a record already exists and forceReplace is false, the incoming data is
                // merged. Connector, REST URL, client addresses, TLS flag, credentials and
                // running-queries duration come from the stored record, because incoming topology
                // reports do not carry the values the user set. With forceReplace true, or with no
                // record, the incoming object is stored as is.
                if (old != null & !forceReplace) {
                    return ((Ignite3ClusterInfo)cluster).toBuilder()
                        .connectorId(old.getConnectorId())
                        .connectorName(old.getConnectorName())
                        .restUrl(old.getRestUrl())
                        .clientAddresses(old.getClientAddresses())
                        .clientTlsEnabled(old.getClientTlsEnabled())
                        .username(old.getUsername())
                        .basicAuthenticationToken(old.getBasicAuthenticationToken())
                        .runningQueriesDuration(old.getRunningQueriesDuration())
                        .build();
                }

                return (Ignite3ClusterInfo)cluster;
            });
        }

        // Only a first save attaches the cluster to the global team, so repeated saves don't
        // repeat the attach events.
        if (attachToGlobalTeam && oldCluster == null)
            attachToTeam(TeamService.GLOBAL_TEAM.getId(), clusterId);

        // Published on every save, even when nothing differs from the stored record.
        publishClusterChangedEvents(clusterId);
    }

    /**
     * @param sesId Unique Agent session id.
     * @param connectionInfo Cluster connection info.
     * @return Old Ignite3ClusterInfo.
     */
    public Optional<Ignite3ClusterInfo> updateGG9ClusterInfo(String sesId, ClusterConnectionInfo connectionInfo) {
        // Handles a connection-state report from an agent session and returns the record as it was
        // before the update.
        UUID clusterId = connectionInfo.getClusterId();

        Optional<Ignite3ClusterInfo> prevInfo = i3ClusterRepo.findById(clusterId);

        // The updater returns null when no record exists, so an unknown cluster gets no record and
        // newClusterInfo is null. Edition falls back to the stored value when the report has none,
        // and lastSeen advances only while connected.
        Ignite3ClusterInfo newClusterInfo = i3ClusterRepo.saveOrUpdate(clusterId, 
            info -> info != null ? 
                info.toBuilder()
                    .connected(connectionInfo.isConnected())
                    .edition(Optional.ofNullable(connectionInfo.getEdition()).map(Enum::name).orElse(info.getEdition()))
                    .init(connectionInfo.isInit())
                    .lastSeen(connectionInfo.isConnected() ? connectionInfo.getLastConnectionUpdate() : info.getLastSeen())
                    .build() : null);

        // Three-state value: null means the cluster is unknown. This lets a missing record compare
        // equal to a missing previous record.
        Boolean connected = Optional.ofNullable(newClusterInfo).map(Ignite3ClusterInfo::isConnected).orElse(null);
        
        // Compares the previous and new flags with null allowed. For example, previous true and
        // new false counts as a change, while absent before and absent after (null and null) does
        // not.
        boolean connectionStateChanged = !Objects.equals(
            prevInfo.map(Ignite3ClusterInfo::isConnected).orElse(null), connected);

        // Runs on every connected report, not only on a change, so the session stays alive between
        // transitions.
        if (connected == Boolean.TRUE)
            clusterSesSrvc.createOrProlongSessionForCluster(sesId, clusterId, newClusterInfo.getLastSeen());

        if (connectionStateChanged) {
            // The session is closed only when the state actually flips to disconnected. The stored
            // lastSeen is the last connected time, because disconnected reports don't advance it.
            if (connected == Boolean.FALSE)
                clusterSesSrvc.closeSessionForCluster(sesId, clusterId, newClusterInfo.getLastSeen());

            publishClusterChangedEvents(clusterId);
        }

        return prevInfo;
    }

    public Stream<UUID> connectedClusters() {
        // Derived from active sessions, not from the stored connected flags.
        return clusterSesSrvc.getAllActiveSessions().stream().map(ClusterSession::getClusterId);
    }

    public boolean notExistsById(UUID clusterId) {
        // True only when neither store has the id.
        return i2ClusterRepo.existsById(clusterId) == false
                && i3ClusterRepo.existsById(clusterId) == false;
    }

    public void attachToPersonalTeam(Account acc, UUID clusterId) {
        // Throws if another account already owns the cluster; the same owner may repeat the call.
        checkAccountIsClusterOwner(acc.getId(), clusterId);

        // Order matters. First the personal-team link is made, which establishes ownership. Then
        // the team whose id is the cluster id is created and the cluster is attached to it. Only
        // after that is the attach event published.
        attachToTeam(acc.getPersonalTeamId(), clusterId);
        teamSrvc.createClusterTeam(clusterId, acc.getId());
        attachToTeam(clusterId, clusterId);

        afterClusterAttachedToPersonalTeam(clusterId, acc.getId());
    }

    public void shareClusterWithTeam(UUID clusterId, UUID teamId, Account initiator) {
        // Unlike attachToPersonalTeam, no ownership check is done here.
        attachToTeam(teamId, clusterId);

        TeamClusterUpdatePayload payload = new TeamClusterUpdatePayload(clusterId, teamId, initiator);
        evtPublisher.publish(new Event(TeamEventType.ATTACHED_CLUSTER_TO_TEAM, payload));
    }

    public void attachToTeam(UUID teamId, UUID clusterId) {
        // Evaluated before saving, because afterwards the cluster always counts as attached.
        boolean clusterAttachedFirstTime = !isClusterAttached(clusterId);

        // A duplicate link is left as it is, but the member and team events below are still
        // published on every call.
        attachedClusterRepo.saveIfAbsent(
                new AttachedClusterId(clusterId, teamId),
                new AttachedCluster(clusterId, teamId));

        // Agents are told "true" only when the cluster goes from no team links to one.
        if (clusterAttachedFirstTime)
            sendToClusterAttached(clusterId, true);

        for (UUID accId : teamMemberRepo.findTeamAccounts(teamId))
            evtPublisher.publish(new Event(ActivityEventType.ACCOUNT_CLUSTERS_CHANGED, accId));

        evtPublisher.publish(new Event(TeamEventType.TEAM_CLUSTERS_CHANGED, teamId));
    }

    /** Revoke cluster from team. */
    public void revokeFromTeam(UUID teamId, UUID clusterId, Account initiator) {
        // Checks run in order: the cluster must exist, and its own cluster team cannot be revoked
        // directly.
        if (notExistsById(clusterId))
            throw new IllegalStateException(message("err.cluster-not-found-by-id", clusterId));

        if (teamId.equals(clusterId))
            throw new IllegalStateException(message("err.cluster-can-not-revoked-from-cluster-team"));

        UUID accId = getClusterOwnerId(clusterId);

        // Revoking from the team whose id equals the owner's id detaches the cluster everywhere.
        // Any other team only loses its link. If there is no owner, accId is null and the else
        // branch runs.
        if (F.eq(accId, teamId)) {
            cleanupByCluster(clusterId, initiator);

            evtPublisher.publish(new Event(ClusterEventType.CLUSTER_REVOKED, new ClusterAccountDto(clusterId, accId), clock));
        } else
            deleteFromTeam(teamId, clusterId, initiator);
    }

    private boolean isRegularTeam(UUID teamId) {
        return teamSrvc.getTeam(teamId).getType() == TeamType.REGULAR;
    }

    public void cleanupByCluster(UUID clusterId, Account initiator) {
        // Regular teams are unlinked first; other team types are handled below.
        getClusterTeams(clusterId).stream()
                .filter(this::isRegularTeam)
                .forEach(teamId -> deleteFromTeam(teamId, clusterId, initiator));

        // Looked up while the owner's team link still exists, because ownership is derived from
        // that link and deleteFromTeam at the end removes it.
        UUID ownerId = getClusterOwnerId(clusterId);

        // Remove owner from cluster team.
        teamMemberRepo.deleteById(new TeamMemberId(clusterId, ownerId));

        // Remove cluster team.
        teamSrvc.deleteTeam(clusterId);

        // Removing the owner's link last is what can make the cluster unattached, so agents then
        // get "false".
        deleteFromTeam(ownerId, clusterId, initiator);

        // Each cleaner runs through ExceptionUtils.doSafe with a handler that logs the failure at
        // trace level.
        resourceCleaners.forEach(cleaner -> ExceptionUtils.doSafe(() -> cleaner.onClusterRevoked(clusterId),
            t -> log.trace("Failed to clean up resources for cluster: " + clusterId, t)));
    }

    public void saveNodeConfiguration(UUID clusterId, NodeConfiguration cfg) {
        // Stamps the cluster id onto the configuration so the stored object matches its key.
        cfg.setClusterId(clusterId);

        // The MD5 of the consistent id is used in both the storage key and the topic path. Readers
        // such as getNodeConfiguration must therefore pass the hashed value, not the raw
        // consistent id.
        String hashedConsistentId = EncryptionUtils.md5Hash(cfg.getConsistentId());
        NodeConfigurationId key = new NodeConfigurationId(hashedConsistentId, clusterId);

        nodeConfigurationRepo.save(key, cfg);

        // Subscribers of this node's topic receive the configuration JSON right after the save.
        messagingTemplate.convertAndSend(withTopicPrefix("/cluster/node-config/{clusterId}/{hashedConsistentId}",
                clusterId, hashedConsistentId), cfg.getJson());
    }

    public NodeConfiguration getNodeConfiguration(String hashedConsistentId, UUID clusterId) {
        NodeConfigurationId id = new NodeConfigurationId(hashedConsistentId, clusterId);

        return nodeConfigurationRepo.findById(id)
            .orElseThrow(() -> new EntityNotFoundException(message("err.node-configuration-not-found", id)));
    }

    public void saveSenderRemoteConnection(UUID clusterId, DrSenderRemoteConnection connection) {
        connection.setClusterId(clusterId);

        // Keyed by cluster and sender hub node, so a second save for the same hub node replaces
        // the first.
        DrSenderRemoteConnectionId id = new DrSenderRemoteConnectionId()
                .setClusterId(clusterId)
                .setSenderHubNodeId(connection.getSenderHubNodeId());

        drSndRemoteConnectionRepo.save(id, connection);

        // Re-read after saving so the broadcast carries every connection of the cluster, not just
        // the one that changed.
        List<DrSenderRemoteConnection> connections = drSndRemoteConnectionRepo.findByClusterId(clusterId);

        messagingTemplate.convertAndSend(withTopicPrefix("/cluster/{clusterId}/dr/sender/remote-connections", clusterId),
                connections);
    }

    public List<DrSenderRemoteConnection> getSenderRemoteConnection(UUID clusterId) {
        return drSndRemoteConnectionRepo.findByClusterId(clusterId);
    }

    public boolean isClusterAttached(UUID accId, UUID clusterId) {
        // True if the account can see the cluster through any team link, not only as owner.
        return getClusterAccounts(clusterId).contains(accId);
    }

    public boolean isClusterAttachedToTeam(UUID teamId, UUID clusterId) {
        return attachedClusterRepo.findById(new AttachedClusterId(clusterId, teamId)).isPresent();
    }

    /**
     * @return Set of online attached clusters Ids.
     */
    public Set<UUID> attachedOnlineClusterIds() {
        // Limited to clusters connected to this server instance that have at least one team link.
        return clusterSesSrvc.getLocalConnectedClusters().stream()
            .filter(this::isClusterAttached)
            .collect(Collectors.toSet());
    }

    public ClusterInfo findClusterInfo(UUID clusterId) {
        // Ignite 2 is checked first, and the Ignite 3 store is consulted only when that lookup is
        // empty.
        Optional<Ignite2ClusterInfo> i2ClusterOpt = i2ClusterRepo.findById(clusterId);

        if (i2ClusterOpt.isPresent())
            return i2ClusterOpt.get();

        return i3ClusterRepo.findByClusterId(clusterId);
    }

    public boolean isClusterAttached(String restUrl, UUID connectorId) {
        // False when no Ignite 3 record matches both the REST URL and the connector id.
        return i3ClusterRepo.findConnectorByRestUrlAndConnectorId(restUrl, connectorId)
            .map(ClusterInfo::getId)
            .map(this::isClusterAttached)
            .orElse(false);
    }

    public Set<UUID> getTeamClusters(UUID teamId) {
        return mapToSet(attachedClusterRepo.findByTeamId(teamId), AttachedCluster::getClusterId);
    }

    public Set<UUID> getAccountClusters(UUID accId) {
        // Unions the clusters of every team the account belongs to, so a cluster reachable through
        // two teams appears once.
        return teamMemberRepo.findAccountTeams(accId).stream()
                .map(this::getTeamClusters)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    public List<UUID> getClusterTeams(UUID clusterId) {
        return attachedClusterRepo.findClusterTeams(clusterId);
    }

    public Set<UUID> getClusterAccounts(UUID clusterId) {
        return attachedClusterRepo.findClusterAccounts(clusterId);
    }

    public boolean isClusterAttached(UUID clusterId) {
        // Any team link counts, including the global team and the cluster's own team.
        return !getClusterTeams(clusterId).isEmpty();
    }

    public Optional<Ignite3ClusterInfo> findClusterInfo(String clusterName) {
        // Matches the tag that initIgnite3Cluster sets from the requested cluster name.
        return i3ClusterRepo.findByTag(clusterName);
    }

    /**
     * @param connectorId Connector ID.
     * @return List of attached clusters with given connectorId.
     */
    public List<Ignite3ClusterInfo> getIgnite3Clusters(UUID connectorId) {
        // Clusters with no team link are filtered out.
        return i3ClusterRepo.findClustersByConnectorId(connectorId)
            .stream()
            .filter(info -> isClusterAttached(info.getId()))
            .toList();
    }

    public Ignite3ClusterInfo updateIgnite3ConnectionDetails(UUID clusterId, String username, String password) {
        // The password itself is not stored; only the basic-authentication header built from the
        // username and password is kept.
        return i3ClusterRepo.update(clusterId, info ->
            info.toBuilder()
                .username(username)
                .basicAuthenticationToken(toBasicAuthenticationHeader(username, password))
                .build(), "Cluster not found.");
    }

    /**
     * @param clusterId Cluster ID to initialize.
     * @param req Request to initialize cluster.
     */
    public void initIgnite3Cluster(UUID clusterId, InitClusterRequest req) {
        // Sets the tag to the requested name and marks the cluster initialized. For an unknown id
        // the updater returns null, so nothing is stored and no event is sent.
        Ignite3ClusterInfo updatedClusterInfo = i3ClusterRepo.saveOrUpdate(clusterId, clusterInfo ->
            clusterInfo != null ? clusterInfo.toBuilder()
                    .tag(req.getClusterName())
                    .init(true)
                    .build() : null
        );

        if (updatedClusterInfo != null)
            publishClusterChangedEvents(clusterId);
    }

    /**
     * @param clusterId Cluster ID.
     * @param duration Running queries duration.
     * @return Updated cluster info or {@code null} if the cluster is not found.
     */
    public Ignite3ClusterInfo updateIgnite3RunningQueriesConfiguration(UUID clusterId, long duration) {
        // Same null rule as initIgnite3Cluster: an unknown cluster is neither created nor
        // announced.
        Ignite3ClusterInfo updatedClusterInfo = i3ClusterRepo.saveOrUpdate(clusterId, 
            clusterInfo -> clusterInfo != null ? clusterInfo.toBuilder()
                .runningQueriesDuration(duration)
                .build() : null
        );

        if (updatedClusterInfo != null)
            publishClusterChangedEvents(clusterId);

        return updatedClusterInfo;
    }

    /**
     * @param clusterId Cluster ID.
     * @param feature Feature's name.
     *
     * @return {@code true} if the supplied feature is supported by the specified cluster.
     */
    public boolean isFeatureSupported(UUID clusterId, String feature) {
        // The id is checked in both stores, and a missing record counts as unsupported.
        return isFeatureSupported(i2ClusterRepo.findById(clusterId).orElse(null), feature) ||
            isFeatureSupported(i3ClusterRepo.findById(clusterId).orElse(null), feature);

    }

    /**
     * @param clusterInfo Cluster info object.
     * @param feature Feature's name.
     *
     * @return {@code true} if the supplied feature is supported by the specified cluster.
     */
    public boolean isFeatureSupported(ClusterInfo clusterInfo, String feature) {
        return clusterInfo != null && clusterInfo.getFeatures().contains(feature);
    }

    public void checkAccountIsClusterOwner(UUID accId, @Nullable UUID clusterId) {
        // A null cluster id, or a cluster with no owner, passes. Only a different existing owner
        // causes the exception, which carries that owner's id.
        if (clusterId == null)
            return;

        UUID ownerId = getClusterOwnerId(clusterId);

        if (ownerId != null && !F.eq(ownerId, accId))
            throw new ClusterOwnerAlreadyExistsException(ownerId);
    }

    /**
     * @param clusterId Cluster ID.
     */
    public void publishClusterChangedEvents(UUID clusterId) {
        publishClusterInfoChanged(clusterId);

        publishAccountClustersChanged(clusterId);
    }

    public void clusterDisconnected(UUID clusterId) {
        evtPublisher.publish(new Event(ClusterEventType.CLUSTER_DISCONNECTED, clusterId, clock));
    }

    private void publishAccountClustersChanged(UUID clusterId) {
        // One event goes to each account linked to the cluster through any team.
        for (UUID accId : getClusterAccounts(clusterId))
            evtPublisher.publish(new Event(ACCOUNT_CLUSTERS_CHANGED, accId));
    }

    private void publishClusterInfoChanged(UUID clusterId) {
        evtPublisher.publish(new Event(ClusterEventType.CLUSTER_INFO_CHANGED, clusterId,    clock));
    }

    protected void afterClusterAttachedToPersonalTeam(UUID clusterId, UUID accId) {
        evtPublisher.publish(new Event(ClusterEventType.CLUSTER_ATTACHED, new ClusterAccountDto(clusterId, accId), clock));
    }

    protected void deleteFromTeam(UUID teamId, UUID clusterId, Account initiator) {
        // Unlike attachToTeam, this does not check whether the link existed, so every event below
        // is published even for a missing link.
        attachedClusterRepo.deleteById(new AttachedClusterId(clusterId, teamId));

        // Sends "false" to agents once the last team link is gone.
        if (!isClusterAttached(clusterId))
            sendToClusterAttached(clusterId, false);

        for (UUID accId : teamMemberRepo.findTeamAccounts(teamId))
            evtPublisher.publish(new Event(ACCOUNT_CLUSTERS_CHANGED, accId));

        evtPublisher.publish(new Event(TeamEventType.TEAM_CLUSTERS_CHANGED, teamId));
        evtPublisher.publish(new Event(TeamEventType.REMOVED_CLUSTER_FROM_TEAM, 
            new TeamClusterUpdatePayload(clusterId, teamId, initiator)));
    }

    public void sendToClusterAttached(UUID clusterId, boolean attached) {
        // The flag is sent as the text "true" or "false" to the agent topic for this cluster.
        messagingTemplate.convertAndSend(
                withTopicPrefix("/agent/accounts/{clusterId}/attached", clusterId),
                String.valueOf(attached));
    }

    public @Nullable UUID getClusterOwnerId(UUID clusterId) {
        // Picks an account whose id also names a team linked to the cluster. If several accounts
        // match, the set's iteration order decides which one is returned, and null means no owner.
        return getClusterAccounts(clusterId).stream()
                .filter(accId -> isClusterAttachedToTeam(accId, clusterId))
                .findFirst()
                .orElse(null);
    }

    public boolean hasPaidClusters(UUID accId) {
        return false;
    }
}
