/*
 * Periodically gathers a cluster's topology into one snapshot and pushes it to the control center
 * over WebSocket. getState always reads the physical nodes, and once the cluster is initialized it
 * also reads the cluster state and the logical nodes, then joins them. Each physical node becomes
 * a node record whose ms and cmg flags come from the cluster state, and whose type and status
 * depend on whether it also appears in the logical topology. The inherited trigger logic passes a
 * snapshot to processState only when its hash differs from the last one stored for that
 * connection.
 */
package org.renvano.gmc.connector.ignite3.topology.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.apache.ignite.rest.client.model.ClusterNode;
import org.apache.ignite.rest.client.model.ClusterNodeAddress;
import org.apache.ignite.rest.client.model.ClusterNodeMetadata;
import org.apache.ignite.rest.client.model.ClusterState;
import org.renvano.gmc.connector.client.rest.Ignite3Client;
import org.renvano.gmc.connector.client.util.StompDestinationsUtils;
import org.renvano.gmc.connector.client.ws.ControlCenterWsClient;
import org.renvano.gmc.connector.ignite3.cluster.service.ClusterConfigurationService;
import org.renvano.gmc.connector.monitor.Monitor;
import org.renvano.gmc.connector.monitor.MonitoringStatus;
import org.renvano.gmc.dto.gg9.topology.GG9Node;
import org.renvano.gmc.dto.gg9.topology.GG9NodeStatus;
import org.renvano.gmc.dto.gg9.topology.GG9NodeType;
import org.renvano.gmc.dto.gg9.topology.GG9TopologySnapshot;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@Component("topologyMonitor")
@AllArgsConstructor
public class TopologyMonitor extends Monitor<GG9TopologySnapshot> {
    private final TopologyService topologyService;

    private final ClusterConfigurationService clusterConfigurationService;

    private final ControlCenterWsClient wsClient;

    /** {@inheritDoc} */
    @Override public Mono<GG9TopologySnapshot> getState(Ignite3Client client, MonitoringStatus status) {
        Mono<List<ClusterNode>> physical =
            topologyService.getPhysicalNodes(client)
                .collectList();

        // Before initialization the cluster state and logical topology are not queried; an empty
        // ClusterState and an empty list are used instead, so every node comes out physical,
        // validating and outside both groups.
        Mono<ClusterState> clusterState =
            status.isInitialized()
            ? clusterConfigurationService.getClusterState(client)
            : Mono.just(new ClusterState());

        Mono<? extends List<ClusterNode>> logical =
            status.isInitialized()
            ? topologyService.getLogicalNodes(client)
                .collectList()
            : Mono.just(new ArrayList<>());

        // Zip waits for all three results; an error from any one fails the whole snapshot, which
        // Monitor then records as a failed run of this monitor.
        return Mono.zip(clusterState, physical, logical).map(tuple -> {
            // Null member lists become empty sets; the sets make name lookups cheap and fold
            // duplicate names.
            HashSet<String> msGroup    = new HashSet<>(Optional.ofNullable(tuple.getT1().getMsNodes()).orElse(List.of()));
            HashSet<String> cmgGroup   = new HashSet<>(Optional.ofNullable(tuple.getT1().getCmgNodes()).orElse(List.of()));
            Set<String>     logicalNodeNames =
                tuple.getT3().stream().map(ClusterNode::getName).collect(Collectors.toSet());

            List<GG9Node> nodes = tuple.getT2().stream().map((node) -> {
                String  name      = node.getName();
                String  host      = Optional.ofNullable(node.getAddress()).map(ClusterNodeAddress::getHost).orElse(null);
                Integer port      = Optional.ofNullable(node.getAddress()).map(ClusterNodeAddress::getPort).orElse(null);

                Integer httpPort  = Optional.ofNullable(node.getMetadata()).map(ClusterNodeMetadata::getHttpPort).orElse(null);
                Integer httpsPort = Optional.ofNullable(node.getMetadata()).map(ClusterNodeMetadata::getHttpsPort).orElse(null);

                // Example: ms [a], cmg [a, b], logical [a] and physical [a, b, c] give a as ms,
                // cmg, LOGICAL, RUNNING; b as cmg, PHYSICAL, VALIDATING; and c as PHYSICAL,
                // VALIDATING with no group.
                boolean isLogical = logicalNodeNames.contains(name);

                return new GG9Node()
                    .setId(node.getId().toString())
                    .setName(name)
                    .setHost(host)
                    .setPort(port)
                    .setHttpPort(httpPort)
                    .setHttpsPort(httpsPort)
                    .setMs(msGroup.contains(name))
                    .setCmg(cmgGroup.contains(name))
                    .setType(isLogical ? GG9NodeType.LOGICAL.name() : GG9NodeType.PHYSICAL.name())
                    .setStatus(isLogical ? GG9NodeStatus.RUNNING.name() : GG9NodeStatus.VALIDATING.name());
            }).toList();

            return new GG9TopologySnapshot()
                .setCmgGroup(cmgGroup)
                .setMsGroup(msGroup)
                .setNodes(nodes);
        });
    }

    /** {@inheritDoc} */
    @Override protected void processState(UUID connectionId, GG9TopologySnapshot state) {
        // Sends the snapshot to the topology destination built from the connection id.
        wsClient.send(StompDestinationsUtils.buildClusterTopologyDest(connectionId), state);
    }

    /** {@inheritDoc} */
    @Override protected String monitorName() {
        return "topologyMonitor";
    }
}
