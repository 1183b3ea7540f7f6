/*
 * Wraps a connector's HTTP API under one fixed base path, turning each operation into a reactive
 * WebClient request whose result is a Mono that completes with the decoded body or with nothing.
 * Each method builds the URI, adds an optional security header and body, then maps HTTP statuses
 * to exceptions through a chain of onStatus handlers that is checked in order, so specific
 * statuses (401, 404, 409, 400) must be registered before the catch-all isError handler. The two
 * private handlers at the end read the connector's Error body to build the exception. Nothing is
 * sent until the returned Mono is subscribed, and the only state is the injected WebClient.
 */
package org.renvano.gmc.api.client.connector.ignite3;

import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.api.client.connector.ignite3.exception.ClusterAlreadyAttachedException;
import org.renvano.gmc.api.client.connector.ignite3.exception.ClusterAuthenticationException;
import org.renvano.gmc.api.client.connector.ignite3.exception.ClusterNotFoundException;
import org.renvano.gmc.api.client.connector.ignite3.exception.ConnectorException;
import org.renvano.gmc.api.client.connector.ignite3.message.AttachClusterRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.AttachClusterResponse;
import org.renvano.gmc.api.client.connector.ignite3.message.ConnectionRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.ConnectionResponse;
import org.renvano.gmc.api.client.connector.ignite3.message.DetachClusterRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.Error;
import org.renvano.gmc.api.client.connector.ignite3.message.Ignite3Node;
import org.renvano.gmc.api.client.connector.ignite3.message.InitClusterRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.SnapshotCreateRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.SnapshotCreateResponse;
import org.renvano.gmc.api.client.connector.ignite3.message.SnapshotRestoreRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.SqlQueryRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.UserCreateRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.UserListResponse;
import org.jetbrains.annotations.Nullable;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * {@link Ignite3ConnectorClient} implementation based on {@link WebClient}.
 */
@Slf4j
@RequiredArgsConstructor
public class Ignite3ConnectorRestClient implements Ignite3ConnectorClient {
    /** URL api path. */
    public static final String API_PATH = "/gateway/ignite3/api/v1/";

    /** Web client to connector API. */
    private final WebClient webClient;

    /** {@inheritDoc} */
    @Override public Mono<String> login(UUID clusterId, String basicAuthHdr) {
        // The cluster id travels as a query parameter and the credentials in the X-SECURITY-HEADER
        // header. A 401 becomes ClusterAuthenticationException; with no isError handler here,
        // other 4xx and 5xx responses fall through to WebClient's default
        // WebClientResponseException rather than ConnectorException.
        return webClient.post()
            .uri(uri -> uri.path(API_PATH + "login")
                .queryParam("clusterId", clusterId)
                .build())
            .header("X-SECURITY-HEADER", basicAuthHdr)
            .retrieve()
            .onStatus(HttpStatus.UNAUTHORIZED::equals,
                response -> Mono.error(ClusterAuthenticationException::new))
            .bodyToMono(String.class);
    }

    /** {@inheritDoc} */
    @Override public Mono<AttachClusterResponse> getClusterPreviewByUrl(UUID connectorId, AttachClusterRequest req,
        @Nullable String authHdr) {

        // This call and the attach call send the token in X-SECURITY-TOKEN, not in
        // X-SECURITY-HEADER as the cluster-scoped calls do. The 401 and 409 handlers come before
        // isError, so those statuses map to their specific exceptions and only the remaining
        // errors reach handleConnectorError.
        return webClient.post()
            .uri(uri -> uri.path(API_PATH + "preview")
                .build())
            .bodyValue(req)
            .header("X-SECURITY-TOKEN", authHdr)
            .retrieve()
            .onStatus(HttpStatus.UNAUTHORIZED::equals,
                response -> Mono.error(ClusterAuthenticationException::new))
            .onStatus(HttpStatus.CONFLICT::equals,
                response -> Mono.error(ClusterAlreadyAttachedException::new))
            .onStatus(HttpStatusCode::isError, handleConnectorError())
            .bodyToMono(AttachClusterResponse.class);
    }

