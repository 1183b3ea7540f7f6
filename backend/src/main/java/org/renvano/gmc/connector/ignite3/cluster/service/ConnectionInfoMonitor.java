/*
 * Builds a connection-state snapshot for one monitored cluster, publishes it over the web socket
 * and copies it into the shared monitoring status. getState looks up the stored connection by
 * cluster id and turns it into a ClusterConnectionInfo. For connected clusters it then asks the
 * cluster for its edition, and for initialized clusters that are not Apache Ignite 3 it also
 * fetches license edition and features. processState starts metric pulling for connected,
 * initialized clusters and sends the state in every case. onSuccessMonitor writes the connected,
 * initialized, edition and features values onto the MonitoringStatus.
 */
package org.renvano.gmc.connector.ignite3.cluster.service;

import java.time.Clock;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.connector.client.rest.Ignite3Client;
import org.renvano.gmc.connector.client.util.StompDestinationsUtils;
import org.renvano.gmc.connector.client.ws.ControlCenterWsClient;
import org.renvano.gmc.connector.config.ClusterMonitoringProperties;
import org.renvano.gmc.connector.ignite3.cluster.dto.ClusterConnectionInfo;
import org.renvano.gmc.connector.ignite3.cluster.dto.Ignite3Connection;
import org.renvano.gmc.connector.ignite3.metric.service.MetricSenderService;
import org.renvano.gmc.connector.monitor.Monitor;
import org.renvano.gmc.connector.monitor.MonitoringStatus;
import org.renvano.gmc.dto.cluster.ClusterEdition;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@RequiredArgsConstructor
@Component("connectionMonitor")
public class ConnectionInfoMonitor extends Monitor<ClusterConnectionInfo> {

    private final ClusterConnectionService connectionSrvc;

    private final ClusterConfigurationService configurationSrvc;

    private final MetricSenderService metricSndSrvc;

    private final ClusterMonitoringProperties clusterMonitoringProps;

    private final ControlCenterWsClient wsClient;

    @SuppressWarnings("unused")
    private final Clock clock;

    @Override
    public Mono<ClusterConnectionInfo> getState(Ignite3Client client, MonitoringStatus status) {
        // The chain runs in three steps: load the stored connection, derive connected and
        // initialized from it, then add edition data. A disconnected cluster is returned as it is,
        // with no edition set, so no request is sent to it.
        return connectionSrvc.getClusterConnectionByClusterId(status.getClusterId())
                .map(this::toClusterConnection)
                .flatMap(connection ->
                    // skip remote request to check license for disconnected clusters
                    !connection.isConnected() ? Mono.just(connection) :
                        // ask the cluster whether it is RenvaNo 9 to identify the type of cluster
                        configurationSrvc.isGG9Cluster(client)
                        .map(isGG9 -> isGG9 ? ClusterEdition.RENVANO_9 : ClusterEdition.APACHE_IGNITE_3)
                        .flatMap(edition -> {
                            // Only initialized clusters that report the RenvaNo 9 edition reach
                            // the license lookup. Uninitialized clusters and Apache Ignite 3
                            // clusters keep just the detected edition and no features.
                            if (connection.isInit() && edition != ClusterEdition.APACHE_IGNITE_3) {
                                // The edition from the license replaces the detected one, and the
                                // features are copied into an immutable set. Any error inside this
                                // chain is caught by onErrorResume below, so the monitor always
                                // emits a state.
                                return configurationSrvc.getLicenseInfo(client)
                                        .flatMap(licenseInfo -> Mono.just(
                                                connection
                                                        .setEdition(licenseInfo.getEdition())
                                                        .setFeatures(Set.copyOf(licenseInfo.getFeatures()))))
                                        .onErrorResume(e -> Mono.just(
                                                // if the license information can't be fetched, report the cluster
                                                // as disconnected instead of failing the monitor
                                                connection.setConnected(false).setEdition(ClusterEdition.RENVANO_9)));
                            }
                            // Reached for uninitialized clusters and for Apache Ignite 3 clusters,
                            // which get the detected edition only.
                            return Mono.just(connection.setEdition(edition));
                        })
                );
    }

    @Override
    protected void processState(UUID connectionId, ClusterConnectionInfo state) {
        // Metric pulling is requested only when the cluster is both reachable and initialized, and
        // the request is repeated each time a state is processed.
        if (state.isConnected() && state.isInit()) {
            metricSndSrvc.subscribeOnMetricsPull(state.getClusterId());
        }

        // Sent whether connected or not, so web socket subscribers also receive disconnected
        // states.
        wsClient.send(StompDestinationsUtils.buildClusterConnectionDest(state.getClusterId()), state);
    }

    /**
     * Works only from the stored connection record; edition and features are filled in later by
     * getState.
     */
    public ClusterConnectionInfo toClusterConnection(Ignite3Connection connection) {
        long lastConnectionUpdate = connection.getLastConnectionUpdate();
        // A cluster still counts as connected until its failed attempts exceed the limit. For
        // example, with a limit of 3, 3 attempts means connected and 4 means disconnected.
        boolean clusterConnected = connection.getAttempts() <= clusterMonitoringProps.getHeartbeatMaxRetryAttempt();

        return new ClusterConnectionInfo()
                .setClusterId(connection.getId())
                .setConnected(clusterConnected)
                .setInit(connection.isInitialized())
                .setLastConnectionUpdate(lastConnectionUpdate);
    }

    @Override
    protected void onSuccessMonitor(ClusterConnectionInfo state, MonitoringStatus monitoringStatus) {
        // These values are copied before the base implementation runs, so the status already holds
        // them when it does.
        monitoringStatus.setConnected(state.isConnected());
        monitoringStatus.setInitialized(state.isInit());
        monitoringStatus.setEdition(state.getEdition());
        monitoringStatus.setFeatures(state.getFeatures());
        super.onSuccessMonitor(state, monitoringStatus);
    }

    @Override
    protected String monitorName() {
        // Same string as the bean name given in @Component.
        return "connectionMonitor";
    }
}
