package org.renvano.gmc.connector.ignite3.controller;

import jakarta.validation.Valid;

import java.util.Objects;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.api.client.connector.ignite3.exception.ClusterLicenseException;
import org.renvano.gmc.api.client.connector.ignite3.message.AttachClusterRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.AttachClusterResponse;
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
import org.renvano.gmc.connector.ignite3.domain.Ignite3Connection;
import org.renvano.gmc.connector.ignite3.mapper.ClusterConnectionInfoMapper;
import org.renvano.gmc.connector.ignite3.mapper.Ignite3NodeMapper;
import org.renvano.gmc.connector.ignite3.mapper.InitClusterMapper;
import org.renvano.gmc.connector.ignite3.service.ClusterConfigurationService;
import org.renvano.gmc.connector.ignite3.service.ClusterConnectionService;
import org.renvano.gmc.connector.ignite3.service.TopologyService;
import org.renvano.gmc.connector.ignite3.service.partition.PartitionService;
import org.renvano.gmc.connector.ignite3.service.rbac.RbacService;
import org.renvano.gmc.connector.ignite3.service.snapshot.SnapshotService;
import org.renvano.gmc.connector.ignite3.service.sql.SqlService;
import org.renvano.gmc.dto.cluster.ClusterEdition;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@RequestMapping("/gateway/ignite3/api/v1/")
@RestController
@RequiredArgsConstructor
public class ConnectorController
{
    @Value("${connector.base-url:#{null}}")
    private volatile String connectorBaseUrl;

    private final ClusterConnectionService connectionSrvc;

    private final ClusterConfigurationService configurationSrvc;

    private final TopologyService topSrvc;

    private final SqlService sqlSrvc;

    private final SnapshotService snapshotSrvc;

    private final RbacService rbacSrvc;

    private final PartitionService partitionSrvc;

    private final InitClusterMapper initClusterMapper;

    private final Ignite3NodeMapper ignite3NodeMapper;

    /**
     * Logs in to the cluster.
     *
     * @param clusterId Cluster id.
     * @param basicAuthHdr Basic auth header.
     * @return Login response.
     */
    @PostMapping("login")
    public Mono<String> login(@RequestParam UUID clusterId, @RequestHeader("X-SECURITY-HEADER") String basicAuthHdr) {
        return connectionSrvc.login(clusterId, basicAuthHdr);
    }

    /**
     * Method returns GG9 compatible preview of Ignite 3 cluster.
     *
     * @param credentials Optional Basic auth header.
     * @param request Request.
     * @return Response.
     */
    @PostMapping("preview")
    public Mono<AttachClusterResponse> getClusterConnectionPreview(
            @RequestHeader(value = "X-SECURITY-HEADER", required = false) String credentials,
            @RequestBody AttachClusterRequest request) {
        return mapToAttachClusterResponse(connectionSrvc.getClusterConnectionPreview(request, credentials), request, credentials);
    }

    /**
     * Initialize Cluster.
     *
     * @param clusterId Cluster id.
     * @param request Request.
     */
    @PostMapping("cluster/{clusterId}/init")
    public Mono<Void> init(
            @PathVariable UUID clusterId,
            @RequestBody @Valid InitClusterRequest request
    ) {
        UpdateMonitoringConfigurationRequest monitoringCfg = request.getMonitoringConfiguration();

        monitoringCfg.setBaseUrl(Objects.requireNonNullElse(connectorBaseUrl, monitoringCfg.getBaseUrl()));

        return connectionSrvc.initCluster(clusterId, initClusterMapper.map(clusterId, request));
    }

    /**
     * Method to get physical nodes of Ignite3 cluster.
     *
     * @param clusterId Cluster id.
     * @param authHdr Optional auth header.
     * @return List of physical nodes within response.
     */
    @GetMapping("cluster/{clusterId}/nodes/physical")
    public Flux<Ignite3Node> getPhysicalTopologyNodes(
            @PathVariable UUID clusterId,
            @RequestHeader(value = "X-SECURITY-HEADER", required = false) String authHdr
    ) {
        return topSrvc.getPhysicalNodes(clusterId, authHdr).map(ignite3NodeMapper::map);
    }

    /**
     * Get cluster configuration.
     */
    @GetMapping("cluster/{clusterId}/configuration")
    public Mono<String> getClusterConfiguration(
            @PathVariable UUID clusterId,
            @RequestHeader(value = "X-SECURITY-HEADER", required = false) String authHdr
    ) {
        return connectionSrvc.tryAuthenticate(clusterId, authHdr)
                .then(configurationSrvc.getConfig(clusterId, authHdr));
    }

