/*
 * Builds Ignite 3 REST API stubs that share one ApiClient, and creates thin IgniteClient instances
 * asynchronously. The constructor sets the base path from the connection URL, the Authorization
 * header and a thin-client authenticator made from the same header, so it must finish before
 * getThinClient is used. Thin-client addresses either come from the caller's list or, when that
 * list is empty, are worked out by reading the node's clientConnector configuration over REST.
 * Errors from either path become ClusterAuthenticationException or ClusterUnreachableException.
 */
package org.renvano.gmc.connector.client.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.net.URL;
import java.util.List;
import java.util.function.Predicate;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.rest.client.api.AuthenticationApi;
import org.apache.ignite.rest.client.api.ClusterConfigurationApi;
import org.apache.ignite.rest.client.api.ClusterManagementApi;
import org.apache.ignite.rest.client.api.ComputeApi;
import org.apache.ignite.rest.client.api.DcrApi;
import org.apache.ignite.rest.client.api.DeploymentApi;
import org.apache.ignite.rest.client.api.LicenseManagementApi;
import org.apache.ignite.rest.client.api.NodeConfigurationApi;
import org.apache.ignite.rest.client.api.NodeManagementApi;
import org.apache.ignite.rest.client.api.NodeMetricApi;
import org.apache.ignite.rest.client.api.RecoveryApi;
import org.apache.ignite.rest.client.api.RoleAssignmentsApi;
import org.apache.ignite.rest.client.api.SnapshotManagementApi;
import org.apache.ignite.rest.client.api.TopologyApi;
import org.apache.ignite.rest.client.api.TransactionsApi;
import org.apache.ignite.rest.client.api.UserManagementApi;
import org.apache.ignite.rest.client.invoker.ApiClient;
import org.apache.ignite3.client.IgniteClient;
import org.apache.ignite3.client.IgniteClientAuthenticator;
import org.apache.ignite3.client.SslConfiguration;
import org.renvano.gmc.api.client.connector.ignite3.exception.ClusterAuthenticationException;
import org.renvano.gmc.api.client.connector.ignite3.exception.ClusterUnreachableException;
import org.renvano.gmc.connector.client.util.ErrorUtils;
import org.renvano.gmc.connector.client.util.HttpStatusPredicate;
import org.renvano.gmc.connector.ignite3.cluster.mapper.ClusterConnectionInfoMapper;
import org.jetbrains.annotations.Nullable;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.codec.json.Jackson2JsonDecoder;
import org.springframework.http.codec.json.Jackson2JsonEncoder;
import org.springframework.util.CollectionUtils;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * Ignite3 API Client implementation.
 */
@Slf4j
@Getter
public class Ignite3ClientImpl implements Ignite3Client {
    /** */
    private final ClusterManagementApi managementApi;

    /** */
    private final TopologyApi topologyApi;

    /** */
    private final AuthenticationApi authenticationApi;

    /** */
    private final ClusterConfigurationApi clusterConfigurationApi;

    /** */
    private final NodeManagementApi nodeManagementApi;

    /** */
    private final NodeConfigurationApi nodeConfigurationApi;

    /** */
    private final SnapshotManagementApi snapshotManagementApi;

    /** */
    private final NodeMetricApi metricApi;

    /** */
    private final UserManagementApi userManagementApi;

    /** */
    private final RoleAssignmentsApi roleAssignmentsApi;

    /** */
    private final RecoveryApi recoverApi;

    /** */
    private final DeploymentApi deploymentApi;

    /** */
    private final DcrApi dcrApi;

    /** */
    private final LicenseManagementApi licenseApi;

    /** */
    private final TransactionsApi transactionApi;

    /** */
    private final ComputeApi computeApi;

    /** */
    @Getter
    private final URL connectionUri;

    /** Hosts and ports of Ignite 3 client connector interface. */
    @Getter
    @Nullable
    private final String[] clientAddresses;

    /** */
    @Getter
    private final boolean clientTlsEnabled;

    /** */
    @Getter
    private final IgniteClientAuthenticator clientAuthenticator;

