package org.renvano.gmc.connector.service;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.internal.util.typedef.F;
import org.renvano.gmc.api.client.connector.gg9.message.dcr.CreateReplicationRequest;
import org.renvano.gmc.api.client.connector.gg9.message.dcr.ReplicationDetails;
import org.renvano.gmc.api.client.connector.gg9.message.dcr.StartStopReplicationRequest;
import org.renvano.gmc.api.client.connector.ignite3.Ignite3ConnectorClient;
import org.renvano.gmc.api.client.connector.ignite3.exception.ClusterAuthenticationException;
import org.renvano.gmc.api.client.connector.ignite3.message.AttachClusterRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.AttachClusterResponse;
import org.renvano.gmc.api.client.connector.ignite3.message.AttachedClustersResponse;
import org.renvano.gmc.api.client.connector.ignite3.message.ConnectionRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.ConnectionResponse;
import org.renvano.gmc.api.client.connector.ignite3.message.DeployUnitVersionRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.Ignite3Node;
import org.renvano.gmc.api.client.connector.ignite3.message.InitClusterRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.PartitionResetRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.PartitionRestartRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.SnapshotCreateRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.SnapshotCreateResponse;
import org.renvano.gmc.api.client.connector.ignite3.message.SnapshotRestoreRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.SqlQueryRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.UpdateMonitoringConfigurationRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.UserCreateRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.UserListResponse;
import org.renvano.gmc.common.StompDestinationPatterns;
import org.renvano.gmc.connector.dto.ConnectorInfoResponse;
import org.renvano.gmc.connector.dto.ConnectorSession;
import org.renvano.gmc.connector.ignite3.cluster.mapper.ClusterConnectionInfoMapper;
import org.renvano.gmc.dto.ClusterSecuritySessions;
import org.renvano.gmc.dto.cluster.ClusterEdition;
import org.renvano.gmc.dto.cluster.v2.ClusterInfo;
import org.renvano.gmc.dto.cluster.v2.Ignite3ClusterInfo;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.repository.ConnectorSessionRepository;
import org.renvano.gmc.service.ClusterService;
import org.renvano.gmc.utils.CollectionUtils;
import org.renvano.gmc.utils.Utils;
import org.jetbrains.annotations.Nullable;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

/** Perform actions related to connecting and querying metadata */
@Service
@RequiredArgsConstructor
@Slf4j
public class ConnectorService {
    /** Role of the Ignite 3 system users. */
    private static final String SYSTEM_ROLE = "system";

    protected final Ignite3ConnectorClient ignite3Api;

    /** Active HTTP sessions credentials to allow access the cluster's REST API */
    private final ClusterSecuritySessions securitySessions;

    /** Internal service. */
    private final ClusterService clusterSrvc;

    private final ConnectorSessionService connectorSesSrvc;

    /** Spring helper to publish websocket messages. */
    private final SimpMessagingTemplate messagingTemplate;

    /**
     * Retrieves a cluster preview through the connector.
     * An authentication error is reported as missing cluster credentials.
     *
     * @param connectorId Connector ID.
     * @param req Cluster connection details.
     */
    public Mono<AttachClusterResponse> getClusterPreviewByUrl(
        UUID connectorId,
        AttachClusterRequest req,
        @Nullable String credentials
    ) {
        return ignite3Api.getClusterPreviewByUrl(connectorId, req, credentials)
            .onErrorResume(ClusterAuthenticationException.class, e ->
                Mono.error(new IllegalStateException(GmcMessageSource.message("err.missing-cluster-credentials"))));
    }

    /**
     * Initializes the cluster and records the initialization on success.
     *
     * @param clusterId Cluster to init.
     * @param req Request to init cluster.
     */
    public Mono<Void> initCluster(UUID clusterId, InitClusterRequest req) {
        return ignite3Api.initCluster(clusterId, req)
            .doOnSuccess(ignore -> clusterSrvc.initIgnite3Cluster(clusterId, req));
    }

    /**
     * Requests the physical topology nodes of the cluster.
     */
    public Mono<List<Ignite3Node>> getPhysicalTopologyNodes(UUID clusterId, @Nullable String credentials) {
        @Nullable String authHdr = loginIfNeeded(clusterId, credentials);

        return ignite3Api.getPhysicalTopologyNodes(clusterId, authHdr);
    }

