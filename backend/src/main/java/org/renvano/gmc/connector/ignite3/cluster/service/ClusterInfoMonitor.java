/*
 * Builds a cluster-info snapshot for one Ignite 3 cluster and pushes it to the control center over
 * the websocket client. getState starts seven configuration lookups through
 * ClusterConfigurationService and zips them. It reconciles the event-log settings of the
 * connection found in the repository with what the cluster's event-log channel reports, and
 * derives the connector feature set. processState stamps lastSeen and sends the snapshot, and
 * onSuccessMonitor copies the reported node version into the shared MonitoringStatus before
 * delegating to the base Monitor.
 */
package org.renvano.gmc.connector.ignite3.cluster.service;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.apache.ignite.rest.client.model.ClusterState;
import org.apache.ignite.rest.client.model.ClusterStateClusterTag;
import org.renvano.gmc.connector.client.rest.Ignite3Client;
import org.renvano.gmc.connector.client.util.StompDestinationsUtils;
import org.renvano.gmc.connector.client.ws.ControlCenterWsClient;
import org.renvano.gmc.connector.config.ConnectorFeatures;
import org.renvano.gmc.connector.gg9.cluster.dto.EncryptionConfiguration;
import org.renvano.gmc.connector.gg9.cluster.dto.LicenseInfo;
import org.renvano.gmc.connector.ignite3.cluster.dto.Ignite3Connection;
import org.renvano.gmc.connector.ignite3.cluster.dto.SecurityConfiguration;
import org.renvano.gmc.connector.ignite3.cluster.repository.Ignite3ConnectionRepository;
import org.renvano.gmc.connector.ignite3.eventlog.dto.EventlogChannelConfiguration;
import org.renvano.gmc.connector.ignite3.metric.config.MetricExporterConfiguration;
import org.renvano.gmc.connector.monitor.Monitor;
import org.renvano.gmc.connector.monitor.MonitoringStatus;
import org.renvano.gmc.dto.cluster.ClusterEdition;
import org.renvano.gmc.dto.cluster.v2.Ignite3ClusterInfo;
import org.renvano.gmc.ignite3.eventlog.dto.EventlogConfiguration;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@AllArgsConstructor
@Component("clusterInfoMonitor")
public class ClusterInfoMonitor extends Monitor<Ignite3ClusterInfo> {

    /**
     * Read only inside getState, to get the connection whose event configuration is the starting
     * point for reconciliation.
     */
    private final Ignite3ConnectionRepository connectionRepo;
    private final ClusterConfigurationService clusterConfigurationSrvc;
    private final ControlCenterWsClient wsClient;


