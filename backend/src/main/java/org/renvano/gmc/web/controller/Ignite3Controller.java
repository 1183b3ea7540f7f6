/*
 * Exposes two reactive REST endpoints under /api/v1/ignite3/. One passes a validated
 * cluster-initialization request to ClusterService, and the other streams a cluster's physical
 * topology nodes from the connector client. Each handler returns the publisher unchanged, so the
 * framework subscribes to it and the work runs per request.
 */
package org.renvano.gmc.web.controller;

import jakarta.validation.Valid;

import java.util.UUID;

import org.renvano.gmc.api.client.connector.ignite3.Ignite3ConnectorClient;
import org.renvano.gmc.api.client.connector.ignite3.message.Ignite3Node;
import org.renvano.gmc.api.client.connector.ignite3.message.InitClusterRequest;
import org.renvano.gmc.service.ClusterService;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * GMC Ignite 3 REST API.
 */
@RestController
@Validated
@RequestMapping("/api/v1/ignite3/")
public class Ignite3Controller {
    /** Cluster REST API client. */
    private final Ignite3ConnectorClient ignite3Api;

    /** Cluster service. */
    private final ClusterService clusterSrvc;

    /**
     * Both collaborators come in through constructor injection and are never reassigned.
     */
    public Ignite3Controller(final Ignite3ConnectorClient ignite3Api, final ClusterService clusterSrvc) {
        this.ignite3Api = ignite3Api;
        this.clusterSrvc = clusterSrvc;
    }

    /** Initializes a new Ignite 3 cluster. */
    @PostMapping("init")
    public Mono<Void> init(@RequestBody @Valid InitClusterRequest req) {
        // The body reaches this point only after @Valid checks pass; invalid input is rejected
        // before the service runs. The empty Mono signals completion or error.
        return clusterSrvc.clusterInitialize(req);
    }

    /**
     * Returns physical topology nodes.
     *
     * @param clusterId Online cluster. id.
     * @return Physical topology nodes flux.
     */
    @GetMapping(value = "cluster/{clusterId}/nodes/physical")
    public Flux<Ignite3Node> getPhysicalTopologyNodes(@PathVariable UUID clusterId) {
        // A path value that is not a UUID fails binding before this call.
        return ignite3Api.getPhysicalTopologyNodes(clusterId);
    }
}
