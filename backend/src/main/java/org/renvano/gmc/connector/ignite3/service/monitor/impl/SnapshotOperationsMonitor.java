/*
 * Lists snapshot operations from the cluster's snapshot management API and sends them to a
 * destination built from the connection id. For an Apache Ignite 3 edition, getState returns an
 * empty Mono without calling the API, so no list is fetched for that edition.
 */
package org.renvano.gmc.connector.ignite3.service.monitor.impl;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.apache.ignite.rest.client.model.SnapshotOperation;
import org.renvano.gmc.connector.ignite3.client.Ignite3Client;
import org.renvano.gmc.connector.ignite3.service.monitor.Monitor;
import org.renvano.gmc.connector.ignite3.service.monitor.MonitoringStatus;
import org.renvano.gmc.connector.ignite3.transport.ControlCenterWsClient;
import org.renvano.gmc.connector.ignite3.utils.StompDestinationsUtils;
import org.renvano.gmc.dto.cluster.ClusterEdition;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@Component("snapshotOperationsMonitor")
@RequiredArgsConstructor
public class SnapshotOperationsMonitor extends Monitor<List<SnapshotOperation>> {

    private final ControlCenterWsClient wsClient;

    @Override
    protected Mono<List<SnapshotOperation>> getState(Ignite3Client client, MonitoringStatus status) {
        if (ClusterEdition.APACHE_IGNITE_3 == status.getEdition()) {
            return Mono.empty();
        }
        // All operations emitted by getOperations are gathered in order into one list, which is
        // empty, not absent, when the cluster reports none.
        return client.getSnapshotManagementApi().getOperations().collectList();
    }

    @Override
    protected void processState(
            UUID connectionId,
            List<SnapshotOperation> state
    ) {
        wsClient.send(StompDestinationsUtils.buildClusterSnapshotOperationsDest(connectionId), state);
    }

    @Override
    protected String monitorName() {
        return "snapshotOperationsMonitor";
    }

}
