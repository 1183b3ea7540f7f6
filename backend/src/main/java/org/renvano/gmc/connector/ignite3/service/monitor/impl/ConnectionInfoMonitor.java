/*
 * Works out whether a cluster connection is alive and initialized, and which edition and license
 * features it has. The result is published, and the same result is written back into the shared
 * MonitoringStatus. getState looks up the stored connection and converts it with
 * toClusterConnection. For connected clusters it then detects the edition and, when the cluster is
 * initialized and not Apache Ignite 3, reads its license. onSuccessMonitor copies connected,
 * initialized, edition and features into the status before delegating to the base class.
 * processState starts metric pulling for ready clusters and sends the state.
 */
package org.renvano.gmc.connector.ignite3.service.monitor.impl;

import java.time.Clock;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.connector.ignite3.client.Ignite3Client;
import org.renvano.gmc.connector.ignite3.config.ClusterMonitoringProperties;
import org.renvano.gmc.connector.ignite3.domain.Ignite3Connection;
import org.renvano.gmc.connector.ignite3.metric.service.MetricSenderService;
import org.renvano.gmc.connector.ignite3.service.ClusterConfigurationService;
import org.renvano.gmc.connector.ignite3.service.ClusterConnectionService;
import org.renvano.gmc.connector.ignite3.service.monitor.Monitor;
import org.renvano.gmc.connector.ignite3.service.monitor.MonitoringStatus;
import org.renvano.gmc.connector.ignite3.service.monitor.dto.ClusterConnectionInfo;
import org.renvano.gmc.connector.ignite3.transport.ControlCenterWsClient;
import org.renvano.gmc.connector.ignite3.utils.StompDestinationsUtils;
import org.renvano.gmc.dto.cluster.ClusterEdition;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Cluster connection info monitor.
 */
@Component("connectionMonitor")
@RequiredArgsConstructor
public class ConnectionInfoMonitor extends Monitor<ClusterConnectionInfo> {
    private final ClusterConnectionService connectionSrvc;
    private final ClusterConfigurationService configurationSrvc;
    private final MetricSenderService metricSndSrvc;
    private final ClusterMonitoringProperties clusterMonitoringProps;
    private final ControlCenterWsClient wsClient;
    private final Clock clock;

    /** {@inheritDoc} */
    @Override protected Mono<ClusterConnectionInfo> getState(Ignite3Client client, MonitoringStatus status) {
        // An empty lookup by cluster id yields an empty state. A disconnected connection passes
        // through with no edition set, and only a connected one is probed for its edition.
        return connectionSrvc.getClusterConnectionByClusterId(status.getClusterId())
                .map(this::toClusterConnection)
                .flatMap(connection -> connection.isConnected() ?
                        configurationSrvc.isGG9Cluster(client)
                                .map((isGG9) -> isGG9 ? ClusterEdition.RENVANO_9 : ClusterEdition.APACHE_IGNITE_3)
                                .flatMap(edition -> {
                                    // License info is fetched only for initialized non-Apache
                                    // clusters. An uninitialized RenvaNo9 cluster just gets the
                                    // RENVANO_9 edition and no features.
                                    if (connection.isInit() && edition != ClusterEdition.APACHE_IGNITE_3)
                                        return configurationSrvc.getLicenseInfo(client)
                                                .flatMap(licenseInfo -> Mono.just(connection
                                                        .setEdition(licenseInfo.getEdition())
                                                        .setFeatures(Set.copyOf(licenseInfo.getFeatures()))))
                                                .onErrorResume(e -> Mono.just(connection.setConnected(false).setEdition(ClusterEdition.RENVANO_9)));
                                    else
                                        return Mono.just(connection.setEdition(edition));
                                }) : Mono.just(connection));
    }

    /** {@inheritDoc} */
    @Override protected void processState(UUID connectionId, ClusterConnectionInfo state) {
        // Metric pulling is subscribed only for clusters that are both connected and initialized.
        if (state.isConnected() && state.isInit())
            metricSndSrvc.subscribeOnMetricsPull(state.getClusterId());

        // Unlike the other monitors, this destination is built from the state's cluster id rather
        // than from connectionId.
        wsClient.send(StompDestinationsUtils.buildClusterConnectionDest(state.getClusterId()), state);
    }

    /**
     * Convert internal connection object to shared data object (dto).
     *
     * @param connection - ignite3 connection.
     * @return - cluster connection info data object.
     */
    public ClusterConnectionInfo toClusterConnection(Ignite3Connection connection) {
        long lastConnectionUpdate = connection.getLastConnectionUpdate();

        // A connection counts as connected while its attempt count is at most the configured
        // heartbeat retry limit. With a limit of 3, three attempts is still connected and four is
        // not.
        boolean clusterConnected = connection.getAttempts() <= clusterMonitoringProps.getHeartbeatMaxRetryAttempt();

        return new ClusterConnectionInfo()
                .setClusterId(connection.getId())
                .setConnected(clusterConnected)
                .setInit(connection.isInitialized())
                .setLastConnectionUpdate(lastConnectionUpdate);
    }

    /** {@inheritDoc} */
    @Override protected void onSuccessMonitor(ClusterConnectionInfo state, MonitoringStatus monitoringStatus) {
        // The initialized flag written here is the one ClusterInfoMonitor checks before fetching
        // cluster info. The status is updated before the base handling runs.
        monitoringStatus.setConnected(state.isConnected());
        monitoringStatus.setInitialized(state.isInit());
        monitoringStatus.setEdition(state.getEdition());
        monitoringStatus.setFeatures(state.getFeatures());

        super.onSuccessMonitor(state, monitoringStatus);
    }

    /** {@inheritDoc} */
    @Override protected String monitorName() {
        return "connectionMonitor";
    }
}
