/*
 * Sends snapshot create, restore and delete commands to a cluster's snapshot management REST API,
 * using a client fetched from ClusterConnectionService for the given cluster id and optional auth
 * header on each call. Each operation maps a request into the API's command object and returns the
 * UUID read from the response body. All three share one error path: a failed status becomes a
 * ConnectorException built from the response's Problem body, with a fixed message as a fallback.
 */
package org.renvano.gmc.connector.gg9.snapshot.service;

import java.util.UUID;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.rest.client.model.CreateCommand;
import org.apache.ignite.rest.client.model.DeleteCommand;
import org.apache.ignite.rest.client.model.Problem;
import org.apache.ignite.rest.client.model.RestoreCommand;
import org.apache.ignite.rest.client.model.SnapshotType;
import org.renvano.gmc.api.client.connector.ignite3.exception.ConnectorException;
import org.renvano.gmc.api.client.connector.ignite3.message.SnapshotCreateRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.SnapshotRestoreRequest;
import org.renvano.gmc.connector.ignite3.cluster.service.ClusterConnectionService;
import org.jetbrains.annotations.Nullable;
import org.springframework.http.HttpStatusCode;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.ClientResponse;

import reactor.core.publisher.Mono;

/** Service to manage snapshots. */
@Slf4j
@RequiredArgsConstructor
@Service("GG9_SNAPSHOT_SERVICE")
public class SnapshotService {
    /** Cluster connection service. */
    private final ClusterConnectionService connectionSrvc;

    /**
     * @param clusterId Cluster id.
     * @param req Snapshot create request.
     * @param authHdr the HTTP header to authenticate connection to the cluster.
     */
    public Mono<UUID> create(
        UUID clusterId,
        SnapshotCreateRequest req,
        @Nullable String authHdr
    ) {
        // SnapshotType.valueOf needs the request's type string to match an enum constant name
        // exactly, or it throws IllegalArgumentException while this method runs, before any Mono
        // is returned. WebClient uses the first registered onStatus predicate that matches, so 5xx
        // responses get the "parse" message and only the remaining errors, such as 4xx, reach the
        // isError handler.
        return connectionSrvc
            .getOrCreateClient(clusterId, authHdr)
            .getSnapshotManagementApi()
            .createWithResponseSpec(
                new CreateCommand()
                    .snapshotType(SnapshotType.valueOf(req.snapshotType()))
                    .tableNames(req.tableNames())
                    .timestampEpochMilli(req.creationTime())
            )
            .onStatus(HttpStatusCode::is5xxServerError, handleSnapshotServerError("Failed to parse snapshot create error."))
            .onStatus(HttpStatusCode::isError, handleSnapshotServerError("Failed to create snapshot."))
            .bodyToMono(UUID.class);
    }

    /**
     * @param clusterId Cluster id.
     * @param snapshotId Snapshot ID.
     * @param req Snapshot restore request.
     * @param authHdr the HTTP header to authenticate connection to the cluster.
     */
    public Mono<UUID> restore(
        UUID clusterId,
        UUID snapshotId,
        SnapshotRestoreRequest req,
        @Nullable String authHdr
    ) {
        // Only the snapshot id and table names are sent; the status handling follows the same
        // 5xx-first order as create.
        return connectionSrvc
            .getOrCreateClient(clusterId, authHdr)
            .getSnapshotManagementApi()
            .restoreWithResponseSpec(
                new RestoreCommand()
                    .snapshotId(snapshotId)
                    .tableNames(req.tableNames())
            )
            .onStatus(HttpStatusCode::is5xxServerError, handleSnapshotServerError("Failed to parse snapshot restore error."))
            .onStatus(HttpStatusCode::isError, handleSnapshotServerError("Failed to restore snapshot."))
            .bodyToMono(UUID.class);
    }

    /**
     * @param clusterId Cluster id.
     * @param snapshotId Snapshot ID.
     * @param authHdr the HTTP header to authenticate connection to the cluster.
     */
    public Mono<UUID> delete(
        UUID clusterId,
        UUID snapshotId,
        @Nullable String authHdr
    ) {
        // Same handler order as create and restore: 5xx first, then any other error status.
        return connectionSrvc
            .getOrCreateClient(clusterId, authHdr)
            .getSnapshotManagementApi()
            .deleteWithResponseSpec(
                new DeleteCommand().snapshotId(snapshotId)
            )
            .onStatus(HttpStatusCode::is5xxServerError, handleSnapshotServerError("Failed to parse snapshot delete error."))
            .onStatus(HttpStatusCode::isError, handleSnapshotServerError("Failed to delete snapshot."))
            .bodyToMono(UUID.class);
    }

    /**
     * @param msg Error message.
     */
    private Function<ClientResponse, Mono<? extends Throwable>> handleSnapshotServerError(String msg) {
        // A Problem body yields its detail as the exception message, and an empty body falls back
        // to msg. The log call runs only when reading or decoding the body itself fails, for
        // example a 500 whose body is not a Problem, and that decoding error is then passed on
        // instead of a ConnectorException.
        return res -> res
            .bodyToMono(Problem.class)
            .map(problem -> new ConnectorException(problem.getDetail()))
            .switchIfEmpty(Mono.fromSupplier(() -> new ConnectorException(msg)))
            .doOnError(ex -> log.warn(msg, ex));
    }
}
