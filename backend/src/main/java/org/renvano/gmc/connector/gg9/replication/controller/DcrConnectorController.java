/*
 * Exposes REST endpoints that create, start, stop, flush and delete data center replications on a
 * cluster identified by UUID. Each handler first asks the connection service to authenticate
 * against that cluster with the optional security header. It then chains the matching
 * ReplicationManager call with then, so the manager's Mono is subscribed only after authentication
 * completes without error. The same header value, possibly null, is passed on to the manager.
 * Request bodies are validated before a handler runs.
 */
package org.renvano.gmc.connector.gg9.replication.controller;

import jakarta.validation.Valid;

import java.util.UUID;

import lombok.AllArgsConstructor;

import org.renvano.gmc.api.client.connector.gg9.message.dcr.CreateReplicationRequest;
import org.renvano.gmc.api.client.connector.gg9.message.dcr.FlushReplicationRequest;
import org.renvano.gmc.api.client.connector.gg9.message.dcr.ReplicationDetails;
import org.renvano.gmc.api.client.connector.gg9.message.dcr.StartStopReplicationRequest;
import org.renvano.gmc.connector.gg9.replication.service.ReplicationManager;
import org.renvano.gmc.connector.ignite3.cluster.service.ClusterConnectionService;
import org.jetbrains.annotations.Nullable;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

/**
 * DCR connector controller.
 */
@AllArgsConstructor
@RequestMapping("/gateway/ignite3/api/v1/dcr/")
@RestController
public class DcrConnectorController {
    /**
     * Used to check the caller's access to the cluster before any replication work is subscribed.
     */
    private final ClusterConnectionService connectionSrvc;
    /**
     * Performs the replication operations; each call receives the cluster id and the raw security
     * header.
     */
    private final ReplicationManager replicationManager;

    /**
     * Creation is the only action that returns a body, the resulting ReplicationDetails; the other
     * endpoints complete with an empty Mono<Void>.
     */
    @PostMapping("cluster/{clusterId}/replications")
    public Mono<ReplicationDetails> createReplication(
        @PathVariable UUID clusterId,
        @RequestHeader(value = "X-SECURITY-HEADER", required = false) @Nullable String authHdr,
        @Valid @RequestBody CreateReplicationRequest req) {

        // The manager method runs while the chain is built, but then ignores the authentication
        // result and subscribes to the manager's Mono only on successful completion; an
        // authentication error ends the request with that error.
        return connectionSrvc.tryAuthenticate(clusterId, authHdr)
            .then(replicationManager.createReplication(clusterId, authHdr, req));
    }

    /**
     * Start and stop share the StartStopReplicationRequest body and address the replication by
     * name within the cluster.
     */
    @PostMapping("cluster/{clusterId}/replications/{name}/action/start")
    public Mono<Void> startReplication(
        @PathVariable UUID clusterId,
        @PathVariable String name,
        @RequestHeader(value = "X-SECURITY-HEADER", required = false) @Nullable String authHdr,
        @Valid @RequestBody StartStopReplicationRequest req) {

        return connectionSrvc.tryAuthenticate(clusterId, authHdr)
            .then(replicationManager.startReplication(clusterId, name, authHdr, req));
    }

    @PostMapping("cluster/{clusterId}/replications/{name}/action/stop")
    public Mono<Void> stopReplication(
        @PathVariable UUID clusterId,
        @PathVariable String name,
        @RequestHeader(value = "X-SECURITY-HEADER", required = false) @Nullable String authHdr,
        @Valid @RequestBody StartStopReplicationRequest req) {

        return connectionSrvc.tryAuthenticate(clusterId, authHdr)
            .then(replicationManager.stopReplication(clusterId, name, authHdr, req));
    }

    /**
     * Flush takes its own FlushReplicationRequest body, validated like the others.
     */
    @PostMapping("cluster/{clusterId}/replications/{name}/action/flush")
    public Mono<Void> flushReplication(
        @PathVariable UUID clusterId,
        @PathVariable String name,
        @RequestHeader(value = "X-SECURITY-HEADER", required = false) @Nullable String authHdr,
        @Valid @RequestBody FlushReplicationRequest req) {

        return connectionSrvc.tryAuthenticate(clusterId, authHdr)
            .then(replicationManager.flushReplication(clusterId, name, authHdr, req));
    }

    /**
     * Deletion has no body, so only the path and the optional header identify what to remove.
     */
    @DeleteMapping("cluster/{clusterId}/replications/{name}")
    public Mono<Void> deleteReplication(
        @PathVariable UUID clusterId,
        @PathVariable String name,
        @RequestHeader(value = "X-SECURITY-HEADER", required = false) @Nullable String authHdr) {

        return connectionSrvc.tryAuthenticate(clusterId, authHdr)
            .then(replicationManager.deleteReplication(clusterId, name, authHdr));
    }
}
