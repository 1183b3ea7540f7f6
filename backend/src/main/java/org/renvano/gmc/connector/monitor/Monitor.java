package org.renvano.gmc.connector.monitor;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.connector.client.rest.Ignite3Client;
import org.jetbrains.annotations.VisibleForTesting;

import reactor.core.publisher.Mono;

@Slf4j
public abstract class Monitor<T> {
    /**
     * Previous state of this monitor per cluster.
     *
     * <p>The state value is stored as hash code of the state object.
     */
    private final ConcurrentMap<UUID, Integer> previousStates = new ConcurrentHashMap<>();

    /** Trigger monitor with specified connection. */
    public Mono<MonitoringStatus> triggerMonitor(Ignite3Client client, MonitoringStatus status) {
        UUID connectionId = status.getClusterId();

        log.trace("Triggered monitor [clusterId={}, monitorName={}]", connectionId, monitorName());

        return Mono.from(getState(client, status))
            .flatMap(state -> {
                if (stateHasChanged(connectionId, state))
                    processState(connectionId, state);

                return Mono.just(state);
            })
            .doOnNext(state -> onSuccessMonitor(state, status))
            .thenReturn(status)
            .onErrorResume(e -> {
                log.warn("Failed to monitor [clusterId={}, monitorName={}]", connectionId, monitorName(), e);

                return Mono.just(status.failMonitor(monitorName()));
            });
    }

    /** Evict monitor state associated with specified cluster. */
    public void evictMonitorState(UUID connectionId) {
        previousStates.remove(connectionId);
    }

    /** Gets state */
    @VisibleForTesting
    public abstract Mono<T> getState(Ignite3Client client, MonitoringStatus status);

    /** Post process state */
    protected abstract void processState(UUID connectionId, T state);

    /** Monitor name */
    protected abstract String monitorName();

    protected void onSuccessMonitor(T state, MonitoringStatus monitoringStatus) {
        monitoringStatus.successMonitor(monitorName());
    }

    /** Compares the state hash with the stored one and stores the new hash if it differs. */
    private boolean stateHasChanged(UUID connectionId, T state) {
        int curStateHash = state.hashCode();

        if (previousStates.containsKey(connectionId) && previousStates.get(connectionId) == curStateHash)
            return false;

        previousStates.put(connectionId, curStateHash);

        return true;
    }
}
