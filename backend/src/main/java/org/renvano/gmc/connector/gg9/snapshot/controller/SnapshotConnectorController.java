package org.renvano.gmc.connector.gg9.snapshot.controller;

import jakarta.validation.Valid;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.api.client.connector.ignite3.message.SnapshotCreateRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.SnapshotCreateResponse;
import org.renvano.gmc.api.client.connector.ignite3.message.SnapshotRestoreRequest;
import org.renvano.gmc.connector.gg9.snapshot.service.SnapshotService;
import org.renvano.gmc.connector.ignite3.cluster.service.ClusterConnectionService;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

/**
 * Controller to manage snapshots.
 */
@SuppressWarnings("ReactiveStreamsUnusedPublisher")
@RequestMapping(value = "/gateway/ignite3/api/v1/cluster/{clusterId}/snapshot")
@RestController
@RequiredArgsConstructor
public class SnapshotConnectorController {
    /** Cluster connection service. */
    private final ClusterConnectionService connectionSrvc;

    /** Snapshot Manager service. */
    private final SnapshotService snapshotSrvc;

    /**
     * Creates a new snapshot.
     *
     * @param clusterId Cluster id.
     * @param req Snapshot create request.
     * @param authHdr the HTTP header to authenticate connection to the cluster.
     */
    @PostMapping
    public Mono<SnapshotCreateResponse> createSnapshot(
        @PathVariable UUID clusterId,
        @RequestBody @Valid SnapshotCreateRequest req,
        @RequestHeader(value = "X-SECURITY-HEADER", required = false) String authHdr
    ) {
        return connectionSrvc
            .tryAuthenticate(clusterId, authHdr)
            .then(snapshotSrvc.create(clusterId, req, authHdr))
            .map(SnapshotCreateResponse::new);
    }

    /**
     * Restores snapshot.
     *
     * @param clusterId Cluster id.
     * @param snapshotId Snapshot id.
     * @param req Snapshot restore request.
     * @param authHdr the HTTP header to authenticate connection to the cluster.
     */
    @PutMapping(value = "/{snapshotId}")
    public Mono<UUID> restoreSnapshot(
        @PathVariable UUID clusterId,
        @PathVariable UUID snapshotId,
        @RequestBody @Valid SnapshotRestoreRequest req,
        @RequestHeader(value = "X-SECURITY-HEADER", required = false) String authHdr
    ) {
        return connectionSrvc
            .tryAuthenticate(clusterId, authHdr)
            .then(snapshotSrvc.restore(clusterId, snapshotId, req, authHdr));
    }

    /**
     * Deletes snapshot.
     *
     * @param clusterId Cluster id.
     * @param snapshotId Snapshot id.
     * @param authHdr the HTTP header to authenticate connection to the cluster.
     */
    @DeleteMapping(value = "/{snapshotId}")
    public Mono<UUID> deleteSnapshot(
        @PathVariable UUID clusterId,
        @PathVariable UUID snapshotId,
        @RequestHeader(value = "X-SECURITY-HEADER", required = false) String authHdr
    ) {
        return connectionSrvc
            .tryAuthenticate(clusterId, authHdr)
            .then(snapshotSrvc.delete(clusterId, snapshotId, authHdr));
    }
}