    /**
     * Update cluster configuration.
     *
     * @param configuration String containing cluster configurations.
     * @param authHdr Optional auth header.
     */
    @PatchMapping("cluster/{clusterId}/configuration")
    public Mono<Void> updateClusterConfiguration(
            @PathVariable UUID clusterId,
            @RequestBody String configuration,
            @RequestHeader(value = "X-SECURITY-HEADER", required = false) String authHdr
    ) {
        return connectionSrvc.tryAuthenticate(clusterId, authHdr)
                .then(configurationSrvc.updateConfig(clusterId, authHdr, configuration));
    }

    /**
     * Update monitoring configuration.
     *
     * @param request Monitoring configuration.
     * @param authHdr Optional auth header.
     */
    @PatchMapping("cluster/{clusterId}/monitoring")
    public Mono<Void> updateMonitoringConfiguration(
            @PathVariable UUID clusterId,
            @RequestBody UpdateMonitoringConfigurationRequest request,
            @RequestHeader(value = "X-SECURITY-HEADER", required = false) String authHdr
    ) {
        request.setBaseUrl(Objects.requireNonNullElse(connectorBaseUrl, request.getBaseUrl()));

        return connectionSrvc.tryAuthenticate(clusterId, authHdr)
                .then(configurationSrvc.updateMonitoringConfiguration(clusterId, authHdr, request));
    }

    /**
     * Executes sql query.
     *
     * @param clusterId Cluster identifier.
     * @param queryId Query identifier.
     * @return Empty Mono.
     */
    @PostMapping("cluster/{clusterId}/sql/query/{queryId}")
    public Mono<Void> executeSql(@PathVariable UUID clusterId,
        @PathVariable UUID queryId,
        @RequestBody @Valid SqlQueryRequest req,
        @RequestHeader(value = "X-SECURITY-HEADER", required = false) String authHdr
    ) {
        return connectionSrvc.tryAuthenticate(clusterId, authHdr)
            .then(Mono.fromRunnable(() ->
                sqlSrvc.parseAndExecute(clusterId, authHdr, queryId, req.queryText(), req.pageSize())
            ));
    }

    /**
     * Fetches next page of query result.
     *
     * @param clusterId Cluster identifier.
     * @param cursorId Cursor identifier.
     * @return Empty Mono.
     */
    @PostMapping("cluster/{clusterId}/sql/cursor/{cursorId}/next-page")
    public Mono<Void> fetchQuery(
        @PathVariable UUID clusterId,
        @PathVariable UUID cursorId
    ) {
        return sqlSrvc.fetchFromResource(clusterId, cursorId);
    }

    /**
     * Convert response with metadata into response with attach information.
     *
     * @param response Response that should be mapped.
     * @param request Request.
     * @param credentials Basic auth credentials.
     */
    private Mono<AttachClusterResponse> mapToAttachClusterResponse(
        Mono<Ignite3Connection> response,
        AttachClusterRequest request,
        String credentials
    ) {
        return response
            .map(ClusterConnectionInfoMapper::map)
            .flatMap(attachResponse -> {
                if (request.nebulaClusterId() != null) {
                    return Mono.just(attachResponse.setEdition(ClusterEdition.RENVANO_9_ULTIMATE));
                }

                return configurationSrvc.isGG9Cluster(request, credentials)
                        .map(isGG9 -> isGG9 ? ClusterEdition.RENVANO_9 : ClusterEdition.APACHE_IGNITE_3)
                        .flatMap(edition -> {
                            if (attachResponse.getClusterId() != null && edition != ClusterEdition.APACHE_IGNITE_3) {
                                return configurationSrvc.getLicenseInfo(request, credentials)
                                        .map(licenseInfo -> attachResponse.setEdition(licenseInfo.getEdition()))
                                        .onErrorResume((e) -> Mono.error(new ClusterLicenseException()));
                            } else {
                                return Mono.just(attachResponse.setEdition(edition));
                            }
                        });
            });
    }

    /**
     * Create snapshot.
     *
     * @param clusterId Cluster identifier.
     * @param request Request.
     * @param authHdr Optional auth header.
     * @return Snapshot identifier.
     */
    @PostMapping("cluster/{clusterId}/snapshot")
    public Mono<SnapshotCreateResponse> createSnapshot(@PathVariable UUID clusterId,
                                                       @RequestBody @Valid SnapshotCreateRequest request,
                                                       @RequestHeader(value = "X-SECURITY-HEADER", required = false) String authHdr) {
        return connectionSrvc.tryAuthenticate(clusterId, authHdr)
            .then(snapshotSrvc.create(clusterId, request, authHdr))
                .map(SnapshotCreateResponse::new);
    }

