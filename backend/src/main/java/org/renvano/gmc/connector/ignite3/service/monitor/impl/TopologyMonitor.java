/*
 * Builds a topology snapshot of the cluster by combining its physical nodes, logical nodes and
 * cluster state, then pushes that snapshot to a per-connection STOMP destination. getState fetches
 * the three sources concurrently and joins them by node name, and processState only forwards the
 * result. Whether the cluster is initialized decides how much is fetched. Before initialization
 * only the physical list is queried, so every node comes out as physical and validating, with no
 * metastorage or CMG membership.
 */
package org.renvano.gmc.connector.ignite3.service.monitor.impl;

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
import org.renvano.gmc.connector.ignite3.client.Ignite3Client;
import org.renvano.gmc.connector.ignite3.service.ClusterConfigurationService;
import org.renvano.gmc.connector.ignite3.service.TopologyService;
import org.renvano.gmc.connector.ignite3.service.monitor.Monitor;
import org.renvano.gmc.connector.ignite3.service.monitor.MonitoringStatus;
import org.renvano.gmc.connector.ignite3.transport.ControlCenterWsClient;
import org.renvano.gmc.connector.ignite3.utils.StompDestinationsUtils;
import org.renvano.gmc.dto.gg9.topology.GG9Node;
import org.renvano.gmc.dto.gg9.topology.GG9NodeStatus;
import org.renvano.gmc.dto.gg9.topology.GG9NodeType;
import org.renvano.gmc.dto.gg9.topology.GG9TopologySnapshot;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Registered under the same name that monitorName returns.
 */
@Component("topologyMonitor")
@AllArgsConstructor
public class TopologyMonitor extends Monitor<GG9TopologySnapshot> {

    private final TopologyService topologyService;
    private final ClusterConfigurationService clusterConfigurationService;
    private final ControlCenterWsClient wsClient;

    /**
     * Maps each physical node to a GG9Node. The logical and group lists only annotate those nodes,
     * so a name that appears only in the logical list or only in a group list produces no entry.
     */
    @Override
    protected Mono<GG9TopologySnapshot> getState(Ignite3Client client, MonitoringStatus status) {
        final Mono<List<ClusterNode>> physical = topologyService.getPhysicalNodes(client).collectList();
        // An uninitialized cluster gets an empty ClusterState instead of a REST call, so its node
        // lists are absent and every group flag ends up false.
        final Mono<ClusterState> clusterState = status.isInitialized() ?
                clusterConfigurationService.getClusterState(client) :
                Mono.just(new ClusterState());
        final Mono<? extends List<ClusterNode>> logical = status.isInitialized() ?
                topologyService.getLogicalNodes(client).collectList() :
                Mono.just(new ArrayList<>());

        // Mono.zip waits for all three sources. An error in any one of them fails the snapshot,
        // and an empty cluster state would leave the result empty.
        return Mono.zip(clusterState, physical, logical)
                .map(tuple -> {
                    // Null group lists are read as empty, and the Sets make the per-node contains
                    // checks cheap.
                    final Set<String> msGroup = new HashSet<>(Optional.ofNullable(tuple.getT1().getMsNodes()).orElse(List.of()));
                    final Set<String> cmgGroup = new HashSet<>(Optional.ofNullable(tuple.getT1().getCmgNodes()).orElse(List.of()));
                    // Membership is matched by node name, not by id.
                    final Set<String> logicalNodeNames =
                            tuple.getT3().stream().map(ClusterNode::getName).collect(Collectors.toSet());

                    final List<GG9Node> nodes = tuple.getT2().stream()
                            .map(node -> {
                                final String name = node.getName();
                                // Address and metadata may be absent. In that case each derived
                                // field stays null instead of failing the mapping.
                                final String host = Optional.ofNullable(node.getAddress()).map(ClusterNodeAddress::getHost).orElse(null);
                                final Integer port = Optional.ofNullable(node.getAddress()).map(ClusterNodeAddress::getPort).orElse(null);
                                final Integer httpPort = Optional.ofNullable(node.getMetadata()).map(ClusterNodeMetadata::getHttpPort).orElse(null);
                                final Integer httpsPort = Optional.ofNullable(node.getMetadata()).map(ClusterNodeMetadata::getHttpsPort).orElse(null);
                                // Example: with physical nodes a and b and logical node a, a
                                // becomes LOGICAL and RUNNING while b becomes PHYSICAL and
                                // VALIDATING.
                                final boolean isLogical = logicalNodeNames.contains(name);

                                return new GG9Node()
                                        .setId(node.getId().toString())
                                        .setName(name)
                                        .setHost(host)
                                        .setPort(port)
                                        .setHttpPort(httpPort)
                                        .setHttpsPort(httpsPort)
                                        .setMs(msGroup.contains(name))
                                        .setCmg(cmgGroup.contains(name))
                                        .setType(isLogical ?
                                                GG9NodeType.LOGICAL.name() :
                                                GG9NodeType.PHYSICAL.name()
                                        )
                                        .setStatus(isLogical ?
                                                GG9NodeStatus.RUNNING.name() :
                                                GG9NodeStatus.VALIDATING.name()
                                        );
                            }).toList();

                    return new GG9TopologySnapshot()
                            .setNodes(nodes);
                });
    }

    @Override
    protected void processState(UUID connectionId, GG9TopologySnapshot state) {
        // The destination is derived from connectionId, so snapshots for different connections go
        // to separate destinations.
        wsClient.send(StompDestinationsUtils.buildClusterTopologyDest(connectionId), state);
    }

    @Override
    protected String monitorName() {
        return "topologyMonitor";
    }

}
