package org.renvano.gmc.connector.ignite3.query.controller;

import jakarta.validation.Valid;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.api.client.connector.ignite3.message.SqlQueryRequest;
import org.renvano.gmc.connector.ignite3.cluster.service.ClusterConnectionService;
import org.renvano.gmc.connector.ignite3.query.service.SqlService;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

/**
 * SQL execution on a cluster; results are sent to Control Center over the WebSocket.
 */
@RequestMapping("/gateway/ignite3/api/v1/cluster/{clusterId}/sql")
@RestController
@RequiredArgsConstructor
public class SqlConnectorController {
    /** Cluster connection service. */
    private final ClusterConnectionService connectionSrvc;

    /** SQL service. */
    private final SqlService sqlSrvc;

    /**
     * Executes sql query.
     *
     * @param clusterId Cluster identifier.
     * @param queryId Query identifier.
     * @return Empty Mono.
     */
    @PostMapping("query/{queryId}")
    public Mono<Void> executeSql(@PathVariable UUID clusterId,
        @PathVariable UUID queryId,
        @RequestBody @Valid SqlQueryRequest req,
        @RequestHeader(value = "X-SECURITY-HEADER", required = false) String authHdr
    ) {
        return connectionSrvc.tryAuthenticate(clusterId, authHdr)
            .then(Mono.fromRunnable(() ->
                sqlSrvc.parseAndExecute(clusterId, authHdr, queryId, req.queryText(), req.pageSize())
            ));
    }

    /**
     * Fetches next page of query result.
     *
     * @param clusterId Cluster identifier.
     * @param cursorId Cursor identifier.
     * @return Empty Mono.
     */
    @PostMapping("cursor/{cursorId}/next-page")
    public Mono<Void> fetchQuery(
        @PathVariable UUID clusterId,
        @PathVariable UUID cursorId
    ) {
        return sqlSrvc.fetchFromResource(clusterId, cursorId);
    }
}