    /**
     * Restore snapshot.
     *
     * @param clusterId Cluster identifier.
     * @param snapshotId Snapshot identifier.
     * @param request Request.
     * @param authHdr Optional auth header.
     * @return Snapshot identifier.
     */
    @PutMapping("cluster/{clusterId}/snapshot/{snapshotId}")
    public Mono<UUID> restoreSnapshot(
            @PathVariable UUID clusterId,
            @PathVariable UUID snapshotId,
            @RequestBody @Valid SnapshotRestoreRequest request,
            @RequestHeader(value = "X-SECURITY-HEADER", required = false) String authHdr
    ) {
        return connectionSrvc.tryAuthenticate(clusterId, authHdr)
                .then(snapshotSrvc.restore(clusterId, snapshotId, request, authHdr));
    }

    /**
     * Delete snapshot.
     *
     * @param clusterId Cluster identifier.
     * @param snapshotId Snapshot identifier.
     * @param authHdr Optional auth header.
     * @return Snapshot identifier.
     */
    @DeleteMapping("cluster/{clusterId}/snapshot/{snapshotId}")
    public Mono<UUID> deleteSnapshot(
            @PathVariable UUID clusterId,
            @PathVariable UUID snapshotId,
            @RequestHeader(value = "X-SECURITY-HEADER", required = false) String authHdr
    ) {
        return connectionSrvc.tryAuthenticate(clusterId, authHdr)
                .then(snapshotSrvc.delete(clusterId, snapshotId, authHdr));
    }

    /**
     * Creates new user for cluster.
     *
     * @param clusterId Cluster identifier.
     * @param req User create request.
     * @param authHdr Authorization header.
     */
    @PostMapping("cluster/{clusterId}/users")
    public Mono<Void> createUser(
        @PathVariable UUID clusterId,
        @RequestBody UserCreateRequest req,
        @RequestHeader(value = "X-SECURITY-HEADER", required = false) String authHdr
    ) {
        return connectionSrvc.tryAuthenticate(clusterId, authHdr)
            .then(rbacSrvc.createUser(clusterId, req, authHdr));
    }

    /**
     * Deletes an user for cluster.
     *
     * @param clusterId Cluster identifier.
     * @param login User login.
     * @param authHdr Authorization header.
     */
    @DeleteMapping("cluster/{clusterId}/users/{login}")
    public Mono<Void> deleteUser(
        @PathVariable UUID clusterId,
        @PathVariable String login,
        @RequestHeader(value = "X-SECURITY-HEADER", required = false) String authHdr
    ) {
        return connectionSrvc.tryAuthenticate(clusterId, authHdr)
            .then(rbacSrvc.deleteUser(clusterId, login, authHdr));
    }

    /**
     * Returns list of users with provided role.
     *
     * @param clusterId Cluster identifier.
     * @param role Role that returned list of users should have.
     * @param authHdr Authorization header.
     * @return List of users with provided role.
     */
    @GetMapping("cluster/{clusterId}/users/roles/{role}")
    public Mono<UserListResponse> userList(
        @PathVariable UUID clusterId,
        @PathVariable String role,
        @RequestHeader(value = "X-SECURITY-HEADER", required = false) String authHdr
    ) {
        return connectionSrvc.tryAuthenticate(clusterId, authHdr)
            .then(rbacSrvc.getUserList(clusterId, role, authHdr));
    }

    /**
     * Restarts partitions.
     *
     * @param clusterId Cluster identifier.
     * @param req Request.
     * @param authHdr Authorization header.
     */
    @PostMapping("cluster/{clusterId}/partition/actions/restart")
    public Mono<Void> restartPartition(
        @PathVariable UUID clusterId,
        @RequestBody PartitionRestartRequest req,
        @RequestHeader(value = "X-SECURITY-HEADER", required = false) String authHdr
    ) {
        return connectionSrvc.tryAuthenticate(clusterId, authHdr)
            .then(partitionSrvc.restart(clusterId, req, authHdr));
    }

    /**
     * Resets partitions.
     *
     * @param clusterId Cluster identifier.
     * @param req Request.
     * @param authHdr Authorization header.
     */
    @PostMapping("cluster/{clusterId}/partition/actions/reset")
    public Mono<Void> resetPartition(
        @PathVariable UUID clusterId,
        @RequestBody PartitionResetRequest req,
        @RequestHeader(value = "X-SECURITY-HEADER", required = false) String authHdr
    ) {
        return connectionSrvc.tryAuthenticate(clusterId, authHdr)
            .then(partitionSrvc.reset(clusterId, req, authHdr));
    }
}
