/*
 * Reads every deployment unit's cluster status over the cluster REST client and forwards the list
 * to Control Center through the WebSocket client. getState gathers the statuses into one list, and
 * processState sends that list to a destination built from the connection id.
 */
package org.renvano.gmc.connector.ignite3.deployunit.service;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.apache.ignite.rest.client.model.UnitStatus;
import org.renvano.gmc.connector.client.rest.Ignite3Client;
import org.renvano.gmc.connector.client.util.StompDestinationsUtils;
import org.renvano.gmc.connector.client.ws.ControlCenterWsClient;
import org.renvano.gmc.connector.monitor.Monitor;
import org.renvano.gmc.connector.monitor.MonitoringStatus;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@Component("deploymentUnitsMonitor")
@RequiredArgsConstructor
public class DeploymentUnitsMonitor extends Monitor<List<UnitStatus>> {
    private final ControlCenterWsClient wsClient;

    @Override
    public Mono<List<UnitStatus>> getState(Ignite3Client client, MonitoringStatus status) {
        // collectList gathers the streamed statuses into one list, so a cluster with no units
        // yields an empty list rather than no value.
        return client
                .getDeploymentApi()
                .listClusterStatuses(null)
                .collectList();
    }

    @Override
    protected void processState(UUID connectionId, List<UnitStatus> state) {
        // The destination is built from connectionId, so each connection's unit list goes to its
        // own destination.
        wsClient.send(StompDestinationsUtils.buildClusterDeploymentUnitsDest(connectionId), state);
    }

    @Override
    protected String monitorName() {
        // Matches the bean name given in the @Component annotation.
        return "deploymentUnitsMonitor";
    }
}