    /** Attaches the cluster by its URL. */
    public Mono<AttachClusterResponse> connectToClusterByUrl(AttachClusterRequest req, @Nullable String authHdr) {
        // Network and status failures are delivered as errors of the returned Mono, not thrown
        // here. Only an exception raised synchronously while assembling the request reaches the
        // catch block, which rethrows it as is.
        try {
            // Unlike the preview request, this one sets an explicit JSON content type before the
            // body. The status mapping is the same: 401 gives ClusterAuthenticationException, 409
            // gives ClusterAlreadyAttachedException, and any other error gives ConnectorException.
            return webClient.post()
                .uri(uri -> uri.path(API_PATH + "attach").build())
                .header("X-SECURITY-TOKEN", authHdr)
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(req)
                .retrieve()
                .onStatus(HttpStatus.UNAUTHORIZED::equals,
                    response -> Mono.error(ClusterAuthenticationException::new))
                .onStatus(HttpStatus.CONFLICT::equals,
                    response -> Mono.error(ClusterAlreadyAttachedException::new))
                .onStatus(HttpStatusCode::isError, handleConnectorError())
                .bodyToMono(AttachClusterResponse.class);
        }
        catch (Throwable t) {
            throw t;
        }
    }

    /** {@inheritDoc} */
    @Override public Mono<Void> initCluster(UUID clusterId, InitClusterRequest req) {
        // The uri(String, Object...) form fills {clusterId} by position, giving for example
        // API_PATH + "cluster/<id>/init". A 400 is handled first and becomes
        // IllegalArgumentException carrying the connector's message. bodyToMono(Void.class)
        // completes empty on success.
        return webClient.post()
            .uri(API_PATH + "cluster/{clusterId}/init", clusterId)
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(req)
            .retrieve()
            .onStatus(HttpStatus.BAD_REQUEST::equals, handleBadRequest())
            .onStatus(HttpStatusCode::isError, handleConnectorError())
            .bodyToMono(Void.class);
    }

    /** Detaches the cluster. */
    public Mono<Void> detachCluster(DetachClusterRequest req) {
        // This call sends no security header and has no status-specific handlers, so every error
        // status, including 404, ends up as ConnectorException.
        return webClient.post()
            .uri(API_PATH + "detach")
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(req)
            .retrieve()
            .onStatus(HttpStatusCode::isError, handleConnectorError())
            .bodyToMono(Void.class);
    }

    /** {@inheritDoc} */
    @Override public Mono<List<Ignite3Node>> getPhysicalTopologyNodes(UUID clusterId, @Nullable String authHdr) {
        // The response is read as a stream of nodes and gathered with collectList. An empty JSON
        // array therefore yields an empty list rather than an empty Mono. A 404 maps to
        // ClusterNotFoundException.
        return webClient.get()
            .uri(API_PATH + "cluster/{clusterId}/nodes/physical", clusterId)
            .header("X-SECURITY-HEADER", authHdr)
            .retrieve()
            .onStatus(HttpStatus.UNAUTHORIZED::equals,
                response -> Mono.error(ClusterAuthenticationException::new))
            .onStatus(HttpStatus.NOT_FOUND::equals,
                response -> Mono.error(ClusterNotFoundException::new))
            .onStatus(HttpStatusCode::isError, handleConnectorError())
            .bodyToFlux(Ignite3Node.class)
            .collectList();
    }

    /** @return Connection details of the cluster. */
    public Mono<ConnectionResponse> getConnectionDetails(UUID clusterId) {
        // This call sends no security header. A 404 maps to ClusterNotFoundException and other
        // errors to ConnectorException; on success the body is decoded as ConnectionResponse.
        return webClient.get()
            .uri(API_PATH + "cluster/{clusterId}/connection", clusterId)
            .retrieve()
            .onStatus(HttpStatus.NOT_FOUND::equals,
                response -> Mono.error(ClusterNotFoundException::new))
            .onStatus(HttpStatusCode::isError, handleConnectorError())
            .bodyToMono(ConnectionResponse.class);
    }

    /** Updates the connection details of the cluster. */
    public Mono<Void> updateConnectionDetails(UUID clusterId, ConnectionRequest req) {
        // Posts to the same path that getConnectionDetails reads, distinguished only by the HTTP
        // method. It shares the same 404 mapping, and it completes empty on success.
        return webClient.post()
            .uri(API_PATH + "cluster/{clusterId}/connection", clusterId)
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(req)
            .retrieve()
            .onStatus(HttpStatus.NOT_FOUND::equals,
                response -> Mono.error(ClusterNotFoundException::new))
            .onStatus(HttpStatusCode::isError, handleConnectorError())
            .bodyToMono(Void.class);
    }

    /** {@inheritDoc} */
    @Override public Mono<String> getClusterConfiguration(UUID clusterId, @Nullable String authHdr) {
        // The configuration is returned as the raw response text, not parsed. The 401 and 404
        // handlers take precedence over the generic error handler because they are registered
        // first.
        return webClient.get()
            .uri(API_PATH + "cluster/{clusterId}/configuration", clusterId)
            .header("X-SECURITY-HEADER", authHdr)
            .retrieve()
            .onStatus(HttpStatus.UNAUTHORIZED::equals,
                response -> Mono.error(ClusterAuthenticationException::new))
            .onStatus(HttpStatus.NOT_FOUND::equals,
                response -> Mono.error(ClusterNotFoundException::new))
            .onStatus(HttpStatusCode::isError, handleConnectorError())
            .bodyToMono(String.class);
    }

