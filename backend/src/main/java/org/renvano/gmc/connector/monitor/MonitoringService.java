/*
 * Periodically runs a fixed chain of per-cluster monitors over every known cluster connection
 * while the control-center websocket is connected. A Reactor interval ticks and pulls all
 * clusters, then fans them out in parallel on a dedicated scheduler. Each cluster id goes through
 * monitorCluster, which passes one MonitoringStatus through the connection, topology, cluster
 * info, partition, table, zone, snapshot, local partition, metric, deployment unit and replication
 * monitors in that order. A shared map of per-cluster AtomicBoolean flags stops a new run for a
 * cluster whose previous run has not finished. Websocket status changes evict monitor state on
 * disconnect and resubscribe on connect.
 */
package org.renvano.gmc.connector.monitor;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.renvano.gmc.connector.client.rest.SharedIgnite3Client;
import org.renvano.gmc.connector.client.util.AsyncCloseable;
import org.renvano.gmc.connector.client.ws.ControlCenterWsClient;
import org.renvano.gmc.connector.client.ws.WebSocketConnectionStatus;
import org.renvano.gmc.connector.compatibility.CompatibilityStrategyProvider;
import org.renvano.gmc.connector.config.ClusterMonitoringProperties;
import org.renvano.gmc.connector.gg9.replication.service.ReplicationMonitor;
import org.renvano.gmc.connector.gg9.snapshot.service.SnapshotOperationsMonitor;
import org.renvano.gmc.connector.ignite3.action.service.ConnectorActionService;
import org.renvano.gmc.connector.ignite3.cluster.dto.Ignite3Connection;
import org.renvano.gmc.connector.ignite3.cluster.repository.Ignite3ConnectionRepository;
import org.renvano.gmc.connector.ignite3.cluster.service.ClusterConnectionService;
import org.renvano.gmc.connector.ignite3.cluster.service.ClusterInfoMonitor;
import org.renvano.gmc.connector.ignite3.cluster.service.ConnectionInfoMonitor;
import org.renvano.gmc.connector.ignite3.deployunit.service.DeploymentUnitsMonitor;
import org.renvano.gmc.connector.ignite3.metric.service.MetricMonitor;
import org.renvano.gmc.connector.ignite3.metric.service.MetricSenderService;
import org.renvano.gmc.connector.ignite3.partition.service.GlobalPartitionStatesMonitor;
import org.renvano.gmc.connector.ignite3.partition.service.LocalPartitionStatesMonitor;
import org.renvano.gmc.connector.ignite3.table.service.TableInfoMonitor;
import org.renvano.gmc.connector.ignite3.table.service.ZoneMonitor;
import org.renvano.gmc.connector.ignite3.topology.service.TopologyMonitor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

/**
 * The bean exists only when connector.cluster.monitoring.enabled is "true" or not set at all.
 */
@ConditionalOnProperty(name = "connector.cluster.monitoring.enabled", havingValue = "true", matchIfMissing = true)
@lombok.extern.slf4j.Slf4j
@lombok.RequiredArgsConstructor
@Service
public class MonitoringService {
    /**
     * Per-cluster in-flight flags: true while a monitorCluster run for that id is active, reset by
     * doFinally or by the catch block.
     */
    private final ConcurrentMap<UUID, AtomicBoolean> monitoringStatus = new ConcurrentHashMap<>();

    private final ControlCenterWsClient wsClient;

    private final ClusterConnectionService connectionService;

    private final ClusterMonitoringProperties clusterMonitoringProps;

    @Qualifier("connectionMonitor")
    private final ConnectionInfoMonitor connInfoMonitor;

    @Qualifier("clusterInfoMonitor")
    private final ClusterInfoMonitor clusterInfoMonitor;

    @Qualifier("topologyMonitor")
    private final TopologyMonitor topologyMonitor;

    @Qualifier("globalPartitionStatesMonitor")
    private final GlobalPartitionStatesMonitor globalPartitionStatesMonitor;

    @Qualifier("localPartitionStatesMonitor")
    private final LocalPartitionStatesMonitor localPartitionStatesMonitor;

    @Qualifier("zoneMonitor")
    private final ZoneMonitor zoneMonitor;

    @Qualifier("tableInfosMonitor")
    private final TableInfoMonitor tableInfoMonitor;

