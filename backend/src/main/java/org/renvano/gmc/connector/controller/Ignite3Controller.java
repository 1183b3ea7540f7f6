/*
 * Spring controller that serves both REST calls under /api/v1/ignite3/ and STOMP destinations. On
 * the STOMP side, connectors push data into the services: replications go to DcrService and metric
 * batches to MetricCollectorService. Subscriptions return attached clusters or connectors. On the
 * REST side, a user's action on one cluster goes to ConnectorService along with the optional
 * X-SECURITY-TOKEN header, and most such handlers first refuse the call when NodeQuotaService
 * reports the cluster's quota as violated. Most handlers return the service's Mono unchanged,
 * while getPhysicalTopologyNodes and getConfiguration block on it and return a plain value.
 */
package org.renvano.gmc.connector.controller;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.ObjectUtils;
import org.renvano.gmc.annotation.IsPersonalCluster;
import org.renvano.gmc.api.client.connector.gg9.message.dcr.ReplicationDetails;
import org.renvano.gmc.api.client.connector.ignite3.message.AttachedClustersResponse;
import org.renvano.gmc.api.client.connector.ignite3.message.ConnectionRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.ConnectionResponse;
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
import org.renvano.gmc.config.ApplicationConfiguration;
import org.renvano.gmc.connector.dto.ConnectorInfoResponse;
import org.renvano.gmc.connector.ignite3.cluster.mapper.ConfigurationMapper;
import org.renvano.gmc.connector.service.ConnectorService;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.gg9.dcr.service.DcrService;
import org.renvano.gmc.services.metric.MetricCollectorService;
import org.renvano.gmc.service.NodeQuotaService;
import org.renvano.gmc.web.security.IsClusterAttached;
import org.springframework.http.HttpHeaders;
import org.springframework.messaging.handler.annotation.DestinationVariable;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.annotation.SubscribeMapping;
import org.springframework.security.core.Authentication;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

import static java.lang.String.format;
import static java.util.Objects.requireNonNullElse;
import static org.renvano.gmc.connector.ignite3.query.util.QueryUtils.toInternalQuery;
import static org.renvano.gmc.messages.GmcMessageSource.message;

/**
 * Connector controller web layer for STOMP and REST.
 */
@RestController
@Validated
@RequestMapping("/api/v1/ignite3/")
@RequiredArgsConstructor
public class Ignite3Controller {
    /**
     * Application configuration bean.
     */
    private final ApplicationConfiguration appCfg;

    /**
     * Connector service.
     */
    private final ConnectorService connector;

    /**
     * Node quota service to detect license violation.
     */
    private final NodeQuotaService nodeQuotaSrvc;

    /**
     * Cluster configuration mapper.
     */
    private final ConfigurationMapper configurationMapper;

    /** Data center replications of the clusters. */
    private final DcrService dcrSrvc;

    /** Metric collector. */
    private final MetricCollectorService metricCollectorSrvc;

    /**
     * Saves the data center replications the connector reads from a GG 9.X cluster.
     *
     * @param clusterId Cluster id.
     * @param replications Replications.
     */
    @MessageMapping("/connector/cluster/gg9/{clusterId}/dcr/replications")
    public void saveReplications(@DestinationVariable("clusterId") UUID clusterId,
        @Payload(required = false) List<ReplicationDetails> replications) {
        // A message with no body reaches the service as an empty list rather than null, so
        // DcrService never has to handle a null collection for a cluster.
        dcrSrvc.saveReplications(clusterId, requireNonNullElse(replications, List.of()));
    }

    /**
     * Takes the metrics the connector received from the clusters (each one a serialized metric batch).
     *
     * @param responses Serialized metric batches.
     */
    @MessageMapping("/connector/metrics/add")
    public void addMetrics(@Payload(required = false) List<byte[]> responses) {
        // Same null-to-empty rule as for replications: a missing payload becomes List.of(), so
        // processMetrics always gets a non-null (possibly empty) list of serialized batches.
        metricCollectorSrvc.processMetrics(requireNonNullElse(responses, List.of()));
    }


