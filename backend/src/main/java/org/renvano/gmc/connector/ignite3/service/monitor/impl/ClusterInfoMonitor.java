/*
 * Gathers a summary of an initialized cluster and pushes it to the control center over the
 * websocket client. getState runs seven service queries: cluster state, node version, security,
 * metric exporters, event log channels, and, for RenvaNo9 clusters only, license and encryption.
 * It zips their results into one Ignite3ClusterInfo. The shared MonitoringStatus decides both
 * whether anything is fetched and which queries run. processState stamps the send time on the
 * result and publishes it to a destination keyed by the connection id.
 */
package org.renvano.gmc.connector.ignite3.service.monitor.impl;

import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.apache.ignite.rest.client.model.ClusterState;
import org.apache.ignite.rest.client.model.ClusterStateClusterTag;
import org.renvano.gmc.connector.ignite3.client.Ignite3Client;
import org.renvano.gmc.connector.ignite3.domain.cluster.EncryptionConfiguration;
import org.renvano.gmc.connector.ignite3.domain.cluster.EventlogChannelConfiguration;
import org.renvano.gmc.connector.ignite3.domain.cluster.LicenseInfo;
import org.renvano.gmc.connector.ignite3.domain.cluster.MetricExporterConfiguration;
import org.renvano.gmc.connector.ignite3.domain.cluster.SecurityConfiguration;
import org.renvano.gmc.connector.ignite3.service.ClusterConfigurationService;
import org.renvano.gmc.connector.ignite3.service.monitor.Monitor;
import org.renvano.gmc.connector.ignite3.service.monitor.MonitoringStatus;
import org.renvano.gmc.connector.ignite3.transport.ControlCenterWsClient;
import org.renvano.gmc.connector.ignite3.utils.StompDestinationsUtils;
import org.renvano.gmc.dto.cluster.ClusterEdition;
import org.renvano.gmc.dto.cluster.v2.Ignite3ClusterInfo;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Cluster information monitor.
 */
@Component("clusterInfoMonitor")
@RequiredArgsConstructor
public class ClusterInfoMonitor extends Monitor<Ignite3ClusterInfo> {
    private final ClusterConfigurationService clusterConfigurationSrvc;
    private final ControlCenterWsClient wsClient;

    /** {@inheritDoc} */
    @Override protected Mono<Ignite3ClusterInfo> getState(Ignite3Client client, MonitoringStatus status) {
        // Returns an empty Mono until the status reports the cluster as initialized, so no cluster
        // queries are issued before that.
        if (!status.isInitialized())
            return Mono.empty();

        Mono<ClusterState> clusterState = clusterConfigurationSrvc.getClusterState(client);

        Mono<String> nodeVer = clusterConfigurationSrvc.getNodeVersion(client);

        Mono<SecurityConfiguration> securityCfg = clusterConfigurationSrvc.getSecurityConfig(client);

        Mono<MetricExporterConfiguration> metricExportersCfg = clusterConfigurationSrvc.getMetricExportersConfig(client);

        Mono<EventlogChannelConfiguration> eventlogSinksCfg = clusterConfigurationSrvc.getEventlogChannelConfig(client);

        boolean isGG9 = status.isRenvaNo9Cluster();

        // Only clusters flagged as RenvaNo9 query license and encryption. Other clusters get a
        // fixed license with APACHE_IGNITE_3 edition and an encryption configuration with builder
        // defaults, so the zip below always has seven sources.
        Mono<LicenseInfo> licenseInfo = isGG9 ?
            clusterConfigurationSrvc.getLicenseInfo(client) :
            Mono.just(LicenseInfo.builder().edition(ClusterEdition.APACHE_IGNITE_3).build());

        Mono<EncryptionConfiguration> encryptionCfg = isGG9 ?
            clusterConfigurationSrvc.getEncryptionConfig(client) :
            Mono.just(EncryptionConfiguration.builder().build());

        // Mono.zip emits only when all seven sources emit. If any one completes empty, the whole
        // result is empty, and an error from any one fails it. Tuple positions follow the argument
        // order here, not the declaration order above: T4 is the license, T5 encryption, T6 metric
        // exporters, T7 event log channels.
        return Mono.zip(clusterState, nodeVer, securityCfg, licenseInfo, encryptionCfg, metricExportersCfg, eventlogSinksCfg)
            .map((tuple ->
            {
                ClusterStateClusterTag tag = tuple.getT1().getClusterTag();

                LicenseInfo license = tuple.getT4();

                EncryptionConfiguration encryption = tuple.getT5();

                // Metrics monitoring counts as enabled whenever the exporter configuration is not
                // equal to MetricExporterConfiguration.EMPTY.
                boolean metricsMonitoringEnabled = !tuple.getT6().equals(MetricExporterConfiguration.EMPTY);

                Boolean runningQueriesMonitoringEnabled = tuple.getT7().getEnabled();

                // lastSeen starts at 0 and is overwritten with the current time in processState.
                // init and connected are set to true because this point is reached only for
                // initialized clusters whose queries all answered.
                return Ignite3ClusterInfo.builder()
                        .init(true)
                        .id(status.getClusterId())
                        .clusterId(tag.getClusterId())
                        .tag(tag.getClusterName())
                        .connected(true)
                        .edition(license.getEdition().name())
                        .versions(Set.of(tuple.getT2()))
                        .securityEnabled(tuple.getT3().getEnabled())
                        .licenseExpirationDate(license.getExpireDate())
                        .licenseFeatures(license.getFeatures())
                        .encryptionEnabled(encryption.getEnabled())
                        .encryptionActiveProvider(encryption.getActiveProvider())
                        .metricsMonitoringEnabled(metricsMonitoringEnabled)
                        .runningQueriesMonitoringEnabled(runningQueriesMonitoringEnabled)
                        .lastSeen(0L)
                        .build();
            }));
    }

    /** {@inheritDoc} */
    @Override protected void processState(UUID connectionId, Ignite3ClusterInfo state) {
        // Sets lastSeen on the state object itself just before sending, then publishes it to the
        // cluster-info destination for this connection id.
        wsClient.send(StompDestinationsUtils.buildClusterInfoDest(connectionId), state.setLastSeen(System.currentTimeMillis()));
    }

    /** {@inheritDoc} */
    @Override protected String monitorName() {
        return "clusterInfoMonitor";
    }
}