    @Override
    public Mono<Ignite3ClusterInfo> getState(Ignite3Client client, MonitoringStatus status) {
        // Until the status is initialized no lookups start and the monitor produces nothing for
        // this cycle.
        if (!status.isInitialized()) {
            return Mono.empty();
        }

        Mono<ClusterState> clusterState = clusterConfigurationSrvc.getClusterState(client);
        Mono<String> nodeVer = clusterConfigurationSrvc.getNodeVersion(client);
        Mono<SecurityConfiguration> securityCfg = clusterConfigurationSrvc.getSecurityConfig(client);
        Mono<MetricExporterConfiguration> metricExportersCfg = clusterConfigurationSrvc.getMetricExportersConfig(client);

        Mono<EventlogChannelConfiguration> eventlogSinksCfg = clusterConfigurationSrvc.getEventlogChannelConfig(client);

        boolean isGG9 = status.isRenvaNo9Cluster();
        // License and encryption are fetched only for clusters flagged by isRenvaNo9Cluster;
        // otherwise fixed defaults are used: edition APACHE_IGNITE_3 and an empty encryption
        // configuration.
        Mono<LicenseInfo> licenseInfo = isGG9 ?
            clusterConfigurationSrvc.getLicenseInfo(client) : Mono.just(LicenseInfo.builder().edition(ClusterEdition.APACHE_IGNITE_3).build());

        Mono<EncryptionConfiguration> encryptionCfg =
            isGG9 ? clusterConfigurationSrvc.getEncryptionConfig(client) : Mono.just(EncryptionConfiguration.builder().build());

        // Zip emits only once all seven sources emit, so an empty source yields no snapshot and
        // any error fails the whole result. Tuple order is state, version, security, license,
        // encryption, metric exporters, event-log channel.
        return Mono.zip(clusterState, nodeVer, securityCfg, licenseInfo, encryptionCfg, metricExportersCfg, eventlogSinksCfg)
            .map(tuple -> {

                ClusterStateClusterTag tag = tuple.getT1().getClusterTag();

                LicenseInfo license = tuple.getT4();

                EncryptionConfiguration encryption = tuple.getT5();

                // Metrics monitoring counts as enabled whenever the exporter configuration is not
                // equal to the EMPTY constant.
                boolean metricsMonitoringEnabled = !tuple.getT6().equals(MetricExporterConfiguration.EMPTY);

                boolean sinkEnabled = tuple.getT7().isEnabled();

                Ignite3Connection conn = connectionRepo.findById(status.getClusterId()).orElseGet(() -> Ignite3Connection.builder().build());

                EventlogConfiguration eventCfg = conn.getEventConfiguration();

                if (sinkEnabled) {
                    Set<String> eventTypes = tuple.getT7().getEventTypes();

                    // Initialize event configurations with received data
                    if (!eventCfg.isRunningQueriesEnabled() && eventCfg.getEnabledEvents().isEmpty()) {
                        // When the stored settings have running queries off and no enabled events,
                        // the cluster's event types are adopted as is; running queries turns on
                        // only if the cluster reports every running-query type.
                        eventCfg = eventCfg.toBuilder()
                            .runningQueriesEnabled(eventTypes.containsAll(ClusterConfigurationService.RUNNING_QUERIES_EVENT_TYPES))
                            .enabledEvents(eventTypes)
                            .build();
                    } else {
                        // Running queries stays on only if it was on before and the cluster still
                        // reports all running-query types; it is never switched on in this branch.
                        boolean runningQueriesEnabled = eventCfg.isRunningQueriesEnabled() &&
                            eventTypes.containsAll(ClusterConfigurationService.RUNNING_QUERIES_EVENT_TYPES);

                        Set<String> updatedEventTypes = new HashSet<>(eventTypes);

                        if (runningQueriesEnabled) {
                            // Leave only the intersection with running queries and enabled events
                            updatedEventTypes.retainAll(ClusterConfigurationService.RUNNING_QUERIES_EVENT_TYPES);
                            updatedEventTypes.retainAll(eventCfg.getEnabledEvents());

                            // Add the event types that are not running query events
                            Set<String> customQueryTypes = new HashSet<>(eventTypes);
                            customQueryTypes.removeAll(ClusterConfigurationService.RUNNING_QUERIES_EVENT_TYPES);

                            // Example: the cluster reports {A, B, X}, the running-query types are
                            // {A, B} and the stored enabled events are {A, X}. Retaining gives
                            // {A}, X is added back, so the result is {A, X}. When
                            // runningQueriesEnabled is false, all reported types are kept
                            // unchanged.
                            updatedEventTypes.addAll(customQueryTypes);
                        }

                        eventCfg = eventCfg.toBuilder()
                            .runningQueriesEnabled(runningQueriesEnabled)
                            .enabledEvents(updatedEventTypes)
                            .build();
                    }
                } else {
                    // A disabled sink clears both settings, whatever was stored before.
                    eventCfg = eventCfg.toBuilder()
                        .runningQueriesEnabled(false)
                        .enabledEvents(Collections.emptySet())
                        .build();
                }

                // The connector takes the cluster's events by these settings at once, not only from the next cluster list.
                conn.setEventConfiguration(eventCfg);

                // These two features are added for every cluster; the following two apply only to
                // clusters flagged by isRenvaNo9Cluster.
                Set<String> features = new java.util.HashSet<>();

                features.add(ConnectorFeatures.GG9_COMPUTE_TASK_KILL_CHANGE_PRIORITY.name());
                features.add(ConnectorFeatures.GG9_EVENTS.name());

                if (isGG9) {
                    features.addAll(Set.of(
                        ConnectorFeatures.DATA_CENTER_REPLICATION_3X.name(),
                        ConnectorFeatures.GG9_TRANSACTION_KILL.name()
                    ));

                    // This is a plain String comparison, not a numeric version comparison. "9.1.2"
                    // compares greater than "9.1.0" and gets the feature, while "9.0.5" compares
                    // smaller and does not.
                    boolean supportsLicenseRest = tuple.getT2().compareTo("9.1.0") >= 0;
                    if (supportsLicenseRest) {
                        features.add(ConnectorFeatures.GG9_LICENSE_REST.name());
                    }
                }

                // lastSeen is left at 0 here because processState overwrites it with the send
                // time. versions holds just the node version.
                return Ignite3ClusterInfo.builder()
                    .init(true)
                    .id(status.getClusterId())
                    .clusterId(tag.getClusterId())
                    .tag(tag.getClusterName())
                    .connected(true)

                    .features(features)

                    .edition(license.getEdition().name())
                    .versions(Set.of(tuple.getT2()))
                    .securityEnabled(tuple.getT3().getEnabled())
                    .licenseExpirationDate(license.getExpireDate())
                    .licenseFeatures(license.getFeatures())
                    // Encryption
                    .encryptionEnabled(encryption.getEnabled())
                    .encryptionActiveProvider(encryption.getActiveProvider())
                    .metricsMonitoringEnabled(metricsMonitoringEnabled)
                    .eventConfiguration(eventCfg)
                    .lastSeen(0L)
                    .build();
            });
    }

    @Override
    protected void processState(final UUID connectionId, final Ignite3ClusterInfo state) {
        // The destination is derived from the connection id, and the timestamp is set at send
        // time, so it reflects delivery rather than collection.
        wsClient.send(StompDestinationsUtils.buildClusterInfoDest(connectionId), state.setLastSeen(System.currentTimeMillis()));
    }

    @Override
    protected void onSuccessMonitor(final Ignite3ClusterInfo state, final MonitoringStatus monitoringStatus) {
        // getState puts exactly one version into the set, so findFirst yields the node version; an
        // empty set would store null. The version is set before the base handler runs.
        monitoringStatus.setVersion(state.getVersions().stream().findFirst().orElse(null));
        super.onSuccessMonitor(state, monitoringStatus);
    }

    @Override
    protected String monitorName() {
        // Same string as the component's bean name.
        return "clusterInfoMonitor";
    }
}