    @Qualifier("snapshotOperationsMonitor")
    private final SnapshotOperationsMonitor snapshotOperationsMonitor;

    @Qualifier("metricsMonitor")
    private final MetricMonitor metricMonitor;

    @Qualifier("deploymentUnitsMonitor")
    private final DeploymentUnitsMonitor deploymentUnitsMonitor;

    @Qualifier("replicationsMonitor")
    private final ReplicationMonitor replicationsMonitor;

    /**
     * All Monitor beans; used here only to evict per-cluster state, while the explicit chain below
     * decides which monitors run.
     */
    private final List<Monitor> monitors;

    /**
     * Parallel rails run on this scheduler, so cluster runs do not block the interval thread.
     */
    @Qualifier("monitoringScheduler")
    private final Scheduler scheduler;

    private final MetricSenderService metricSndSrvc;

    private final ConnectorActionService actionsSrvc;

    /** Connections repository. */
    private final Ignite3ConnectionRepository connectionRepository;

    /** Version compatibility strategy provider. */
    private final CompatibilityStrategyProvider compatibilityStrategyProvider;

    /** Monitoring disposable. */
    private Disposable disposable;

    /**
     * start Monitoring all the connection.
     */
    @PostConstruct
    protected synchronized void startMonitoring() {
        // The listener is added on every call of startMonitoring, including calls made through
        // enableMonitoring.
        wsClient.onConnectionStatusChanged((status, s) -> {
            if (status == WebSocketConnectionStatus.DISCONNECTED) {
                // On disconnect, each monitor drops its state for every cluster that
                // clearConnections returns, so later runs do not reuse stale data.
                connectionRepository.clearConnections()
                    .forEach(cluster -> monitors.forEach(monitor -> monitor.evictMonitorState(cluster.getId())));
            }

            if (status == WebSocketConnectionStatus.CONNECTED) {
                // On connect, connection and action subscriptions are renewed, and all metric
                // subscriptions are dropped.
                connectionRepository.subscribe();
                actionsSrvc.subscribe();
                metricSndSrvc.unsubscribeAll();
            }
        });

        // Any earlier pipeline is disposed first, so calling start again does not leave two
        // intervals running.
        disableMonitoring();

        // The interval is in milliseconds: a value of 5000 gives one tick every 5 s. Ticks that
        // arrive while the websocket is not CONNECTED are dropped, not queued.
        disposable = Flux.interval(Duration.ofMillis(clusterMonitoringProps.getInterval()))
            .filter((tick) -> (wsClient.getState() == WebSocketConnectionStatus.CONNECTED))
            .flatMap(tick -> Flux.fromIterable(connectionService.getAllClusters()))
            .onErrorResume(e -> {
                // This replaces the failed sequence with an empty one, so the pipeline completes
                // instead of erroring; no further ticks run until startMonitoring builds a new
                // pipeline.
                log.error("Failed to monitor clusters.", e);

                return Flux.empty();
            })
            .parallel().runOn(scheduler)
            .map(Ignite3Connection::getId)
            .flatMap(this::monitorCluster)
            .subscribe((result) -> {
                // The level check skips building the status string when trace logging is off.
                if (log.isTraceEnabled())
                    log.trace("Finished monitoring for cluster[id={}]. Cluster monitoring result: {}", result.getClusterId(), result);
            }, (error) -> {
                // This is reached only by errors not handled upstream, because monitorCluster
                // turns its own failures into a status.
                log.error("Cluster monitoring failed", error);
            });
    }

    /**
     * stop Monitoring all the connection.
     */
    @PreDestroy
    protected void stopMonitoring() {
        // Only the interval pipeline is disposed; the websocket listener stays registered.
        disableMonitoring();
    }

    /**
     * enable monitoring all the connection.
     */
    synchronized public void enableMonitoring() {
        // Disposes the current pipeline, then builds a new one and adds one more websocket
        // listener.
        startMonitoring();
    }

    /** disable monitoring all the connection. */
    synchronized public void disableMonitoring() {
        // Does nothing if monitoring was never started or is already disposed.
        if (disposable != null && !disposable.isDisposed())
            disposable.dispose();
    }

