/*
 * Serves the physical node list of one cluster over HTTP. The cluster id and the optional security
 * header go to TopologyService, which streams the cluster's physical nodes. TopologyMapper
 * converts each node into the API message type before it is emitted to the caller.
 */
package org.renvano.gmc.connector.ignite3.topology.controller;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.api.client.connector.ignite3.message.Ignite3Node;
import org.renvano.gmc.connector.ignite3.topology.mapper.TopologyMapper;
import org.renvano.gmc.connector.ignite3.topology.service.TopologyService;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;

@RequestMapping("/gateway/ignite3/api/v1/cluster/{clusterId}/nodes")
@RestController
@RequiredArgsConstructor
public class TopologyConnectorController {
    private final TopologyService topSrvc;

    private final TopologyMapper ignite3NodeMapper;

    /**
     * Resolves to GET on the nodes/physical path under the cluster; a missing X-SECURITY-HEADER
     * arrives as null and is passed on unchanged.
     */
    @GetMapping("physical")
    public Flux<Ignite3Node> getPhysicalTopologyNodes(
        @PathVariable UUID clusterId,
        @RequestHeader(value = "X-SECURITY-HEADER", required = false) String authHdr
    ) {
        return topSrvc
            .getPhysicalNodes(clusterId, authHdr)
            .map(ignite3NodeMapper::map);
    }
}
