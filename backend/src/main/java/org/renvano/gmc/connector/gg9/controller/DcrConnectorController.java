/*
 * Exposes two POST endpoints under /gateway/ignite3/api/v1/dcr/ that create and start a named
 * replication for a cluster given by UUID. Each handler runs the connection service's
 * authentication check with the optional X-SECURITY-HEADER value before the replication manager's
 * result, and passes the same header value, possibly null, on to the manager. Request bodies are
 * bean-validated before a handler runs.
 */
package org.renvano.gmc.connector.gg9.controller;

import jakarta.validation.Valid;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.api.client.connector.gg9.message.dcr.CreateReplicationRequest;
import org.renvano.gmc.api.client.connector.gg9.message.dcr.ReplicationDetails;
import org.renvano.gmc.api.client.connector.gg9.message.dcr.StartReplicationRequest;
import org.renvano.gmc.connector.gg9.service.ReplicationManager;
import org.renvano.gmc.connector.ignite3.service.ClusterConnectionService;
import org.jetbrains.annotations.Nullable;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RequiredArgsConstructor
@RestController
@RequestMapping("/gateway/ignite3/api/v1/dcr/")
public class DcrConnectorController {
    private final ClusterConnectionService connectionSrvc;
    private final ReplicationManager replicationManager;

    @PostMapping("cluster/{clusterId}/replications")
    public Mono<ReplicationDetails> createReplication(
        @PathVariable UUID clusterId,
        @RequestHeader(value = "X-SECURITY-HEADER", required = false) @Nullable String authHdr,
        @Valid @RequestBody CreateReplicationRequest req
    ) {
        // then() drops the authentication result and subscribes to the replication Mono only after
        // authentication completes without error, so a failed check ends the chain. The manager
        // method itself is still called while the chain is built.
        return connectionSrvc.tryAuthenticate(clusterId, authHdr)
            .then(replicationManager.createReplication(clusterId, authHdr, req));
    }

    @PostMapping("cluster/{clusterId}/replications/{name}/action/start")
    public Mono<Void> startReplication(
        @PathVariable UUID clusterId,
        @PathVariable String name,
        @RequestHeader(value = "X-SECURITY-HEADER", required = false) @Nullable String authHdr,
        @Valid @RequestBody StartReplicationRequest req
    ) {
        // Same ordering as createReplication: the start Mono is subscribed only after
        // authentication succeeds.
        return connectionSrvc.tryAuthenticate(clusterId, authHdr)
            .then(replicationManager.startReplication(clusterId, name, authHdr, req));
    }
}
