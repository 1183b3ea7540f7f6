package org.renvano.gmc.connector.ignite3.cluster.controller;

import jakarta.validation.Valid;

import java.util.Objects;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.api.client.connector.ignite3.exception.ClusterLicenseException;
import org.renvano.gmc.api.client.connector.ignite3.message.AttachClusterRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.AttachClusterResponse;
import org.renvano.gmc.api.client.connector.ignite3.message.InitClusterRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.UpdateMonitoringConfigurationRequest;
import org.renvano.gmc.connector.ignite3.cluster.dto.Ignite3Connection;
import org.renvano.gmc.connector.ignite3.cluster.mapper.ClusterConnectionInfoMapper;
import org.renvano.gmc.connector.ignite3.cluster.mapper.InitClusterMapper;
import org.renvano.gmc.connector.ignite3.cluster.service.ClusterConfigurationService;
import org.renvano.gmc.connector.ignite3.cluster.service.ClusterConnectionService;
import org.renvano.gmc.dto.cluster.ClusterEdition;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

/**
 * Cluster connection controller.
 */
@SuppressWarnings("ReactiveStreamsUnusedPublisher")
@RequestMapping(value = "/gateway/ignite3/api/v1/")
@RestController
@RequiredArgsConstructor
public class ClusterConnectorController {
    /** Connector base URL override, {@code null} if not configured. */
    @Value("${connector.base-url:#{null}}")
    private volatile String connectorBaseUrl;

    /** The cluster connection service. */
    private final ClusterConnectionService connectionSrvc;

    /** The cluster configuration service. */
    private final ClusterConfigurationService configurationSrvc;

    /** Cluster initialization request mapper. */
    private final InitClusterMapper initClusterMapper;

    /**
     * Logs into the cluster.
     */
    @PostMapping("login")
    public Mono<String> login(
        @RequestParam UUID clusterId,
        @RequestHeader("X-SECURITY-HEADER") String basicAuthHdr
    ) {
        return connectionSrvc.login(clusterId, basicAuthHdr);
    }

    /**
     * @param credentials the HTTP header to authenticate connection to the cluster.
     * @param request Connection request.
     * @return Cluster connection info.
     */
    @PostMapping("preview")
    public Mono<AttachClusterResponse> getClusterConnectionPreview(
        @RequestHeader(value = "X-SECURITY-HEADER", required = false) String credentials,
        @RequestBody AttachClusterRequest request
    ) {
        return mapToAttachClusterResponse(
            connectionSrvc.getClusterConnectionPreview(request, credentials),
            request,
            credentials);
    }

    /**
     * @param clusterId Cluster Id.
     * @param req Cluster initialization request.
     */
    @PostMapping("cluster/{clusterId}/init")
    public Mono<Void> init(@PathVariable UUID clusterId, @RequestBody @Valid InitClusterRequest req) {
        UpdateMonitoringConfigurationRequest monitoringCfg = req.getMonitoringConfiguration();

        // Override connector base url (only if configured).
        monitoringCfg.setBaseUrl(Objects.requireNonNullElse(connectorBaseUrl, monitoringCfg.getBaseUrl()));

        return connectionSrvc.initCluster(clusterId, initClusterMapper.map(clusterId, req));
    }

    /**
     * @param clusterId Cluster id.
     * @param authHdr the HTTP header to authenticate connection to the cluster.
     * @return Cluster configuration.
     */
    @GetMapping("cluster/{clusterId}/configuration")
    public Mono<String> getClusterConfiguration(
        @PathVariable UUID clusterId,
        @RequestHeader(value = "X-SECURITY-HEADER", required = false) String authHdr
    ) {
        return connectionSrvc
            .tryAuthenticate(clusterId, authHdr)
            .then(configurationSrvc.getConfig(clusterId, authHdr));
    }

    /**
     * @param clusterId Cluster id.
     * @param configuration Cluster configuration.
     * @param authHdr the HTTP header to authenticate connection to the cluster.
     */
    @PatchMapping("cluster/{clusterId}/configuration")
    public Mono<Void> updateClusterConfiguration(
        @PathVariable UUID clusterId,
        @RequestBody String configuration,
        @RequestHeader(value = "X-SECURITY-HEADER", required = false) String authHdr
    ) {
        return connectionSrvc
            .tryAuthenticate(clusterId, authHdr)
            .then(configurationSrvc.updateConfig(clusterId, authHdr, configuration));
    }

    /**
     * @param clusterId Cluster id.
     * @param req New configuration of cluster monitoring service.
     * @param authHdr the HTTP header to authenticate connection to the cluster.
     */
    @PatchMapping("cluster/{clusterId}/monitoring")
    public Mono<Void> updateMonitoringConfiguration(
        @PathVariable UUID clusterId,
        @RequestBody UpdateMonitoringConfigurationRequest req,
        @RequestHeader(value = "X-SECURITY-HEADER", required = false) String authHdr
    ) {
        // Override connector base url (only if configured).
        req.setBaseUrl(Objects.requireNonNullElse(connectorBaseUrl, req.getBaseUrl()));

        return connectionSrvc
            .tryAuthenticate(clusterId, authHdr)
            .then(configurationSrvc.updateMonitoringConfiguration(clusterId, authHdr, req));
    }

    /**
     * Maps {@link Ignite3Connection} to {@link AttachClusterResponse}
     */
    private Mono<AttachClusterResponse> mapToAttachClusterResponse(Mono<Ignite3Connection> response, AttachClusterRequest request, String credentials) {
        return response
            .map(ClusterConnectionInfoMapper::map)
            .flatMap(attachResponse -> {
                // Assume GG9 Ultimate cluster when a Nebula cluster id is given.
                if (request.nebulaClusterId() != null)
                    return Mono.just(attachResponse.setEdition(ClusterEdition.RENVANO_9_ULTIMATE));

                return configurationSrvc
                    .isGG9Cluster(request, credentials)
                    .map(isGG9 -> isGG9 ? ClusterEdition.RENVANO_9 : ClusterEdition.APACHE_IGNITE_3)
                    .flatMap(edition -> {
                        // License info is only requested for RenvaNo 9 clusters that have a cluster id.
                        if (attachResponse.getClusterId() != null && edition != ClusterEdition.APACHE_IGNITE_3) {
                            return configurationSrvc
                                .getLicenseInfo(request, credentials)
                                .map(licenseInfo -> attachResponse.setEdition(licenseInfo.getEdition()))
                                .onErrorResume(e -> Mono.error(new ClusterLicenseException()));
                        }

                        return Mono.just(attachResponse.setEdition(edition));
                    });
            });
    }
}