    /**
     * Get connection details to cluster.
     *
     * @param clusterId Cluster for which to get connection details.
     * @return Connection details.
     */
    public Mono<ConnectionResponse> getConnectionDetails(UUID clusterId) {
        Ignite3ClusterInfo info = (Ignite3ClusterInfo)clusterSrvc.findClusterInfo(clusterId);

        return Mono.just(new ConnectionResponse(
            info.getRestUrl(),
            info.getUsername(),
            info.getClientAddresses(),
            info.getClientTlsEnabled(),
            info.getConnectorName()
        ));
    }

    /**
     * Updates Ignite 3 connection details and sends the updated list to the connector.
     * This method calls {@link ClusterService#updateIgnite3ConnectionDetails(UUID, String, String)}
     * to persist username and password changes, and then triggers
     * {@link #sendClusterListToConnectorByConnectorId(UUID)} to notify the client.
     *
     * @param clusterId the ID of the cluster to update
     * @param req the new username and password
     * @return a {@link Mono<Void>} indicating completion
     */
    public Mono<Void> updateConnectionDetails(UUID clusterId, ConnectionRequest req) {
        return Mono.fromCallable(() -> clusterSrvc.updateIgnite3ConnectionDetails(clusterId, req.username(), req.password()))
            .doOnSuccess(r -> sendClusterListToConnectorByConnectorId(r.getConnectorId()))
            .then();
    }

    /**
     * Requests and retrieves the configuration for a specific cluster.
     *
     * @param clusterId Cluster ID.
     * @return Cluster configuration.
     */
    public Mono<String> getConfiguration(UUID clusterId, String credentials) {
        @Nullable String authHdr = loginIfNeeded(clusterId, credentials);

        return ignite3Api.getClusterConfiguration(clusterId, authHdr);
    }

    /**
     * Updates the cluster's configuration using the provided connector.
     * This method sends a request to the connector to update the configuration of the specified cluster.
     *
     * @param clusterId the ID of the cluster to update
     * @return a {@link Mono<Void>} indicating the completion of the configuration update operation
     */
    public Mono<Void> updateConfiguration(UUID clusterId, String configuration, String credentials) {
        @Nullable String authHdr = loginIfNeeded(clusterId, credentials);

        return ignite3Api.updateClusterConfiguration(clusterId, configuration, authHdr);
    }

    /**
     * Requests an update on the monitoring configuration for the specified cluster and connector.
     * This method triggers a request to modify the monitoring settings of the cluster.
     *
     * @param req the update monitoring configuration request containing the new settings
     * @return a {@link Mono<Void>} indicating the completion of the operation
     */
    public Mono<Void> updateMonitoringConfigurationRequest(
        UUID clusterId,
        UpdateMonitoringConfigurationRequest req,
        String credentials
    ) {
        @Nullable String authHdr = loginIfNeeded(clusterId, credentials);

        return ignite3Api.updateMonitoringConfiguration(clusterId, req, authHdr);
    }

    /**
     * Executes a SQL query on the connected cluster.
     */
    public Mono<Void> executeSql(
        UUID clusterId,
        UUID qryId,
        SqlQueryRequest req,
        String credentials
    ) {
        @Nullable String authHdr = loginIfNeeded(clusterId, credentials);

        return ignite3Api.executeSql(clusterId, qryId, req, authHdr);
    }

    /**
     * Fetches more rows from a SQL query cursor.
     */
    public Mono<Void> fetchCursor(
        UUID clusterId,
        UUID cursorId
    ) {
        return ignite3Api.fetchCursor(clusterId, cursorId);
    }

    /**
     * Creates snapshot.
     */
    public Mono<SnapshotCreateResponse> createSnapshot(
        UUID clusterId,
        SnapshotCreateRequest req,
        String credentials
    ) {
        @Nullable String authHdr = loginIfNeeded(clusterId, credentials);

        return ignite3Api.createSnapshot(clusterId, req, authHdr);
    }

    /**
     * Restores snapshot.
     */
    public Mono<UUID> restoreSnapshot(
        UUID clusterId,
        UUID snapshotId,
        SnapshotRestoreRequest req,
        String credentials
    ) {
        @Nullable String authHdr = loginIfNeeded(clusterId, credentials);

        return ignite3Api.restoreSnapshot(clusterId, snapshotId, req, authHdr);
    }