    /**
     * The {sessionToken} segment only routes the subscription; the method never reads it and
     * identifies the connector from session attributes instead.
     */
    @SubscribeMapping("/connector/gg9/cluster/list/session/{sessionToken}")
    public AttachedClustersResponse getIgnite3Clusters(SimpMessageHeaderAccessor accessor) {
        // The account id and connector name must already be stored in the STOMP session under
        // these exact keys; an absent key yields null, and a value of another type fails the cast
        // with ClassCastException.
        UUID accId = (UUID)accessor.getSessionAttributes().get("connector_acc_id");
        String name = (String)accessor.getSessionAttributes().get("connector_name");

        // The service result is wrapped in AttachedClustersResponse, which becomes the single
        // reply to this subscription.
        return new AttachedClustersResponse(connector.getIgnite3Clusters(accId, name));
    }

    /**
     * The framework invokes this on subscription to the connector list topic, so no direct Java
     * call is needed.
     */
    @SuppressWarnings("unused")
    @SubscribeMapping("/topic/connector/list")
    public List<ConnectorInfoResponse> list(Authentication authentication) {
        // Assumes the authenticated principal is an Account; another principal type makes the cast
        // throw before the service is reached.
        Account acc = (Account)authentication.getPrincipal();

        // Only connectors of the caller's own account id are requested.
        return connector.getConnectors(acc.getId());
    }

    /**
     * Changes how a personal cluster is monitored; the quota is checked before the request object
     * is touched, so nothing is sent when the check fails.
     */
    @IsPersonalCluster
    @PatchMapping("cluster/{clusterId}")
    public Mono<Void> updateMonitoringConfiguration(
        @PathVariable UUID clusterId,
        @RequestHeader(value = HttpHeaders.ORIGIN, required = false) String origin,
        @RequestHeader(value = "X-SECURITY-TOKEN", required = false) String credentials,
        @RequestBody @Valid UpdateMonitoringConfigurationRequest req
    ) {
        // The IllegalStateException carries a localized message looked up by key, and the
        // connector is not called at all in this case.
        if (nodeQuotaSrvc.violated(clusterId))
            throw new IllegalStateException(message("err.gg9-act-failed-license-violated"));

        // Base URL precedence is body value, then configured application base URL, then the
        // browser's Origin header. For example, with no URL in the body and none configured, the
        // Origin header is used, and if all three are null firstNonNull returns null.
        req.setBaseUrl(ObjectUtils.firstNonNull(req.getBaseUrl(), appCfg.baseUrl(), origin));

        // Credentials may be null because the header is optional; they are forwarded as received.
        return connector.updateMonitoringConfigurationRequest(clusterId, req, credentials);
    }

    /**
     * Initializes a personal cluster and, unlike most handlers here, skips the quota check.
     */
    @IsPersonalCluster
    @PostMapping("cluster/{clusterId}/init")
    public Mono<Void> init(
        @PathVariable UUID clusterId,
        @RequestHeader(value = HttpHeaders.ORIGIN, required = false) String origin,
        @RequestBody @Valid InitClusterRequest req
    ) {
        // The nested monitoring configuration is read directly, so the request must carry one or
        // the next line fails with a NullPointerException.
        UpdateMonitoringConfigurationRequest monCfg = req.getMonitoringConfiguration();

        // Applies the same body, then configuration, then Origin fallback as
        // updateMonitoringConfiguration, but mutates the nested object in place so the whole
        // request carries the resolved URL.
        monCfg.setBaseUrl(ObjectUtils.firstNonNull(monCfg.getBaseUrl(), appCfg.baseUrl(), origin));

        // The modified request, including the filled-in base URL, is what the connector receives.
        return connector.initCluster(clusterId, req);
    }

