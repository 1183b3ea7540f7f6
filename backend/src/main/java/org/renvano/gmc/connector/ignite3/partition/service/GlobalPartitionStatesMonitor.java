/*
 * Polls the cluster's global partition states through the Ignite 3 REST recovery API and pushes
 * them to the control center over a STOMP WebSocket destination for the connection. getState
 * builds the snapshot, processState delivers it, and monitorName gives the identifier that the
 * Monitor base class uses for this monitor.
 */
package org.renvano.gmc.connector.ignite3.partition.service;

import java.util.Collections;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.apache.ignite.rest.client.model.GlobalPartitionStatesResponse;
import org.renvano.gmc.connector.client.rest.Ignite3Client;
import org.renvano.gmc.connector.client.util.StompDestinationsUtils;
import org.renvano.gmc.connector.client.ws.ControlCenterWsClient;
import org.renvano.gmc.connector.ignite3.partition.mapper.PartitionMapper;
import org.renvano.gmc.connector.monitor.Monitor;
import org.renvano.gmc.connector.monitor.MonitoringStatus;
import org.renvano.gmc.dto.gg9.table.GlobalPartitionStates;
import org.renvano.gmc.utils.CollectionUtils;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@Component("globalPartitionStatesMonitor")
@RequiredArgsConstructor
public class GlobalPartitionStatesMonitor extends Monitor<GlobalPartitionStates> {

  private final ControlCenterWsClient wsClient;

  @Override
  public Mono<GlobalPartitionStates> getState(Ignite3Client client, MonitoringStatus status) {
    // Called with empty filter lists. If the response has no states list, mapNotNull drops it and
    // the returned Mono completes empty rather than emitting an empty snapshot. Otherwise every
    // response entry is mapped through PartitionMapper and wrapped in one GlobalPartitionStates.
    return client.getRecoverApi()
        .getGlobalPartitionStates(Collections.emptyList(), Collections.emptyList())
        .mapNotNull(GlobalPartitionStatesResponse::getStates)
        .map(states -> CollectionUtils.mapToList(states, PartitionMapper::mapGlobalPartitionStates))
        .map(states -> new GlobalPartitionStates().setStates(states));
  }

  @Override
  protected void processState(UUID connectionId, GlobalPartitionStates state) {
    // The destination is derived from connectionId, so each connection gets its own snapshot
    // stream.
    wsClient.send(StompDestinationsUtils.buildClusterGlobalPartitionStatesDest(connectionId), state);
  }

  @Override
  protected String monitorName() {
    return "globalPartitionStatesMonitor";
  }

}
