/*
 * Reads the status of every deployment unit in the cluster through the deployment API, collects
 * the statuses into a list, and sends that list to a destination keyed by the connection id.
 */
package org.renvano.gmc.connector.ignite3.service.monitor.impl;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.apache.ignite.rest.client.model.UnitStatus;
import org.renvano.gmc.connector.ignite3.client.Ignite3Client;
import org.renvano.gmc.connector.ignite3.service.monitor.Monitor;
import org.renvano.gmc.connector.ignite3.service.monitor.MonitoringStatus;
import org.renvano.gmc.connector.ignite3.transport.ControlCenterWsClient;
import org.renvano.gmc.connector.ignite3.utils.StompDestinationsUtils;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Deployment units monitor.
 */
@Component("deploymentUnitsMonitor")
@RequiredArgsConstructor
public class DeploymentUnitsMonitor extends Monitor<List<UnitStatus>> {
    private final ControlCenterWsClient wsClient;

    /** {@inheritDoc} */
    @Override protected Mono<List<UnitStatus>> getState(Ignite3Client client, MonitoringStatus status) {
        // collectList gathers the streamed unit statuses into one list. When the cluster reports
        // no units it emits an empty list, so the state is empty rather than absent.
        return client.getDeploymentApi()
                .listClusterStatuses(null)
                .collectList();
    }

    /** {@inheritDoc} */
    @Override protected void processState(UUID connectionId, List<UnitStatus> state) {
        wsClient.send(StompDestinationsUtils.buildClusterDeploymentUnitsDest(connectionId), state);
    }

    /** {@inheritDoc} */
    @Override protected String monitorName() {
        return "deploymentUnitsMonitor";
    }
}