    /**
     * @param connectionUri URI with basepath.
     * @param authenticationHdr Basic authentication header.
     * @param clientAddresses Client connector addresses.
     */
    public Ignite3ClientImpl(
            URL connectionUri,
            @Nullable String authenticationHdr,
            @Nullable List<String> clientAddresses,
            @Nullable Boolean clientTlsEnabled
    ) {
        this.connectionUri = connectionUri;
        // Built from the same header that is sent with REST requests, so the thin client and the
        // REST stubs use the same credentials.
        clientAuthenticator = ClusterConnectionInfoMapper.toBasicClientAuthenticator(authenticationHdr);
        // A null or empty list is stored as null, for example List.of() becomes null;
        // getThinClient treats null as the signal to look up the connector over REST.
        this.clientAddresses = CollectionUtils.isEmpty(clientAddresses) ? null : clientAddresses.toArray(String[]::new);
        // A null Boolean counts as false, so TLS is on only when true is passed explicitly.
        this.clientTlsEnabled = Boolean.TRUE.equals(clientTlsEnabled);

        // One mapper backs both the encoder and the decoder, so requests and responses are
        // serialised the same way.
        ObjectMapper objectMapper = ApiClient.createDefaultObjectMapper(null);

        ApiClient apiClient = new ApiClient(
                WebClient.builder().codecs(cfg -> {
                    // Registers the encoder for plain JSON and for both problem-JSON media types,
                    // so error bodies in either form go through Jackson.
                    cfg.defaultCodecs().jackson2JsonEncoder(new Jackson2JsonEncoder(objectMapper,
                            MediaType.APPLICATION_JSON, MediaType.APPLICATION_PROBLEM_JSON,
                            APPLICATION_JSON_PROBLEM));
                    cfg.defaultCodecs().jackson2JsonDecoder(new Jackson2JsonDecoder(objectMapper,
                            MediaType.APPLICATION_JSON, MediaType.APPLICATION_PROBLEM_JSON,
                            APPLICATION_JSON_PROBLEM));
                }).build()
        )
                .setBasePath(connectionUri.toString())
                .addDefaultHeader(HttpHeaders.AUTHORIZATION, authenticationHdr);

        // Every stub below shares apiClient, so the base path and the Authorization header apply
        // to each of them.
        managementApi = new ClusterManagementApi(apiClient);
        topologyApi = new TopologyApi(apiClient);
        authenticationApi = new AuthenticationApi(apiClient);
        clusterConfigurationApi = new ClusterConfigurationApi(apiClient);
        nodeManagementApi = new NodeManagementApi(apiClient);
        nodeConfigurationApi = new NodeConfigurationApi(apiClient);
        snapshotManagementApi = new SnapshotManagementApi(apiClient);
        metricApi = new NodeMetricApi(apiClient);
        userManagementApi = new UserManagementApi(apiClient);
        roleAssignmentsApi = new RoleAssignmentsApi(apiClient);
        recoverApi = new RecoveryApi(apiClient);
        deploymentApi = new DeploymentApi(apiClient);
        dcrApi = new DcrApi(apiClient);
        licenseApi = new LicenseManagementApi(apiClient);
        transactionApi = new TransactionsApi(apiClient);
        computeApi = new ComputeApi(apiClient);
    }

    /** {@inheritDoc} */
    @Override
    public Mono<IgniteClient> getThinClient() {
        // Uses the explicit address list when one was given; otherwise it asks the node over REST
        // for its connector settings.
        var igniteClient = clientAddresses == null ? withAssumedClientCfg() : withConfiguredClientCfg();
        // Maps whatever error either path produces: if ErrorUtils recognises an authentication
        // failure it becomes ClusterAuthenticationException, and anything else is reported as the
        // REST URL being unreachable.
        return igniteClient.onErrorResume(e -> {
            if (ErrorUtils.isAuthException(e))
                return Mono.error(new ClusterAuthenticationException());

            return Mono.error(new ClusterUnreachableException(connectionUri));
        });
    }

    /** */
    private Mono<IgniteClient> withConfiguredClientCfg() {
        // fromCallable delays building until subscription, and any exception thrown by build()
        // becomes an error signal that getThinClient maps.
        return Mono.fromCallable(() -> new IgniteClient.Builder()
                        .addresses(clientAddresses)
                        .ssl(sslConfiguration(clientTlsEnabled))
                        .authenticator(clientAuthenticator)
                        .build()
                )
                .subscribeOn(Schedulers.boundedElastic());
    }

    /** */
    private Mono<IgniteClient> withAssumedClientCfg() {
        // publishOn moves the blocking client build after the REST response onto the bounded
        // elastic scheduler, off the thread that delivered the response.
        return connectorConfiguration()
                .publishOn(Schedulers.boundedElastic())
                .flatMap(cfg -> Mono.fromCallable(() -> new IgniteClient.Builder()
                        .addresses(addresses(cfg))
                        .ssl(sslConfiguration(cfg))
                        .authenticator(clientAuthenticator)
                        .build())
                );
    }

    /** */
    private Mono<Config> connectorConfiguration() {
        // Fetches the node's clientConnector configuration subtree as text and parses it with
        // Typesafe Config. Through clientAuthenticator, HTTP 401 or 403 becomes an authentication
        // error and any other failure becomes unreachable.
        return clientAuthenticator(nodeConfigurationApi.getNodeConfigurationByPath("ignite.clientConnector"))
                .map(ConfigFactory::parseString);
    }

    /** */
    private String[] addresses(Config connectorCfg) {
        return new String[] {connectionUri.getHost() + ":" + connectorCfg.getInt("port")};
    }

    /** */
    private SslConfiguration sslConfiguration(Config connectorCfg) {
        // Reads the connector's ssl.enabled flag, so the thin client's TLS setting follows the
        // node's own setting.
        return sslConfiguration(connectorCfg.getBoolean("ssl.enabled"));
    }

    /** */
    private SslConfiguration sslConfiguration(boolean enabled) {
        // Only the enabled flag is set on the SSL configuration.
        return SslConfiguration.builder().enabled(enabled).build();
    }

    /** */
    private <T> Mono<T> clientAuthenticator(Mono<T> requestResults) {
        // The order matters. The 401 and 403 checks run first so that those statuses become
        // authentication errors. The last step then turns every other error, but not those
        // authentication errors, into ClusterUnreachableException. If the last step ran first, a
        // 401 would be reported as unreachable.
        return requestResults
                .onErrorResume(HttpStatusPredicate.expectStatus(HttpStatus.UNAUTHORIZED),
                        e -> Mono.error(ClusterAuthenticationException::new))
                .onErrorResume(HttpStatusPredicate.expectStatus(HttpStatus.FORBIDDEN),
                        e -> Mono.error(ClusterAuthenticationException::new))
                .onErrorResume(Predicate.not(ClusterAuthenticationException.class::isInstance),
                        e -> Mono.error(new ClusterUnreachableException(connectionUri)));
    }
}
