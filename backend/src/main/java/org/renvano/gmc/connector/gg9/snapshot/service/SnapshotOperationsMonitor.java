/*
 * Collects a cluster's active snapshot operations and pushes them over the WebSocket client to a
 * destination built from the connection id. getState fetches the list, and processState sends it
 * on.
 */
package org.renvano.gmc.connector.gg9.snapshot.service;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.apache.ignite.rest.client.model.SnapshotOperation;
import org.renvano.gmc.connector.client.rest.Ignite3Client;
import org.renvano.gmc.connector.client.util.StompDestinationsUtils;
import org.renvano.gmc.connector.client.ws.ControlCenterWsClient;
import org.renvano.gmc.connector.monitor.Monitor;
import org.renvano.gmc.connector.monitor.MonitoringStatus;
import org.renvano.gmc.dto.cluster.ClusterEdition;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Collects information about active operations with snapshots.
 */
@RequiredArgsConstructor
@Component(value = "snapshotOperationsMonitor")
public class SnapshotOperationsMonitor extends Monitor<List<SnapshotOperation>> {
    /** Control Center WebSocket client. */
    private final ControlCenterWsClient wsClient;

    @Override public Mono<List<SnapshotOperation>> getState(Ignite3Client client, MonitoringStatus status) {
        // Snapshot operations are not supported by Apache Ignite 3.
        if (ClusterEdition.APACHE_IGNITE_3 == status.getEdition())
            return Mono.empty();

        // collectList gathers the streamed operations into one list, so a cluster with no active
        // operations yields an empty list rather than no value.
        return client.getSnapshotManagementApi().getOperations().collectList();
    }

    @Override protected void processState(UUID connectionId, List<SnapshotOperation> state) {
        // The destination is derived from connectionId, so each connection's operations are
        // published separately.
        wsClient.send(StompDestinationsUtils.buildClusterSnapshotOperationsDest(connectionId), state);
    }

    @Override protected String monitorName() {
        // Same string as the bean name in the @Component annotation.
        return "snapshotOperationsMonitor";
    }
}
