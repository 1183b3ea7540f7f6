/*
 * Runs a periodic reactive loop that, while the control center websocket is connected, takes every
 * registered cluster and runs a fixed chain of monitors against it on a parallel scheduler. Each
 * monitor records its outcome in one shared MonitoringStatus per run. A per-cluster AtomicBoolean
 * in the monitoringStatus map keeps two runs for the same id from overlapping and is released when
 * a run ends. Connection status callbacks clear connections and cached monitor states on
 * disconnect and subscribe again on connect. startMonitoring disposes any earlier interval
 * subscription before creating a new one, and stopMonitoring and disableMonitoring only dispose
 * it.
 */
package org.renvano.gmc.connector.ignite3.service.monitor;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.connector.ignite3.client.SharedIgnite3Client;
import org.renvano.gmc.connector.ignite3.config.ClusterMonitoringProperties;
import org.renvano.gmc.connector.ignite3.domain.Ignite3Connection;
import org.renvano.gmc.connector.ignite3.metric.service.MetricSenderService;
import org.renvano.gmc.connector.ignite3.repository.Ignite3ConnectionRepository;
import org.renvano.gmc.connector.ignite3.service.ClusterConnectionService;
import org.renvano.gmc.connector.ignite3.service.action.ConnectorActionsService;
import org.renvano.gmc.connector.ignite3.service.monitor.impl.ClusterInfoMonitor;
import org.renvano.gmc.connector.ignite3.service.monitor.impl.ConnectionInfoMonitor;
import org.renvano.gmc.connector.ignite3.service.monitor.impl.DeploymentUnitsMonitor;
import org.renvano.gmc.connector.ignite3.service.monitor.impl.GlobalPartitionStatesMonitor;
import org.renvano.gmc.connector.ignite3.service.monitor.impl.LocalPartitionStatesMonitor;
import org.renvano.gmc.connector.ignite3.service.monitor.impl.MetricMonitor;
import org.renvano.gmc.connector.ignite3.service.monitor.impl.ReplicationMonitor;
import org.renvano.gmc.connector.ignite3.service.monitor.impl.SnapshotOperationsMonitor;
import org.renvano.gmc.connector.ignite3.service.monitor.impl.TableInfoMonitor;
import org.renvano.gmc.connector.ignite3.service.monitor.impl.TopologyMonitor;
import org.renvano.gmc.connector.ignite3.service.monitor.impl.ZoneMonitor;
import org.renvano.gmc.connector.ignite3.transport.ControlCenterWsClient;
import org.renvano.gmc.connector.ignite3.transport.ws.WebSocketConnectionStatus;
import org.renvano.gmc.connector.ignite3.utils.AsyncCloseable;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

/**
 * The main service responsible for monitoring cluster state.
 */
@Slf4j
@Service
@ConditionalOnProperty(name = "connector.cluster.monitoring.enabled", havingValue = "true", matchIfMissing = true)
@RequiredArgsConstructor
public class MonitoringService {
    /** Monitoring statuses. */
    private final ConcurrentMap<UUID, AtomicBoolean> monitoringStatus = new ConcurrentHashMap<>();
    
    /** Client instance. */
    private final ControlCenterWsClient wsClient;
    
    /** Service to manage cluster connections. */
    private final ClusterConnectionService connectionService;
    
    /** Service monitoring properties. */
    private final ClusterMonitoringProperties clusterMonitoringProps;
    
    /** Connection info monitor. */
    @Qualifier("connectionMonitor")
    private final ConnectionInfoMonitor connInfoMonitor;
    
    /** Cluster info monitor. */
    @Qualifier("clusterInfoMonitor")
    private final ClusterInfoMonitor clusterInfoMonitor;
    
    /** Topology monitor. */
    @Qualifier("topologyMonitor")
    private final TopologyMonitor topologyMonitor;
    
    /** Global Partition States monitor. */
    @Qualifier("globalPartitionStatesMonitor")
    private final GlobalPartitionStatesMonitor globalPartitionStatesMonitor;
    
    /** Local Partition States monitor. */
    @Qualifier("localPartitionStatesMonitor")
    private final LocalPartitionStatesMonitor localPartitionStatesMonitor;
    
    /** Zone monitor. */
    @Qualifier("zoneMonitor")
    private final ZoneMonitor zoneMonitor;
    
    /** Table infos monitor. */
    @Qualifier("tableInfosMonitor")
    private final TableInfoMonitor tableInfoMonitor;
    
    /** Snapshot operations monitor. */
    @Qualifier("snapshotOperationsMonitor")
    private final SnapshotOperationsMonitor snapshotOperationsMonitor;
    
    /** Metrics monitor. */
    @Qualifier("metricsMonitor")
    private final MetricMonitor metricMonitor;
    
    /** Deployment units monitor. */
    @Qualifier("deploymentUnitsMonitor")
    private final DeploymentUnitsMonitor deploymentUnitsMonitor;
    