    /**
     * Run cluster monitoring once.
     *
     * @param connectionId Connection id to monitor.
     */
    public Mono<MonitoringStatus> monitorCluster(UUID connectionId) {
        // The map lookup and getOrCreateConnectorClient run now, while the Mono is built, so their
        // exceptions land in the catch below rather than in onErrorResume.
        try {
            // Set monitoring flag by default. Will return false, if already monitoring.
            AtomicBoolean isBeingMonitored = monitoringStatus.computeIfAbsent(connectionId, (id) -> new AtomicBoolean(false));
            // This single status object travels along the whole chain and is returned when the
            // chain ends early.
            MonitoringStatus monitoringStatus = new MonitoringStatus(connectionId);

            // Claims the cluster by flipping false to true. With a 1 s interval and a 10 s run,
            // the next nine ticks find true and return a status with no monitor results.
            if (!isBeingMonitored.compareAndSet(false, true)) {
                log.warn("Cluster already is being monitored. Ignoring cluster: {}", connectionId);

                return Mono.just(monitoringStatus);
            }

            if (log.isTraceEnabled())
                log.trace("Starting monitoring for cluster: {}", connectionId);

            // usingWhen wraps the client in SharedIgnite3Client and calls closeAsync when the
            // chain completes, fails, times out or is cancelled. The Mono.just argument is
            // evaluated eagerly, inside the try.
            return Mono.usingWhen(Mono.just(connectionService.getOrCreateConnectorClient(connectionId)).map(SharedIgnite3Client::new), client ->
                Mono.from(connInfoMonitor.triggerMonitor(client, monitoringStatus)).flatMap(res -> {
                    // If the cluster is unreachable, every monitor's state for it is evicted and
                    // the chain ends empty; switchIfEmpty then returns the original status.
                    if (!res.isConnected()) {
                        // Evict monitor states of all monitors.
                        monitors.forEach(monitor -> monitor.evictMonitorState(connectionId));

                        return Mono.empty();
                    }

                    // Topology runs only for connected clusters, after which cluster info fills in
                    // the initialized flag.
                    return topologyMonitor.triggerMonitor(client, res);
                })
                    .flatMap(res -> clusterInfoMonitor.triggerMonitor(client, res))
                    .flatMap(res -> {

                        // For an uninitialized cluster the remaining monitors are skipped, and the
                        // status is returned through switchIfEmpty.
                        if (!res.isInitialized())
                            return Mono.empty();

                        return Mono.just(res);
                    })
                    .flatMap(res -> globalPartitionStatesMonitor.triggerMonitor(client, res))
                    .flatMap(res -> tableInfoMonitor.triggerMonitor(client, res))
                    .flatMap(res -> zoneMonitor.triggerMonitor(client, res))
                    .flatMap(res -> snapshotOperationsMonitor.triggerMonitor(client, res))
                    .flatMap(res -> localPartitionStatesMonitor.triggerMonitor(client, res))
                    .flatMap(res -> metricMonitor.triggerMonitor(client, res))
                    .flatMap(res -> deploymentUnitsMonitor.triggerMonitor(client, res))
                    .flatMap(res -> replicationsMonitor.triggerMonitor(client, res))

                    // Return the original monitoring result.
                    .switchIfEmpty(Mono.just(monitoringStatus))
                    .timeout(Duration.ofMillis(clusterMonitoringProps.getTimeout())), AsyncCloseable::closeAsync)

                .onErrorResume((e) -> {
                    // Errors and the TimeoutException raised once the configured timeout passes
                    // are logged, and the status is returned, so one cluster's failure does not
                    // end the parallel flux. doFinally then clears the in-flight flag.
                    log.warn("Monitoring was interrupted for cluster: {}", connectionId, e);

                    return Mono.just(monitoringStatus);
                })
                .doFinally((ignored) -> isBeingMonitored.set(false));
        }
        catch (Throwable e) {
            // Reached only by synchronous failures while the Mono is built, where doFinally was
            // never attached.
            log.error("Failed to monitor cluster: {}", connectionId, e);

            // The flag may already be true after compareAndSet, so it is reset here; if no entry
            // exists, a false one is created.
            monitoringStatus.compute(connectionId, (key, val) -> {
                if (val == null)
                    return new AtomicBoolean(false);

                val.set(false);

                return val;
            });

            // A fresh status, so the caller gets no monitor results for this cluster.
            return Mono.just(new MonitoringStatus(connectionId));
        }
    }
}