    /**
     * Lists physical topology nodes for an attached cluster without a quota check.
     */
    @IsClusterAttached
    @GetMapping("cluster/{clusterId}/nodes/physical")
    public List<Ignite3Node> getPhysicalTopologyNodes(
        @RequestHeader(value = "X-SECURITY-TOKEN", required = false) String credentials,
        @PathVariable UUID clusterId
    ) {
        // block() makes the request thread wait for the connector reply and returns a plain list;
        // an empty Mono yields null here.
        return connector.getPhysicalTopologyNodes(clusterId, credentials).block();
    }

    /**
     * Read-only delegation with no quota check; the Mono is returned for the framework to
     * subscribe to.
     */
    @IsPersonalCluster
    @GetMapping("cluster/{clusterId}/connection")
    public Mono<ConnectionResponse> getConnectionDetails(@PathVariable UUID clusterId) {
        return connector.getConnectionDetails(clusterId);
    }

    /**
     * Stores new connection details for a personal cluster; the body is bean-validated before this
     * method runs.
     */
    @IsPersonalCluster
    @PostMapping("cluster/{clusterId}/connection")
    public Mono<Void> updateConnectionDetails(
        @PathVariable UUID clusterId,
        @RequestBody @Valid ConnectionRequest req
    ) {
        // No quota check precedes this update.
        return connector.updateConnectionDetails(clusterId, req);
    }

    /**
     * Returns the cluster configuration as JSON text even though the connector supplies HOCON.
     */
    @IsClusterAttached
    @GetMapping("cluster/{clusterId}/configuration")
    public String getConfiguration(
        @PathVariable UUID clusterId,
        @RequestHeader(value = "X-SECURITY-TOKEN", required = false) String credentials
    ) {
        // Rejects the read when the quota is violated, before any call to the connector.
        if (nodeQuotaSrvc.violated(clusterId))
            throw new IllegalStateException(message("err.gg9-act-failed-license-violated"));

        // The HOCON string is converted by ConfigurationMapper and the call then blocks, so the
        // response is a finished JSON string rather than a Mono.
        return connector.getConfiguration(clusterId, credentials)
            .map(configurationMapper::mapHoconToJson)
            .block();
    }

    /**
     * Takes the raw request body as configuration text without validation or mapping.
     */
    @IsClusterAttached
    @PatchMapping("cluster/{clusterId}/configuration")
    public Mono<Void> updateConfiguration(
        @PathVariable UUID clusterId,
        @RequestHeader(value = "X-SECURITY-TOKEN", required = false) String credentials,
        @RequestBody String configuration
    ) {
        // Quota check guards the write.
        if (nodeQuotaSrvc.violated(clusterId))
            throw new IllegalStateException(message("err.gg9-act-failed-license-violated"));

        // The configuration string is passed through unchanged, so its format is whatever the
        // caller sent.
        return connector.updateConfiguration(clusterId, configuration, credentials);
    }

    /**
     * Starts a SQL query whose id the caller chooses in the path; the reply is empty, so results
     * do not come back in this response.
     */
    @IsClusterAttached
    @PostMapping("cluster/{clusterId}/sql/query/{queryId}")
    public Mono<Void> executeSql(
        @PathVariable UUID clusterId,
        @PathVariable UUID queryId,
        @RequestBody @Valid SqlQueryRequest req,
        @RequestHeader(value = "X-SECURITY-TOKEN", required = false) String credentials
    ) {
        // Quota check guards query execution.
        if (nodeQuotaSrvc.violated(clusterId))
            throw new IllegalStateException(message("err.gg9-act-failed-license-violated"));

        // The caller's queryId is what cancelQuery later targets.
        return connector.executeSql(clusterId, queryId, req, credentials);
    }