    /** Replications monitor. */
    @Qualifier("replicationsMonitor")
    private final ReplicationMonitor replicationsMonitor;
    
    /** List of monitors. */
    private final List<Monitor> monitors;
    
    /** Scheduler. */
    @Qualifier("monitoringScheduler")
    private final Scheduler scheduler;
    
    /** Service to send metrics. */
    private final MetricSenderService metricSndSrvc;
    
    /** Action handling service. */
    private final ConnectorActionsService actionsSrvc;
    
    /** Connection repository. */
    private final Ignite3ConnectionRepository connectionRepository;
    
    /** Disposable object that indicates current monitoring task. */
    private Disposable disposable;
    
    /**
     * Starts cluster monitoring.
     * <p>
     * On {@link WebSocketConnectionStatus#DISCONNECTED} clears connections and evicts cached monitor states.
     * On {@link WebSocketConnectionStatus#CONNECTED} subscribes connections and actions again
     * and unsubscribes all metrics.
     * <p>
     * Following steps are performed each {@link ClusterMonitoringProperties#getInterval} milliseconds
     * while control center connection is established.
     * <p>
     * Steps:
     * 1. For every registered cluster:
     *      1.1. Perform all monitors.
     *      1.2. Process monitoring result.
     */
    @PostConstruct
    protected synchronized void startMonitoring() {
        // This listener is registered each time startMonitoring runs, including calls made through
        // enableMonitoring.
        wsClient.onConnectionStatusChanged((status, detail) -> {
            if (status == WebSocketConnectionStatus.DISCONNECTED) {
                // clearConnections returns the removed clusters, and each id's cached state hash
                // is evicted from every monitor, so after reconnecting the first state each
                // monitor fetches counts as changed and is processed again.
                connectionRepository.clearConnections()
                    .forEach(cluster -> monitors.forEach(monitor -> monitor.evictMonitorState(cluster.getId())));
            }
            
            // On each CONNECTED event the repository and action subscriptions are made again and
            // all metric subscriptions are dropped through unsubscribeAll.
            if (status == WebSocketConnectionStatus.CONNECTED) {
                connectionRepository.subscribe();
                actionsSrvc.subscribe();
                metricSndSrvc.unsubscribeAll();
            }
        });
        
        // Disposes the previous interval subscription, if any, so a repeated call replaces the
        // running loop instead of running a second one beside it.
        disableMonitoring();
        
        // For example, an interval of 5000 gives one tick every 5 s; ticks arriving while the
        // websocket is not CONNECTED are dropped, and each remaining tick fans out to every
        // cluster returned by getAllClusters.
        disposable = Flux.interval(Duration.ofMillis(clusterMonitoringProps.getInterval()))
            .filter(tick -> wsClient.getState() == WebSocketConnectionStatus.CONNECTED)
            .flatMap(tick -> Flux.fromIterable(connectionService.getAllClusters()))
            .onErrorResume(e -> {
                // Errors from the state filter or from listing clusters are logged here.
                log.error("Failed to monitor clusters.", e);
                
                // The failed sequence is replaced by an empty flux.
                return Flux.empty();
            })
            .parallel().runOn(scheduler)
            .map(Ignite3Connection::getId)
            .flatMap(this::monitorCluster)
            .subscribe(result -> {
                // monitorCluster resumes its own errors into a status, so this handler only logs
                // results, and the error callback sees failures from the surrounding pipeline.
                if (log.isTraceEnabled())
                    log.trace("Finished monitoring for cluster[id={}]. Cluster monitoring result: {}",
                        result.getClusterId(), result);
            }, error -> log.error("Cluster monitoring failed", error));
    }
    
    /**
     * Stops cluster monitoring.
     */
    @PreDestroy
    protected void stopMonitoring() {
        // Called by the container on shutdown and uses the same dispose path as disableMonitoring.
        disableMonitoring();
    }
    
    /**
     * Enables monitoring flow.
     */
    public synchronized void enableMonitoring() {
        // Runs the full start sequence, which first disposes any loop already running.
        startMonitoring();
    }
    
    /**
     * Disables monitoring flow.
     */
    public synchronized void disableMonitoring() {
        // disposable is null until startMonitoring has run once, and an already disposed
        // subscription is left alone.
        if (disposable != null && !disposable.isDisposed())
            disposable.dispose();
    }
    
