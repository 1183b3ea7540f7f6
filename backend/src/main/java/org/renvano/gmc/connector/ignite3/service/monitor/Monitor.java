package org.renvano.gmc.connector.ignite3.service.monitor;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.connector.ignite3.client.Ignite3Client;

import reactor.core.publisher.Mono;

/**
 * Base implementation of service to monitor one specific aspect of the cluster.
 */
@Slf4j
public abstract class Monitor<T> {
    /** Map of the last known state of the monitor. */
    private final ConcurrentMap<UUID, Integer> previousStates = new ConcurrentHashMap<>();
    
    /**
     * Triggers monitoring.
     * <p>
     * State of the monitor is considered to be changed if {@link #stateHasChanged} return {@code true}
     * for state retrived by {@link #getState(Ignite3Client, MonitoringStatus)}.
     * If state is considered to be changed {@link #processState(UUID, T)} is called.
     * <p>
     * On error the monitor is marked as failed in the given status.
     *
     * @param client {@link Ignite3Client}
     * @param status {@link MonitoringStatus}
     * @return Mono with the monitoring status.
     */
    public Mono<MonitoringStatus> triggerMonitor(Ignite3Client client, MonitoringStatus status) {
        UUID connectionId = status.getClusterId();
        
        log.trace("Triggered monitor [clusterId={}, monitorName={}]",
            connectionId, monitorName());
        
        return Mono.from(getState(client, status))
            .flatMap(state -> {
                if (stateHasChanged(connectionId, state))
                    processState(connectionId, state);
                
                return Mono.just(state);
            })
            .doOnSuccess(result -> onSuccessMonitor(result, status))
            .map(result -> status)
            .switchIfEmpty(Mono.just(status))
            .onErrorResume(e -> {
                log.warn("Failed to monitor [clusterId={}, monitorName={}]",
                    connectionId, monitorName(), e);
                
                return Mono.just(status.failMonitor(monitorName()));
            });
    }
    
    /**
     * Evicts cached monitor state for a specified cluster.
     *
     * @param connectionId UUID of the cluster to evict states for.
     */
    public void evictMonitorState(UUID connectionId) {
        previousStates.remove(connectionId);
    }
    
    /**
     * Method for retrieving state of the monitored aspect of the cluster.
     *
     * @param client {@link Ignite3Client}
     * @param status {@link MonitoringStatus}
     * @return {@link Mono} to fetch the state of the monitored aspect of the cluster.
     */
    protected abstract Mono<T> getState(Ignite3Client client, MonitoringStatus status);
    
    /**
     * Method for processing changed and cached state of the monitored aspect of the cluster.
     *
     * @param clusterId Id of the cluster to process state for.
     * @param state State to process.
     */
    protected abstract void processState(UUID clusterId, T state);
    
    /**
     * @return Name of the monitor.
     */
    protected abstract String monitorName();
    
    /**
     * Callback method that is invoked for each successful monitoring call.
     *
     * @param state The result of the monitoring execution.
     * @param monitoringStatus status of the monitoring.
     */
    protected void onSuccessMonitor(T state, MonitoringStatus monitoringStatus) {
        monitoringStatus.successMonitor(monitorName());
    }
    
    /**
     * Checks if monitoring result has changed by following steps:
     * 1. Get hash code of a monitored state.
     * 2. If monitoring history does not contain key for a belonging cluster
     *    or the monitored state hash value is not equals to a previously saved value.
     *      2.1. Save the monitored state hash value for a belonging cluster in monitoring history.
     *
     * @param state The result of the monitoring execution.
     * @return {@code True} if monitoring history does not contain key for a belonging cluster
     *         or the monitored state hash value is not equals to a previously saved value,
     *         {@code false} otherwise.
     */
    private boolean stateHasChanged(UUID connectionId, T state) {
        int curStateHash = state.hashCode();
    
        if (!previousStates.containsKey(connectionId) || previousStates.get(connectionId) != curStateHash) {
            previousStates.put(connectionId, curStateHash);
        
            return true;
        }
    
        return false;
    }
}