    /**
     * Cancels a running query by running a second statement against the same cluster.
     */
    @IsClusterAttached
    @PostMapping("cluster/{clusterId}/sql/query/{queryId}/actions/cancel")
    public Mono<Void> cancelQuery(
        @PathVariable UUID clusterId,
        @PathVariable UUID queryId,
        @RequestHeader(value = "X-SECURITY-TOKEN", required = false) String credentials
    ) {
        // Even cancelling is refused while the quota is violated.
        if (nodeQuotaSrvc.violated(clusterId))
            throw new IllegalStateException(message("err.gg9-act-failed-license-violated"));

        // toInternalQuery runs before format, so its output must keep the %s placeholder. Because
        // queryId is a UUID, the inserted text is only hex digits and dashes, giving for example
        // KILL QUERY '<uuid>'; after the placeholder is filled.
        String query = format(toInternalQuery("KILL QUERY '%s';"), queryId.toString());

        // The kill statement runs under a fresh random id, distinct from the id of the query being
        // killed, using the same credentials as the caller.
        return connector.executeSql(clusterId, UUID.randomUUID(), new SqlQueryRequest(query, 1), credentials);
    }

    /**
     * Requests the next page of an open cursor; no credentials header is read or forwarded here.
     */
    @IsClusterAttached
    @PostMapping("cluster/{clusterId}/sql/cursor/{cursorId}/next-page")
    public Mono<Void> fetchQuery(
        @PathVariable UUID clusterId,
        @PathVariable UUID cursorId
    ) {
        // Quota check guards paging.
        if (nodeQuotaSrvc.violated(clusterId))
            throw new IllegalStateException(message("err.gg9-act-failed-license-violated"));

        // The cursorId must belong to a cursor the connector already holds for this cluster.
        return connector.fetchCursor(clusterId, cursorId);
    }

    /**
     * Create cluster snapshot.
     * @param clusterId Cluster id.
     * @param credentials credentials
     * @param req Create snapshot request.
     * @return Created snapshot response.
     */
    @IsClusterAttached
    @PostMapping("cluster/{clusterId}/snapshot")
    public Mono<SnapshotCreateResponse> createSnapshot(
        @PathVariable UUID clusterId,
        @RequestBody @Valid SnapshotCreateRequest req,
        @RequestHeader(value = "X-SECURITY-TOKEN", required = false) String credentials
    ) {
        // Quota check guards snapshot creation.
        if (nodeQuotaSrvc.violated(clusterId))
            throw new IllegalStateException(message("err.gg9-act-failed-license-violated"));

        // The service's response Mono, which carries the created snapshot, is returned as is.
        return connector.createSnapshot(clusterId, req, credentials);
    }

    /**
     * Send snapshot restore request.
     * @param clusterId Cluster id.
     * @param snapshotId Snapshot id.
     * @param req Snapshot restore request.
     * @return Just asynchronously starts restore snapshot.
     */
    @IsClusterAttached
    @PutMapping("cluster/{clusterId}/snapshot/{snapshotId}")
    public Mono<UUID> restoreSnapshot(
        @PathVariable UUID clusterId,
        @PathVariable UUID snapshotId,
        @RequestBody @Valid SnapshotRestoreRequest req,
        @RequestHeader(value = "X-SECURITY-TOKEN", required = false) String credentials
    ) {
        // Quota check guards restore.
        if (nodeQuotaSrvc.violated(clusterId))
            throw new IllegalStateException(message("err.gg9-act-failed-license-violated"));

        // The returned Mono emits a UUID from the service rather than waiting for the restore
        // result.
        return connector.restoreSnapshot(clusterId, snapshotId, req, credentials);
    }

    /**
     * Delete snapshot.
     * @param clusterId Cluster id.
     * @param snapshotId Snapshot id.
     * @param credentials credentials
     * @return Just asynchronously starts snapshot delete
     */
    @IsClusterAttached
    @DeleteMapping("cluster/{clusterId}/snapshot/{snapshotId}")
    public Mono<UUID> deleteSnapshot(
        @PathVariable UUID clusterId,
        @PathVariable UUID snapshotId,
        @RequestHeader(value = "X-SECURITY-TOKEN", required = false) String credentials
    ) {
        // Quota check guards deletion.
        if (nodeQuotaSrvc.violated(clusterId))
            throw new IllegalStateException(message("err.gg9-act-failed-license-violated"));

        // Like restore, the deletion yields a UUID from the service.
        return connector.deleteSnapshot(clusterId, snapshotId, credentials);
    }