    /** {@inheritDoc} */
    @Override public Mono<Void> updateClusterConfiguration(UUID clusterId, String configuration,
        @Nullable String authHdr) {
        // Uses PATCH on the configuration path with the configuration string as a JSON body.
        // Status mapping: 401 gives ClusterAuthenticationException, 404 gives
        // ClusterNotFoundException, 400 gives IllegalArgumentException with the connector's
        // message, and anything else gives ConnectorException.
        return webClient.patch()
            .uri(API_PATH + "cluster/{clusterId}/configuration", clusterId)
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(configuration)
            .header("X-SECURITY-HEADER", authHdr)
            .retrieve()
            .onStatus(HttpStatus.UNAUTHORIZED::equals,
                response -> Mono.error(ClusterAuthenticationException::new))
            .onStatus(HttpStatus.NOT_FOUND::equals,
                response -> Mono.error(ClusterNotFoundException::new))
            .onStatus(HttpStatus.BAD_REQUEST::equals, handleBadRequest())
            .onStatus(HttpStatusCode::isError, handleConnectorError())
            .bodyToMono(Void.class);
    }

    /** {@inheritDoc} */
    @Override public Mono<Void> executeSql(UUID clusterId, UUID qryId, SqlQueryRequest req, String authHdr) {
        // Both ids fill the template in order, {clusterId} then {queryId}. The returned Mono only
        // signals that the request was accepted: the success body is discarded as Void.
        return webClient.post()
            .uri(API_PATH + "cluster/{clusterId}/sql/query/{queryId}", clusterId, qryId)
            .bodyValue(req)
            .header("X-SECURITY-HEADER", authHdr)
            .retrieve()
            .onStatus(HttpStatus.UNAUTHORIZED::equals,
                response -> Mono.error(ClusterAuthenticationException::new))
            .onStatus(HttpStatus.NOT_FOUND::equals,
                response -> Mono.error(ClusterNotFoundException::new))
            .onStatus(HttpStatusCode::isError, handleConnectorError())
            .bodyToMono(Void.class);
    }

    /** {@inheritDoc} */
    @Override public Mono<Void> fetchCursor(UUID clusterId, UUID cursorId) {
        // Requests the next page of an existing cursor without sending a security header. As with
        // executeSql, success yields no data here. A 404 maps to ClusterNotFoundException.
        return webClient.post()
            .uri(API_PATH + "cluster/{clusterId}/sql/cursor/{cursorId}/next-page", clusterId, cursorId)
            .retrieve()
            .onStatus(HttpStatus.NOT_FOUND::equals,
                response -> Mono.error(ClusterNotFoundException::new))
            .onStatus(HttpStatusCode::isError, handleConnectorError())
            .bodyToMono(Void.class);
    }

    /** {@inheritDoc} */
    @Override public Mono<SnapshotCreateResponse> createSnapshot(UUID clusterId, SnapshotCreateRequest snapReq, String authHdr) {
        // A 401 maps to ClusterAuthenticationException. Unlike most cluster calls there is no 404
        // handler, so a missing cluster surfaces as ConnectorException.
        return webClient.post()
            .uri(API_PATH + "cluster/{clusterId}/snapshot", clusterId)
            .bodyValue(snapReq)
            .header("X-SECURITY-HEADER", authHdr)
            .retrieve()
            .onStatus(HttpStatus.UNAUTHORIZED::equals,
                response -> Mono.error(ClusterAuthenticationException::new))
            .onStatus(HttpStatusCode::isError, handleConnectorError())
            .bodyToMono(SnapshotCreateResponse.class)
        ;
    }

    /** {@inheritDoc} */
    @Override public Mono<UUID> restoreSnapshot(UUID clusterId, UUID snapshotId, SnapshotRestoreRequest snapReq, String authHdr) {
        // Uses PUT on the snapshot's own path, and the response body is decoded as a UUID. Errors
        // other than 401 go to handleConnectorError.
        return webClient.put()
            .uri(API_PATH + "cluster/{clusterId}/snapshot/{snapshotId}", clusterId, snapshotId)
            .bodyValue(snapReq)
            .header("X-SECURITY-HEADER", authHdr)
            .retrieve()
            .onStatus(HttpStatus.UNAUTHORIZED::equals,
                response -> Mono.error(ClusterAuthenticationException::new))
            .onStatus(HttpStatusCode::isError, handleConnectorError())
            .bodyToMono(UUID.class);
    }