    /**
     * Deletes snapshot.
     */
    public Mono<UUID> deleteSnapshot(UUID clusterId, UUID snapshotId, String credentials) {
        @Nullable String authHdr = loginIfNeeded(clusterId, credentials);

        return ignite3Api.deleteSnapshot(clusterId, snapshotId, authHdr);
    }

    /**
     * Creates Ignite 3 system user.
     */
    public Mono<Void> createUser(UUID clusterId, UserCreateRequest req, String credentials) {
        @Nullable String authHdr = loginIfNeeded(clusterId, credentials);

        return ignite3Api.createUser(clusterId, req, authHdr);
    }

    /**
     * Deletes Ignite 3 system user.
     */
    public Mono<Void> deleteUser(UUID clusterId, String login, String credentials) {
        @Nullable String authHdr = loginIfNeeded(clusterId, credentials);

        return ignite3Api.deleteUser(clusterId, login, authHdr);
    }

    /**
     * Gets Ignite 3 system users.
     */
    public Mono<UserListResponse> getUserList(UUID clusterId, String credentials) {
        @Nullable String authHdr = loginIfNeeded(clusterId, credentials);

        return ignite3Api.userList(clusterId, SYSTEM_ROLE, authHdr);
    }

    /**
     * Gets all Ignite 3 clusters attached to Connector.
     */
    public List<Ignite3ClusterInfo> getIgnite3Clusters(UUID accId, String name) {
        ConnectorSession session = connectorSesSrvc.getConnectorSession(accId, name);

        UUID connectorId = ConnectorSessionRepository.EMBEDDED_CONNECTOR_ACCOUNT_ID.equals(session.getAccountId())
            ? null
            : session.getId();

        return clusterSrvc.getIgnite3Clusters(connectorId);
    }

    /**
     * Sends Ignite 3 Cluster list to connector.
     */
    public void sendClusterListToConnectorByConnectorId(
        UUID connectorId
    ) {
        ConnectorSession session = connectorSesSrvc.getConnectorSession(connectorId);

        sendClusterListToConnectorBySessionToken(session);
    }

    /**
     * Sends attached to Connector Ignite 3 Clusters list.
     *
     * @param connectorSession Connector info.
     */
    private void sendClusterListToConnectorBySessionToken(
        ConnectorSession connectorSession
    ) {
        UUID connectorId = ConnectorSessionRepository.EMBEDDED_CONNECTOR_ACCOUNT_ID.equals(connectorSession.getAccountId())
            ? null
            : connectorSession.getId();

        messagingTemplate.convertAndSend(
            StompDestinationPatterns.toConnectorWithSessionToken("/gg9/cluster/list", connectorSession.getSessionToken()),
            new AttachedClustersResponse(clusterSrvc.getIgnite3Clusters(connectorId)),
            Utils.HEADERS_WITH_APPLICATION_OCTET_STREAM_CONTENT_TYPE
        );
    }

    /**
     * Check if cluster is attached to Connector.
     *
     * @return True if cluster is attached to Connector.
     */
    public boolean isClusterAttached(UUID accId, String name, UUID clusterId) {
        ConnectorSession ses = connectorSesSrvc.getConnectorSession(accId, name);

        UUID connectorId = ConnectorSessionRepository.EMBEDDED_CONNECTOR_ACCOUNT_ID.equals(ses.getAccountId())
            ? null
            : ses.getId();

        Set<UUID> clusterIds = clusterSrvc.getIgnite3Clusters(connectorId).stream().map(ClusterInfo::getId)
            .collect(Collectors.toSet());

        return clusterIds.contains(clusterId);
    }

    /**
     * Logs in to the cluster if credentials are provided, otherwise returns the existing session ID.
     *
     * @param clusterId Cluster ID.
     * @param credentials Credentials for authentication.
     * @return Authentication session ID.
     */
    @Nullable
    protected String loginIfNeeded(
        UUID clusterId,
        @Nullable String credentials
    ) {
        if (F.isEmpty(credentials)) {
            // Try to get session ID if it exists.
            return securitySessions.sessionId(clusterId);
        }

        try {
            // Apache Ignite 3 clusters use the basic authentication header directly.
            String authHdr = Objects.equals(
                ClusterEdition.APACHE_IGNITE_3.name(), clusterSrvc.findClusterInfo(clusterId).getEdition())
                ? ClusterConnectionInfoMapper.toBasicAuthenticationHeader(credentials)
                : ignite3Api.login(clusterId, ClusterConnectionInfoMapper.toBasicAuthenticationHeader(credentials)).block();
            securitySessions.put(clusterId, authHdr);

            return authHdr;
        }
        catch (ClusterAuthenticationException ignored) {
            securitySessions.remove(clusterId);

            return null;
        }
    }