    /**
     * Create new user
     *
     * @param clusterId  Cluster id.
     * @param request    User create request.
     * @param credentials user credentials
     * @return nothing
     */
    @IsClusterAttached
    @PostMapping("cluster/{clusterId}/users")
    public Mono<Void> createUser(
        @PathVariable UUID clusterId,
        @RequestBody UserCreateRequest request,
        @RequestHeader(value = "X-SECURITY-TOKEN", required = false) String credentials
    ) {
        // Quota check guards user creation.
        if (nodeQuotaSrvc.violated(clusterId))
            throw new IllegalStateException(message("err.gg9-act-failed-license-violated"));

        // The request body is forwarded without bean validation, since it lacks @Valid.
        return connector.createUser(clusterId, request, credentials);
    }

    /**
     * Delete user.
     *
     * @param clusterId Cluster id.
     * @param login           User login.
     * @param credentials user credentials
     * @return nothing
     */
    @IsClusterAttached
    @DeleteMapping("cluster/{clusterId}/users/{login}")
    public Mono<Void> deleteUser(
        @PathVariable UUID clusterId,
        @PathVariable String login,
        @RequestHeader(value = "X-SECURITY-TOKEN", required = false) String credentials
    ) {
        // Quota check guards user deletion.
        if (nodeQuotaSrvc.violated(clusterId))
            throw new IllegalStateException(message("err.gg9-act-failed-license-violated"));

        // The login comes straight from the path segment as a string.
        return connector.deleteUser(clusterId, login, credentials);
    }

    /**
     * Get user list
     *
     * @param clusterId Cluster id
     * @param credentials user credentials
     * @return Users
     */
    @IsClusterAttached
    @GetMapping("cluster/{clusterId}/users")
    public Mono<UserListResponse> userList(
        @PathVariable UUID clusterId,
        @RequestHeader(value = "X-SECURITY-TOKEN", required = false) String credentials
    ) {
        // Even listing users is refused while the quota is violated.
        if (nodeQuotaSrvc.violated(clusterId))
            throw new IllegalStateException(message("err.gg9-act-failed-license-violated"));

        // The user list is returned as a Mono for the framework to resolve.
        return connector.getUserList(clusterId, credentials);
    }

    /**
     * Restart table partition
     *
     * @param clusterId     Cluster id.
     * @param request       Partition restart request.
     * @param credentials   user credentials
     * @return nothing
     */
    @IsClusterAttached
    @PostMapping("cluster/{clusterId}/partition/actions/restart")
    public Mono<Void> restartPartition(
        @PathVariable UUID clusterId,
        @RequestBody PartitionRestartRequest request,
        @RequestHeader(value = "X-SECURITY-TOKEN", required = false) String credentials
    ) {
        // Quota check guards the partition restart.
        if (nodeQuotaSrvc.violated(clusterId))
            throw new IllegalStateException(message("err.gg9-act-failed-license-violated"));

        // The restart request body is forwarded as received, together with the optional
        // credentials.
        return connector.restartPartition(clusterId, request, credentials);
    }

    /**
     * Reset table partition
     *
     * @param clusterId   Cluster id.
     * @param request     Partition reset request.
     * @param credentials user credentials
     * @return nothing
     */
    @IsClusterAttached
    @PostMapping("cluster/{clusterId}/partition/actions/reset")
    public Mono<Void> resetPartition(
        @PathVariable UUID clusterId,
        @RequestBody PartitionResetRequest request,
        @RequestHeader(value = "X-SECURITY-TOKEN", required = false) String credentials
    ) {
        // Quota check guards the partition reset.
        if (nodeQuotaSrvc.violated(clusterId))
            throw new IllegalStateException(message("err.gg9-act-failed-license-violated"));

        // The reset request goes to a separate connector method from restart, with the same
        // cluster id and credentials.
        return connector.resetPartition(clusterId, request, credentials);
    }
}