    /**
     * Performs all monitors for specific cluster.
     * <p>
     * Steps:
     * 1. Skip the cluster if it is already being monitored.
     * 2. Initiate {@link ConnectionInfoMonitor} to check if cluster is still connected.
     * 3. If connected then perform other monitors.
     * 4. If not then perform only connection info monitor and evict any previously stored state for a specific cluster.
     *
     * @param clusterIdOrConnectionId Cluster id or connection id to monitor.
     * @return Mono with the monitoring status.
     */
    public Mono<MonitoringStatus> monitorCluster(UUID clusterIdOrConnectionId) {
        //Intentionally catching any throwable to restore isBeingMonitored status.
        try {
            // One flag per id, created lazily and kept in the map for later runs; computeIfAbsent
            // makes concurrent first calls for the same id share one flag.
            AtomicBoolean isBeingMonitored = monitoringStatus.computeIfAbsent(
                clusterIdOrConnectionId, id -> new AtomicBoolean(false));
            
            // Every monitor in the chain mutates and passes along this same instance, because
            // triggerMonitor returns the status it was given.
            MonitoringStatus monitoringStatus = new MonitoringStatus(clusterIdOrConnectionId);
            
            // compareAndSet claims the flag atomically; if another run for the same id holds it,
            // this call returns at once without touching the cluster.
            if (!isBeingMonitored.compareAndSet(false, true)) {
                log.warn("Cluster already is being monitored. Ignoring cluster: {}", clusterIdOrConnectionId);
                
                // The returned status has no monitor entries, so getMonitorStatus reports false
                // for every monitor.
                return Mono.just(monitoringStatus);
            }
            if (log.isTraceEnabled())
                log.trace("Starting monitoring for cluster: {}", clusterIdOrConnectionId);
            
            // Mono.just evaluates getOrCreateConnectorClient immediately, so an exception from it
            // is thrown here and reaches the catch block rather than onErrorResume; usingWhen
            // calls closeAsync on the SharedIgnite3Client wrapper when the chain completes, errors
            // or is cancelled.
            return Mono.usingWhen(Mono.just(connectionService.getOrCreateConnectorClient(clusterIdOrConnectionId))
                    .map(SharedIgnite3Client::new),
                client -> Mono.from(connInfoMonitor.triggerMonitor(client, monitoringStatus))
                    .flatMap(res -> {
                        // A disconnected cluster ends the chain: the empty Mono skips every later
                        // flatMap and switchIfEmpty supplies the status.
                        if (!res.isConnected()) {
                            // Evicting here makes each monitor treat its first state after the
                            // cluster comes back as changed.
                            monitors.forEach(monitor -> monitor.evictMonitorState(clusterIdOrConnectionId));
                            
                            return Mono.empty();
                        }
                        // Topology and cluster info run before the isInitialized check, so an
                        // uninitialized cluster gets only the connection, topology and cluster
                        // info monitors; the timeout that follows bounds the whole chain by
                        // getTimeout milliseconds.
                        return topologyMonitor.triggerMonitor(client, res);
                    })
                    .flatMap(res -> clusterInfoMonitor.triggerMonitor(client, res))
                    .flatMap(res -> res.isInitialized() ? Mono.just(res) : Mono.empty())
                    .flatMap(res -> globalPartitionStatesMonitor.triggerMonitor(client, res))
                    .flatMap(res -> tableInfoMonitor.triggerMonitor(client, res))
                    .flatMap(res -> zoneMonitor.triggerMonitor(client, res))
                    .flatMap(res -> snapshotOperationsMonitor.triggerMonitor(client, res))
                    .flatMap(res -> localPartitionStatesMonitor.triggerMonitor(client, res))
                    .flatMap(res -> metricMonitor.triggerMonitor(client, res))
                    .flatMap(res -> deploymentUnitsMonitor.triggerMonitor(client, res))
                    .flatMap(res -> replicationsMonitor.triggerMonitor(client, res))
                    .switchIfEmpty(Mono.just(monitoringStatus))
                    .timeout(Duration.ofMillis(clusterMonitoringProps.getTimeout())),
                AsyncCloseable::closeAsync).onErrorResume(e1 -> {
                    // Covers the timeout and errors from creating or closing the client; since the
                    // status instance is shared, it keeps whatever the monitors recorded before
                    // the interruption.
                    log.warn("Monitoring was interrupted for cluster: {}", clusterIdOrConnectionId, e1);
                    
                    // doFinally then releases the flag on completion, error or cancellation, so
                    // the next tick can monitor this id again.
                    return Mono.just(monitoringStatus);
                }).doFinally(signalType -> isBeingMonitored.set(false));
        }
        catch (Throwable e) {
            // Reached only for exceptions thrown while the pipeline is being assembled, such as
            // from getOrCreateConnectorClient.
            log.error("Failed to monitor cluster: {}", clusterIdOrConnectionId, e);
            
            // compareAndSet may already have set the flag to true before the throw, so it is reset
            // here; without this, every later run for the id would be skipped as already
            // monitored.
            monitoringStatus.compute(clusterIdOrConnectionId, (key, val) -> {
                // Creates a cleared flag when none is stored, for example when computeIfAbsent
                // itself threw.
                if (val == null)
                    return new AtomicBoolean(false);
                
                val.set(false);
                
                return val;
            });
            
            // A new empty status is returned because the local instance may not exist when the
            // failure happened before it was created.
            return Mono.just(new MonitoringStatus(clusterIdOrConnectionId));
        }
    }
}