    /**
     * Send connectors list to client.
     *
     * @param accId Client's account ID.
     */
    public void sendConnectorList(UUID accId) {
        if (accId == null) {
            log.warn("Can't send connector list because account ID is null");

            return;
        }

        messagingTemplate.convertAndSendToUser(
            accId.toString(),
            StompDestinationPatterns.withTopicPrefix("/connector/list"),
            this.getConnectors(accId)
        );
    }

    /**
     * Fetches all connectors for a specific user.
     *
     * @param accId The account ID.
     * @return List of ConnectorInfoResponse.
     */
    public List<ConnectorInfoResponse> getConnectors(UUID accId) {
        return CollectionUtils.mapToList(connectorSesSrvc.getAllActiveSessions(accId),
            con -> new ConnectorInfoResponse(con.getId(), con.getName()));
    }
    /**
     * Restarts a partition on the specified cluster.
     *
     * @param clusterId the ID of the cluster
     * @param request the partition restart request
     * @param credentials the credentials for authentication
     * @return Mono that completes when the restart operation is done
     */
    public Mono<Void> restartPartition(UUID clusterId, PartitionRestartRequest request, String credentials) {
        @Nullable String authHdr = loginIfNeeded(clusterId, credentials);

        return ignite3Api.restartPartition(clusterId, request, authHdr);
    }

    /**
     * Resets a partition on the specified cluster.
     *
     * @param clusterId the ID of the cluster
     * @param request the partition reset request
     * @param credentials the credentials for authentication
     * @return Mono that completes when the reset operation is done
     */
    public Mono<Void> resetPartition(UUID clusterId, PartitionResetRequest request, String credentials) {
        @Nullable String authHdr = loginIfNeeded(clusterId, credentials);

        return ignite3Api.resetPartition(clusterId, request, authHdr);
    }

    /**
     * Update Ignite 3 Running Queries Configuration.
     * This method updates Ignite 3 Running Queries Configuration and sends updated cluster list to connector.
     *
     * @param clusterId ID of the cluster to configure
     * @param duration Duration to set
     */
    public void updateIgnite3RunningQueriesConfiguration(UUID clusterId, long duration) {
        Ignite3ClusterInfo info = clusterSrvc.updateIgnite3RunningQueriesConfiguration(clusterId, duration);

        sendClusterListToConnectorByConnectorId(info.getConnectorId());
    }

    /** Deploys a unit version on the cluster. */
    public Mono<Void> deployUnit(UUID clusterId, String credentials, DeployUnitVersionRequest req) {
        @Nullable String authHdr = loginIfNeeded(clusterId, credentials);

        return ignite3Api.deployUnit(clusterId, req, authHdr);
    }

    /** Undeploys a unit version from the cluster. */
    public Mono<Void> undeployUnit(
        UUID clusterId,
        String unitName,
        String version,
        String credentials
    ) {
        @Nullable String authHdr = loginIfNeeded(clusterId, credentials);

        return ignite3Api.undeployUnit(clusterId, unitName, version, authHdr);
    }

    /** Creates a replication on the cluster. */
    public Mono<ReplicationDetails> createReplication(
        UUID clusterId,
        String credentials,
        CreateReplicationRequest req
    ) {
        @Nullable String authHdr = loginIfNeeded(clusterId, credentials);
        return ignite3Api.createReplication(clusterId, req, authHdr);
    }

    /** Starts a replication on the cluster. */
    public Mono<Void> startReplication(
        UUID clusterId,
        String name,
        String credentials,
        StartStopReplicationRequest req
    ) {
        @Nullable String authHdr = loginIfNeeded(clusterId, credentials);
        return ignite3Api.startReplication(clusterId, name, req, authHdr);
    }
}
