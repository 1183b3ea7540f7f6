/*
 * Fetches the cluster-wide partition states from the recovery API, converts each entry into the
 * shared DTO form, and sends the wrapped result to a destination keyed by the connection id.
 */
package org.renvano.gmc.connector.ignite3.service.monitor.impl;

import java.util.Collections;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.apache.ignite.rest.client.model.GlobalPartitionStatesResponse;
import org.renvano.gmc.connector.ignite3.client.Ignite3Client;
import org.renvano.gmc.connector.ignite3.service.monitor.Monitor;
import org.renvano.gmc.connector.ignite3.service.monitor.MonitoringStatus;
import org.renvano.gmc.connector.ignite3.transport.ControlCenterWsClient;
import org.renvano.gmc.connector.ignite3.utils.MapperUtils;
import org.renvano.gmc.connector.ignite3.utils.StompDestinationsUtils;
import org.renvano.gmc.dto.gg9.table.GlobalPartitionStates;
import org.renvano.gmc.utils.CollectionUtils;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Global partition states monitor.
 */
@Component("globalPartitionStatesMonitor")
@RequiredArgsConstructor
public class GlobalPartitionStatesMonitor extends Monitor<GlobalPartitionStates> {
    private final ControlCenterWsClient wsClient;

    /** {@inheritDoc} */
    @Override protected Mono<GlobalPartitionStates> getState(Ignite3Client client, MonitoringStatus status) {
        // Both filter arguments are passed as empty lists. mapNotNull turns a response whose
        // states are null into an empty Mono, so no state is produced. Otherwise each entry is
        // mapped with MapperUtils.mapGlobalPartitionStates and the list is wrapped in a
        // GlobalPartitionStates.
        return client.getRecoverApi()
                .getGlobalPartitionStates(Collections.emptyList(), Collections.emptyList())
                .mapNotNull(GlobalPartitionStatesResponse::getStates)
                .map(states -> CollectionUtils.mapToList(states, MapperUtils::mapGlobalPartitionStates))
                .map((states) -> new GlobalPartitionStates().setStates(states));
    }

    /** {@inheritDoc} */
    @Override protected void processState(UUID connectionId, GlobalPartitionStates state) {
        wsClient.send(StompDestinationsUtils.buildClusterGlobalPartitionStatesDest(connectionId), state);
    }

    /** {@inheritDoc} */
    @Override protected String monitorName() {
        return "globalPartitionStatesMonitor";
    }
}
