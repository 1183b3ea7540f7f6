/*
 * Sends replication create and start requests to a cluster's REST DCR API and turns the replies
 * into connector results. Each public method gets the cluster's client from connectionSrvc by
 * cluster ID and optional Authorization header, sends the call, and maps 4xx replies to
 * ConnectorException through handleReplicationError. Other error statuses fall to the WebClient's
 * default handling. createReplication first copies the message into the REST client's request
 * model and maps the returned ReplicationInfo to ReplicationDetails.
 */
package org.renvano.gmc.connector.gg9.service;

import jakarta.validation.Valid;

import java.util.UUID;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.rest.client.model.CreateReplicationRequestAuthConfig;
import org.apache.ignite.rest.client.model.CreateReplicationRequestSslConfig;
import org.apache.ignite.rest.client.model.Problem;
import org.apache.ignite.rest.client.model.ReplicationInfo;
import org.apache.ignite.rest.client.model.StartStopReplicationRequest;
import org.renvano.gmc.api.client.connector.gg9.message.dcr.CreateReplicationRequest;
import org.renvano.gmc.api.client.connector.gg9.message.dcr.ReplicationDetails;
import org.renvano.gmc.api.client.connector.gg9.message.dcr.StartReplicationRequest;
import org.renvano.gmc.api.client.connector.ignite3.exception.ConnectorException;
import org.renvano.gmc.connector.gg9.mapper.ReplicationConnectorMapper;
import org.renvano.gmc.connector.ignite3.service.ClusterConnectionService;
import org.jetbrains.annotations.Nullable;
import org.springframework.http.HttpStatusCode;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.ClientResponse;

import reactor.core.publisher.Mono;

@Slf4j
@RequiredArgsConstructor
@Service
public class ReplicationManager {
    /**
     * Supplies the REST client for a cluster ID and optional Authorization header; both public
     * methods take their client from it.
     */
    private final ClusterConnectionService connectionSrvc;

    public Mono<ReplicationDetails> createReplication(UUID clusterId, @Nullable String authHdr, @Valid CreateReplicationRequest req) {

        // The fully qualified name is needed because the message type with the same simple name is
        // imported above.
        org.apache.ignite.rest.client.model.CreateReplicationRequest req0 = new org.apache.ignite.rest.client.model.CreateReplicationRequest()
                .name(req.getName())
                .sourceClusterAddresses(req.getSourceClusterAddresses())
                .replicationNodes(req.getReplicationNodes());

        CreateReplicationRequest.AuthenticationConfiguration authCfg = req.getAuthConfig();
        // The auth sub-config is set only when the message has one, so the REST request leaves it
        // unset otherwise.
        if (authCfg != null) {
            req0.setAuthConfig(new CreateReplicationRequestAuthConfig()
                .username(authCfg.getUsername())
                .password(authCfg.getPassword()));
        }

        CreateReplicationRequest.SslConfig sslCfg = req.getSslConfig();
        // Same rule as the auth config: with no SSL settings in the message, no SSL config is
        // sent.
        if (sslCfg != null) {
            req0.setSslConfig(new CreateReplicationRequestSslConfig()
                .ciphers(sslCfg.getCiphers())
                .keyStorePath(sslCfg.getKeyStorePath())
                .keyStorePassword(sslCfg.getKeyStorePassword())
                .trustStorePath(sslCfg.getTrustStorePath())
                .trustStorePassword(sslCfg.getTrustStorePassword()));
        }

        return connectionSrvc.getOrCreateClient(clusterId, authHdr).getDcrApi()
            .createReplicationWithResponseSpec(req0)
            .onStatus(HttpStatusCode::is4xxClientError, handleReplicationError("Failed to create replication"))
            .bodyToMono(ReplicationInfo.class)
            .map(ReplicationConnectorMapper::toReplicationDetails);
    }

    /**
     * The replication is addressed by name, and only the message's table list is forwarded. On
     * success the Mono completes empty.
     */
    public Mono<Void> startReplication(UUID clusterId, String name, @Nullable String authHdr, @Valid StartReplicationRequest req) {
        return connectionSrvc.getOrCreateClient(clusterId, authHdr).getDcrApi()
            .startReplicationWithResponseSpec(name, new StartStopReplicationRequest().tables(req.getTables()))
            .onStatus(HttpStatusCode::is4xxClientError, handleReplicationError("Failed to start replication"))
            .bodyToMono(Void.class);
    }

    /**
     * Builds the 4xx handler. The reply body is read as a Problem, and its detail becomes the
     * exception message. An empty body falls back to errorMessage: a 400 with no body fails the
     * caller with ConnectorException("Failed to start replication").
     */
    private Function<ClientResponse, Mono<? extends Throwable>> handleReplicationError(String errorMessage) {
        // doOnError fires only if reading or decoding the body fails, so only that case is logged.
        // The built ConnectorException is emitted as a value and is not logged here.
        return res -> res.bodyToMono(Problem.class)
            .map(problem -> new ConnectorException(problem.getDetail()))
            .switchIfEmpty(Mono.fromSupplier(() -> new ConnectorException(errorMessage)))
            .doOnError(ex -> log.warn(errorMessage, ex));
    }

}