    /** {@inheritDoc} */
    @Override public Mono<UUID> deleteSnapshot(UUID clusterId, UUID snapshotId, String authHdr) {
        // Uses DELETE on the same path as restoreSnapshot, without a request body, and likewise
        // returns the UUID decoded from the response.
        return webClient.delete()
            .uri(API_PATH + "cluster/{clusterId}/snapshot/{snapshotId}", clusterId, snapshotId)
            .header("X-SECURITY-HEADER", authHdr)
            .retrieve()
            .onStatus(HttpStatus.UNAUTHORIZED::equals,
                response -> Mono.error(ClusterAuthenticationException::new))
            .onStatus(HttpStatusCode::isError, handleConnectorError())
            .bodyToMono(UUID.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override public Mono<Void> createUser(UUID clusterId, UserCreateRequest request, @Nullable String authHdr) {
        // Posts the new user to the cluster's users collection. Only 401 has a dedicated mapping;
        // other errors, such as a duplicate login rejected by the connector, become
        // ConnectorException carrying the connector's message.
        return webClient.post()
            .uri(API_PATH + "cluster/{clusterId}/users", clusterId)
            .bodyValue(request)
            .header("X-SECURITY-HEADER", authHdr)
            .retrieve()
            .onStatus(HttpStatus.UNAUTHORIZED::equals,
                response -> Mono.error(ClusterAuthenticationException::new))
            .onStatus(HttpStatusCode::isError, handleConnectorError())
            .bodyToMono(Void.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override public Mono<Void> deleteUser(UUID clusterId, String login, @Nullable String authHdr) {
        // The login string is expanded into the {login} path segment, and URI template expansion
        // encodes characters that are not allowed in a path.
        return webClient.delete()
            .uri(API_PATH + "cluster/{clusterId}/users/{login}", clusterId, login)
            .header("X-SECURITY-HEADER", authHdr)
            .retrieve()
            .onStatus(HttpStatus.UNAUTHORIZED::equals,
                response -> Mono.error(ClusterAuthenticationException::new))
            .onStatus(HttpStatusCode::isError, handleConnectorError())
            .bodyToMono(Void.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override public Mono<UserListResponse> userList(UUID clusterId, String role, @Nullable String authHdr) {
        // The role is a path segment of the request and is expanded and encoded the same way as
        // the login in deleteUser.
        return webClient.get()
            .uri(API_PATH + "cluster/{clusterId}/users/roles/{role}", clusterId, role)
            .header("X-SECURITY-HEADER", authHdr)
            .retrieve()
            .onStatus(HttpStatus.UNAUTHORIZED::equals,
                response -> Mono.error(ClusterAuthenticationException::new))
            .onStatus(HttpStatusCode::isError, handleConnectorError())
            .bodyToMono(UserListResponse.class);
    }

    /**
     * Handler for BAD REQUEST status.
     *
     */
    private Function<ClientResponse, Mono<? extends Throwable>> handleBadRequest() {
        // The cast to Throwable lets the mapped IllegalArgumentException and the fallback
        // ConnectorException share one Mono type. For example, a 400 with an Error body whose
        // message is "bad" yields IllegalArgumentException("bad"), while an empty body yields the
        // generic ConnectorException.
        return response -> response.bodyToMono(Error.class)
            .map(error -> (Throwable)new IllegalArgumentException(error.message()))
            .switchIfEmpty(Mono.fromSupplier(() -> new ConnectorException("Connector error occurred.")))
            .onErrorResume(e -> {
                // Reached when the error body cannot be decoded as Error. The cause is logged here
                // because the exception returned in its place does not carry it.
                log.error("Failed to parse error response.", e);
                return Mono.error(new ConnectorException("Connector error occurred."));
            });
    }
    /**
     * Handler for connector errors.
     *
     */
    private Function<ClientResponse, Mono<? extends Throwable>> handleConnectorError() {
        // Produces the same three outcomes as handleBadRequest but always as ConnectorException.
        // For example, a 500 with message "timeout" gives ConnectorException("timeout"), an empty
        // body gives the generic message, and an undecodable body takes the onErrorResume branch.
        return response -> response.bodyToMono(Error.class)
            .map(error -> (Throwable)new ConnectorException(error.message()))
            .switchIfEmpty(Mono.fromSupplier(() -> new ConnectorException("Connector error occurred.")))
            .onErrorResume(e -> {
                // Returning an error Mono instead of an emitted exception still fails the request,
                // because onStatus propagates either signal to the caller as the response error.
                log.error("Failed to parse error response.", e);
                return Mono.error(new ConnectorException("Connector error occurred."));
            });
    }
}
