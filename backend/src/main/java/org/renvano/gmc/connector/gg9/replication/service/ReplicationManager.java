/*
 * Runs replication operations on a cluster through its DCR REST API, obtaining the client for each
 * call from ClusterConnectionService by cluster ID and optional authentication header. Each method
 * converts the connector message into the REST request model and returns a Mono of the response.
 * Error statuses go through handleReplicationError, which turns a Problem body into a
 * ConnectorException carrying its detail. Creation returns the mapped replication details; start,
 * stop, flush and delete complete without a value.
 */
package org.renvano.gmc.connector.gg9.replication.service;

import jakarta.validation.Valid;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.UUID;
import java.util.function.Function;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.rest.client.model.CreateReplicationRequestAuthConfig;
import org.apache.ignite.rest.client.model.CreateReplicationRequestSslConfig;
import org.apache.ignite.rest.client.model.FlushRequest;
import org.apache.ignite.rest.client.model.Problem;
import org.apache.ignite.rest.client.model.ReplicationInfo;
import org.renvano.gmc.api.client.connector.gg9.message.dcr.CreateReplicationRequest;
import org.renvano.gmc.api.client.connector.gg9.message.dcr.FlushReplicationRequest;
import org.renvano.gmc.api.client.connector.gg9.message.dcr.ReplicationDetails;
import org.renvano.gmc.api.client.connector.gg9.message.dcr.StartStopReplicationRequest;
import org.renvano.gmc.api.client.connector.ignite3.exception.ConnectorException;
import org.renvano.gmc.connector.gg9.replication.mapper.ReplicationConnectorMapper;
import org.renvano.gmc.connector.ignite3.cluster.service.ClusterConnectionService;
import org.jetbrains.annotations.Nullable;
import org.springframework.http.HttpStatusCode;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.client.ClientResponse;

import reactor.core.publisher.Mono;

/** Replication service. */
@Slf4j
@Service
@AllArgsConstructor
public class ReplicationManager {
    private final ClusterConnectionService connectionSrvc;

    /**
     * Builds the REST request from the connector message and maps the created replication with
     * ReplicationConnectorMapper.
     */
    @SuppressWarnings("DataFlowIssue")
    public Mono<ReplicationDetails> createReplication(
        UUID clusterId,
        @Nullable String authHdr,
        @Valid CreateReplicationRequest req
    ) {
        org.apache.ignite.rest.client.model.CreateReplicationRequest req0 =
            new org.apache.ignite.rest.client.model.CreateReplicationRequest()
                .name(req.getName())
                .sourceClusterAddresses(req.getSourceClusterAddresses())
                .replicationNodes(req.getReplicationNodes());

        CreateReplicationRequest.AuthenticationConfiguration authCfg = req.getAuthConfig();

        // Authentication is sent only when both username and password have text; with either
        // blank, no auth config is sent.
        if (authCfg != null && StringUtils.hasText(authCfg.getUsername()) && StringUtils.hasText(authCfg.getPassword())) {
            req0.setAuthConfig(new CreateReplicationRequestAuthConfig()
                .username(authCfg.getUsername())
                .password(authCfg.getPassword())
            );
        }

        CreateReplicationRequest.SslConfig sslCfg = req.getSslConfig();

        if (sslCfg != null) {
            CreateReplicationRequestSslConfig reqSslConfig = new CreateReplicationRequestSslConfig()
                .keyStorePath(sslCfg.getKeyStorePath())
                .keyStorePassword(sslCfg.getKeyStorePassword())
                .trustStorePath(sslCfg.getTrustStorePath())
                .trustStorePassword(sslCfg.getTrustStorePassword());

            // Ciphers are set only when the list is non-empty, so an empty list and null are
            // treated alike.
            if (!CollectionUtils.isEmpty(sslCfg.getCiphers()))
                reqSslConfig.ciphers(sslCfg.getCiphers());

            req0.setSslConfig(reqSslConfig);
        }

        // The client lookup runs when this method is called, not when the returned Mono is
        // subscribed.
        return connectionSrvc.getOrCreateClient(clusterId, authHdr)
            .getDcrApi()
            .createReplicationWithResponseSpec(req0)
            .onStatus(HttpStatusCode::isError, handleReplicationError("Failed to create replication"))
            .bodyToMono(ReplicationInfo.class)
            .map(ReplicationConnectorMapper::toReplicationDetails);
    }

    public Mono<Void> startReplication(
        UUID clusterId,
        String name,
        @Nullable String authHdr,
        @Valid StartStopReplicationRequest req
    ) {
        // Only the table list from the request is passed on to the cluster.
        return connectionSrvc.getOrCreateClient(clusterId, authHdr)
            .getDcrApi()
            .startReplicationWithResponseSpec(name, new org.apache.ignite.rest.client.model.StartStopReplicationRequest()
                .tables(req.getTables()))
            .onStatus(HttpStatusCode::isError, handleReplicationError("Failed to start replication"))
            .bodyToMono(Void.class);
    }

    public Mono<Void> stopReplication(
        UUID clusterId,
        String name,
        @Nullable String authHdr,
        @Valid StartStopReplicationRequest req) {

        return connectionSrvc.getOrCreateClient(clusterId, authHdr)
            .getDcrApi()
            .stopReplicationWithResponseSpec(name, new org.apache.ignite.rest.client.model.StartStopReplicationRequest()
                .tables(req.getTables()))
            .onStatus(HttpStatusCode::isError, handleReplicationError("Failed to stop replication"))
            .bodyToMono(Void.class);
    }

    public Mono<Void> flushReplication(
        UUID clusterId,
        String name,
        @Nullable String authHdr,
        @Valid FlushReplicationRequest req
    ) {
        // The flush point is epoch milliseconds converted to a UTC timestamp; for example 0
        // becomes 1970-01-01T00:00Z.
        return connectionSrvc.getOrCreateClient(clusterId, authHdr)
            .getDcrApi()
            .flushReplicationWithResponseSpec(name, new FlushRequest()
                .flushPoint(OffsetDateTime.ofInstant(Instant.ofEpochMilli(req.getFlushPoint()),
                    ZoneOffset.UTC))
            )
            .onStatus(HttpStatusCode::is4xxClientError, handleReplicationError("Failed to specifies flush point for replication"))
            .bodyToMono(Void.class);

    }

    public Mono<Void> deleteReplication(
        UUID clusterId,
        String name,
        @Nullable String authHdr
    ) {
        return connectionSrvc.getOrCreateClient(clusterId, authHdr)
            .getDcrApi()
            .deleteReplicationWithResponseSpec(name)
            .onStatus(HttpStatusCode::isError, handleReplicationError("Failed to delete replication"))
            .bodyToMono(Void.class);
    }

    /** Maps an error response body to a connector exception. */
    private Function<ClientResponse, Mono<? extends Throwable>> handleReplicationError(String msg) {
        // The Problem detail becomes the exception message. An empty body falls back to logging
        // the status and using the given message. doOnError logs only failures while reading the
        // body, because the exception is emitted as a value, not as an error.
        return res -> res.bodyToMono(Problem.class)
            .map(problem -> new ConnectorException(problem.getDetail()))
            .switchIfEmpty(Mono.fromSupplier(() -> {
                log.warn("{} [status={}]", msg, res.statusCode());

                return new ConnectorException(msg);
            }))
            .doOnError(ex -> log.warn(msg, ex));
    }
}
