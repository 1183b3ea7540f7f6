/*
 * Carries the Ignite3ConnectorClient operations to cluster connectors as HTTP-style action
 * requests sent over STOMP, and matches the replies that come back. Each operation picks a method,
 * a relative URL, an optional body and an optional auth header, then calls
 * performActionRequestForCluster (which finds the cluster's connector) or performActionRequest
 * directly. performActionRequest stores a CompletableFuture under a fresh request id in
 * actionResponses, sends an ActionRequest to the connector's session destination, and returns a
 * Mono that waits for that future and turns the status code into a value or an exception. Replies
 * reach processActionResponse: the instance that holds the id completes the future, and otherwise,
 * when a broker relay is configured, the reply is republished to a system topic handled by
 * processDistributedActionResponse. The actionResponses map is the shared state, written by
 * senders, reply handlers and a delayed cleanup task.
 */
package org.renvano.gmc.connector.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.api.client.connector.gg9.message.dcr.CreateReplicationRequest;
import org.renvano.gmc.api.client.connector.gg9.message.dcr.FlushReplicationRequest;
import org.renvano.gmc.api.client.connector.gg9.message.dcr.ReplicationDetails;
import org.renvano.gmc.api.client.connector.gg9.message.dcr.StartStopReplicationRequest;
import org.renvano.gmc.api.client.connector.gg9.message.dsi.SchemaImportRequest;
import org.renvano.gmc.api.client.connector.gg9.message.dsi.SchemaImportResponse;
import org.renvano.gmc.api.client.connector.ignite3.Ignite3ConnectorClient;
import org.renvano.gmc.api.client.connector.ignite3.exception.ClusterAlreadyAttachedException;
import org.renvano.gmc.api.client.connector.ignite3.exception.ClusterAuthenticationException;
import org.renvano.gmc.api.client.connector.ignite3.exception.ClusterNotFoundException;
import org.renvano.gmc.api.client.connector.ignite3.exception.ConnectorException;
import org.renvano.gmc.api.client.connector.ignite3.message.ActionRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.ActionResponse;
import org.renvano.gmc.api.client.connector.ignite3.message.AttachClusterRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.AttachClusterResponse;
import org.renvano.gmc.api.client.connector.ignite3.message.DeployUnitVersionRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.Ignite3Node;
import org.renvano.gmc.api.client.connector.ignite3.message.InitClusterRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.PartitionResetRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.PartitionRestartRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.SnapshotCreateRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.SnapshotCreateResponse;
import org.renvano.gmc.api.client.connector.ignite3.message.SnapshotRestoreRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.SqlQueryRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.SqlQueryResponse;
import org.renvano.gmc.api.client.connector.ignite3.message.UpdateMonitoringConfigurationRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.UserCreateRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.UserListResponse;
import org.renvano.gmc.common.StompDestinationPatterns;
import org.renvano.gmc.connector.service.ConnectorSessionService;
import org.renvano.gmc.dto.cluster.v2.ClusterInfo;
import org.renvano.gmc.dto.cluster.v2.Ignite3ClusterInfo;
import org.renvano.gmc.service.ClusterService;
import org.renvano.gmc.utils.Utils;
import org.renvano.gmc.utils.messaging.SystemMessageHandler;
import org.renvano.gmc.utils.messaging.SystemMessageMapping;
import org.renvano.gmc.web.socket.WebSocketProperties;
import org.jetbrains.annotations.Nullable;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Controller;

import reactor.core.publisher.Mono;

/** Sends HTTP-like action requests to Ignite 3 clusters through their connectors over STOMP. */
@Controller
@SystemMessageHandler
@Component
@RequiredArgsConstructor
@Slf4j
public class Ignite3StompClient implements Ignite3ConnectorClient {
    /** Header that carries the cluster authentication value. */
    public static final String X_SECURITY_HEADER = "X-SECURITY-HEADER";

    /**
     * Used both to send requests to connectors and to republish unmatched replies on the system
     * topic.
     */
    private final SimpMessagingTemplate messagingTemplate;

    /**
     * Only the broker relay setting is read, and it decides whether a reply this instance does not
     * own is relayed or dropped.
     */
    private final WebSocketProperties wsProps;

    /**
     * Serializes non-String request bodies to JSON and parses success bodies and error bodies.
     */
    private final ObjectMapper mapper;

    /** Connector session service. */
    private final ConnectorSessionService connectorSesSrvc;

    /**
     * Looked up on every cluster-addressed call to map a cluster id to its connector id.
     */
    private final ClusterService clusterSrvc;

    /** Pending action requests by request ID. */
    private final Map<UUID, CompletableFuture<ActionResponse>> actionResponses = new ConcurrentHashMap<>();

    /** {@inheritDoc} */
    @Override public Mono<String> login(UUID clusterId, String basicAuthHdr) {
        // The cluster id travels both as the routing key and as a query parameter, and the basic
        // auth value goes out as the security header; the raw reply body is returned as a String.
        return performActionRequestForCluster(
            clusterId,
            HttpMethod.POST,
            "login?clusterId=" + clusterId,
            null,
            basicAuthHdr,
            String.class
        );
    }

    /** {@inheritDoc} */
    @Override public Mono<AttachClusterResponse> getClusterPreviewByUrl(UUID connectorId,
        AttachClusterRequest request, @Nullable String credentials) {
        // Addressed by connector id, so no cluster lookup is done; when credentials is null the
        // request carries no security header.
        return performActionRequest(
            connectorId,
            HttpMethod.POST,
            "preview",
            request,
            credentials,
            AttachClusterResponse.class
        );
    }

    /** {@inheritDoc} */
    @Override public Mono<Void> initCluster(UUID clusterId, InitClusterRequest req) {
        // No auth header is sent, and with Void the Mono completes empty on any 2xx reply.
        return performActionRequestForCluster(
            clusterId,
            HttpMethod.POST,
            "cluster/" + clusterId + "/init",
            req,
            null,
            Void.class
        );
    }

    /** {@inheritDoc} */
    @Override public Mono<List<Ignite3Node>> getPhysicalTopologyNodes(UUID clusterId, String authHdr) {
        // The JSON array body is parsed into Ignite3Node[] and wrapped with List::of, giving an
        // unmodifiable list that rejects null elements.
        return performActionRequestForCluster(
            clusterId,
            HttpMethod.GET,
            "cluster/" + clusterId + "/nodes/physical",
            null,
            authHdr,
            Ignite3Node[].class
        ).map(List::of);
    }

    /** {@inheritDoc} */
    @Override public Mono<String> getClusterConfiguration(UUID clusterId, @Nullable String authHdr) {
        // String as the response type returns the configuration body as is, without JSON parsing.
        return performActionRequestForCluster(
            clusterId, HttpMethod.GET,
            "cluster/" + clusterId + "/configuration",
            null,
            authHdr,
            String.class
        );
    }

    /** {@inheritDoc} */
    @Override public Mono<Void> updateClusterConfiguration(UUID clusterId, String configuration,
        @Nullable String authHdr) {
        // The configuration is a String, so it is sent verbatim rather than being serialized again
        // by the mapper.
        return performActionRequestForCluster(
            clusterId, HttpMethod.PATCH,
            "cluster/" + clusterId + "/configuration",
            configuration,
            authHdr,
            Void.class
        );
    }

    /** {@inheritDoc} */
    @Override public Mono<Void> updateMonitoringConfiguration(
        UUID clusterId,
        UpdateMonitoringConfigurationRequest req,
        @Nullable String authHdr
    ) {
        // The request object is serialized to JSON as the body.
        return performActionRequestForCluster(
            clusterId,
            HttpMethod.PATCH,
            "cluster/" + clusterId + "/monitoring",
            req,
            authHdr,
            Void.class
        );
    }

    /** {@inheritDoc} */
    @Override public Mono<Void> executeSql(UUID clusterId, UUID qryId, SqlQueryRequest req, String authHdr) {
        // Unlike the executeSql overload without a query id, this one puts qryId in the path and
        // discards the reply body, signalling only success or failure.
        return performActionRequestForCluster(
            clusterId,
            HttpMethod.POST,
            "cluster/" + clusterId + "/sql/query/" + qryId,
            req,
            authHdr,
            Void.class
        );
    }

    /** {@inheritDoc} */
    @Override public Mono<Void> fetchCursor(UUID clusterId, UUID cursorId) {
        // Sends neither a body nor a security header.
        return performActionRequestForCluster(
            clusterId,
            HttpMethod.POST,
            "cluster/" + clusterId + "/sql/cursor/" + cursorId + "/next-page",
            null,
            null,
            Void.class
        );
    }


    /** {@inheritDoc} */
    @SneakyThrows
    @Override public Mono<SnapshotCreateResponse> createSnapshot(UUID clusterId, SnapshotCreateRequest req, String authHdr) {
        // A 2xx body is parsed into SnapshotCreateResponse.
        return performActionRequestForCluster(
            clusterId,
            HttpMethod.POST,
            "cluster/" + clusterId + "/snapshot",
            req,
            authHdr,
            SnapshotCreateResponse.class
        );
    }

    /** {@inheritDoc} */
    @Override public Mono<UUID> restoreSnapshot(UUID clusterId, UUID snapshotId, SnapshotRestoreRequest req,
        String authHdr) {
        // The body is read by the mapper as UUID, so it has to be a JSON string holding the UUID,
        // not bare text.
        return performActionRequestForCluster(
            clusterId,
            HttpMethod.PUT,
            "cluster/" + clusterId + "/snapshot/" + snapshotId,
            req,
            authHdr,
            UUID.class
        );
    }

    /** {@inheritDoc} */
    @Override public Mono<UUID> deleteSnapshot(UUID clusterId, UUID snapshotId, String authHdr) {
        // Like restore, the reply body is parsed as a JSON-encoded UUID.
        return performActionRequestForCluster(
            clusterId,
            HttpMethod.DELETE,
            "cluster/" + clusterId + "/snapshot/" + snapshotId,
            null,
            authHdr,
            UUID.class
        );
    }

    /** {@inheritDoc} */
    @Override public Mono<Void> createUser(UUID clusterId, UserCreateRequest request, @Nullable String authHdr) {
        // The request object becomes the JSON body, and a null authHdr sends no security header.
        return performActionRequestForCluster(
            clusterId,
            HttpMethod.POST,
            "cluster/" + clusterId + "/users",
            request,
            authHdr,
            Void.class
        );
    }

    /** {@inheritDoc} */
    @Override public Mono<Void> deleteUser(UUID clusterId, String login, @Nullable String authHdr) {
        // The login is concatenated into the path exactly as given.
        return performActionRequestForCluster(
            clusterId,
            HttpMethod.DELETE,
            "cluster/" + clusterId + "/users/" + login,
            null,
            authHdr,
            Void.class
        );
    }

    /** {@inheritDoc} */
    @Override public Mono<UserListResponse> userList(UUID clusterId, String role, @Nullable String authHdr) {
        // The role becomes the last path segment, and the body is parsed into UserListResponse.
        return performActionRequestForCluster(
            clusterId,
            HttpMethod.GET,
            "cluster/" + clusterId + "/users/roles/" + role,
            null,
            authHdr,
            UserListResponse.class
        );
    }

    /** {@inheritDoc} */
    @Override public Mono<Void> restartPartition(UUID clusterId, PartitionRestartRequest request, String authHdr) {
        // The request object is sent as JSON, and this path differs from reset only in its last
        // segment.
        return performActionRequestForCluster(
            clusterId,
            HttpMethod.POST,
            "cluster/" + clusterId + "/partition/actions/restart",
            request,
            authHdr,
            Void.class
        );
    }

    /** {@inheritDoc} */
    @Override public Mono<Void> resetPartition(UUID clusterId, PartitionResetRequest request, String authHdr) {
        // Same shape as restart, with the reset action segment.
        return performActionRequestForCluster(
            clusterId,
            HttpMethod.POST,
            "cluster/" + clusterId + "/partition/actions/reset",
            request,
            authHdr,
            Void.class
        );
    }

    /** {@inheritDoc} */
    @Override public Mono<Void> deployUnit(UUID clusterId, DeployUnitVersionRequest req, @Nullable String authHdr) {
        // This path starts with a deployment prefix instead of the cluster prefix that most
        // operations use.
        return performActionRequestForCluster(
            clusterId,
            HttpMethod.POST,
            "deployment/cluster/" + clusterId + "/units",
            req,
            authHdr,
            Void.class
        );
    }

    /** {@inheritDoc} */
    @Override
    public Mono<Void> undeployUnit(UUID clusterId, String unitName, String version, @Nullable String authHdr) {
        // The unit name and version are placed into the path as given.
        return performActionRequestForCluster(
            clusterId,
            HttpMethod.DELETE,
            "deployment/cluster/" + clusterId + "/units/" + unitName + "/versions/" + version,
            null,
            authHdr,
            Void.class
        );
    }

    /** {@inheritDoc} */
    @Override public Mono<ReplicationDetails> createReplication(
        UUID clusterId,
        CreateReplicationRequest req,
        @Nullable String authHdr) {
        // Replication paths use the dcr prefix, and the created replication comes back parsed as
        // ReplicationDetails.
        return performActionRequestForCluster(
            clusterId,
            HttpMethod.POST,
            "dcr/cluster/" + clusterId + "/replications",
            req,
            authHdr,
            ReplicationDetails.class
        );
    }

    /** {@inheritDoc} */
    @Override public Mono<Void> startReplication(
        UUID clusterId,
        String name,
        StartStopReplicationRequest req,
        @Nullable String authHdr
    ) {
        // Start, stop and flush post to the same replication path and differ only in the action
        // segment.
        return performActionRequestForCluster(
            clusterId,
            HttpMethod.POST,
            "dcr/cluster/" + clusterId + "/replications/" + name + "/action/start",
            req,
            authHdr,
            Void.class
        );
    }

    /** {@inheritDoc} */
    @Override public Mono<Void> stopReplication(
        UUID clusterId,
        String name,
        StartStopReplicationRequest req,
        @Nullable String authHdr
    ) {
        // Identical to start apart from the stop segment.
        return performActionRequestForCluster(
            clusterId,
            HttpMethod.POST,
            "dcr/cluster/" + clusterId + "/replications/" + name + "/action/stop",
            req,
            authHdr,
            Void.class
        );
    }

    /** {@inheritDoc} */
    @Override public Mono<Void> flushReplication(
        UUID clusterId,
        String name,
        FlushReplicationRequest req,
        @Nullable String authHdr
    ) {
        // Takes a FlushReplicationRequest body, with the flush segment.
        return performActionRequestForCluster(
            clusterId,
            HttpMethod.POST,
            "dcr/cluster/" + clusterId + "/replications/" + name + "/action/flush",
            req,
            authHdr,
            Void.class
        );
    }

    /** {@inheritDoc} */
    @Override public Mono<Void> deleteReplication(UUID clusterId, String name, @Nullable String authHdr) {
        // The replication name is the last path segment, and no body is sent.
        return performActionRequestForCluster(
            clusterId,
            HttpMethod.DELETE,
            "dcr/cluster/" + clusterId + "/replications/" + name,
            null,
            authHdr,
            Void.class
        );
    }

    /** {@inheritDoc} */
    @Override public Mono<SqlQueryResponse> executeSql(UUID clusterId, SqlQueryRequest req, @Nullable String authHdr) {
        // Unlike the overload with a query id, the reply body is parsed and returned as
        // SqlQueryResponse.
        return performActionRequestForCluster(
            clusterId,
            HttpMethod.POST,
            "cluster/" + clusterId + "/sql/query",
            req,
            authHdr,
            SqlQueryResponse.class
        );
    }

    /** {@inheritDoc} */
    @Override public Mono<Void> setLicense(UUID clusterId, String license, @Nullable String authHdr) {
        // The license String is sent verbatim as the body.
        return performActionRequestForCluster(
            clusterId,
            HttpMethod.PUT,
            "cluster/" + clusterId + "/license",
            license,
            authHdr,
            Void.class
        );
    }

    /** {@inheritDoc} */
    @Override public Mono<String> getLicense(UUID clusterId, @Nullable String authHdr) {
        // The license is returned as the raw body String.
        return performActionRequestForCluster(
            clusterId,
            HttpMethod.GET,
            "cluster/" + clusterId + "/license",
            null,
            authHdr,
            String.class
        );
    }

    /** {@inheritDoc} */
    @Override public Mono<Void> killTransaction(UUID clusterId, UUID transactionId, @Nullable String authHdr) {
        // A DELETE on the transaction path, with no body.
        return performActionRequestForCluster(
            clusterId,
            HttpMethod.DELETE,
            "cluster/" + clusterId + "/transaction/" + transactionId,
            null,
            authHdr,
            Void.class
        );
    }

    /** {@inheritDoc} */
    @Override public Mono<Void> killComputeJob(UUID clusterId, UUID jobId, @Nullable String authHdr) {
        // A DELETE on the compute job path, with no body.
        return performActionRequestForCluster(
            clusterId,
            HttpMethod.DELETE,
            "cluster/" + clusterId + "/compute/jobs/" + jobId,
            null,
            authHdr,
            Void.class
        );
    }

    /** {@inheritDoc} */
    @Override public Mono<Void> updateComputeJobPriority(UUID clusterId, UUID jobId, int priority,
        @Nullable String authHdr) {
        // The map is serialized as a JSON object, so priority 5 sends the body {"priority":5}.
        return performActionRequestForCluster(
            clusterId,
            HttpMethod.PUT,
            "cluster/" + clusterId + "/compute/jobs/" + jobId + "/priority",
            Map.of("priority", priority),
            authHdr,
            Void.class
        );
    }

    /** {@inheritDoc} */
    @Override public Mono<SchemaImportResponse> collectSchemaInfo(UUID connectorId, SchemaImportRequest req) {
        // Addressed by connector id, with no security header, and the reply is parsed into
        // SchemaImportResponse.
        return performActionRequest(
            connectorId,
            HttpMethod.POST,
            "dsi/schema",
            req,
            null,
            SchemaImportResponse.class
        );
    }

    /** Completes the pending request that the response belongs to, if this node holds it. */
    @SystemMessageMapping("/topic/system/cluster/gg9/action/response")
    public void processDistributedActionResponse(ActionResponse response) {
        // remove instead of get, so the entry is released and a duplicate reply with the same id
        // finds nothing, completing the future at most once.
        CompletableFuture<ActionResponse> f = actionResponses.remove(response.id());

        // Null when another instance issued the request or the one-minute cleanup has already
        // dropped it, and then the reply is ignored.
        if (f != null)
            f.complete(response);
    }

    /** Handles a response from a connector locally or relays it to the other nodes through the broker. */
    @MessageMapping("/connector/cluster/gg9/action/response")
    public void processActionResponse(ActionResponse response) {
        // Ownership is checked first; if the cleanup removes the entry between this check and the
        // remove, the reply is just dropped.
        if (actionResponses.containsKey(response.id())) {
            processDistributedActionResponse(response);

            return;
        }

        // With a relay, several instances share the broker, so the owner may be elsewhere; every
        // subscribed instance gets the topic message and only the one holding the id completes it.
        if (wsProps.getBrokerRelay() != null) {
            // Republished with the same octet-stream content type header used for requests.
            messagingTemplate.convertAndSend(
                StompDestinationPatterns.withTopicPrefix("/system/cluster/gg9/action/response"),
                response,
                Utils.HEADERS_WITH_APPLICATION_OCTET_STREAM_CONTENT_TYPE
            );

            return;
        }

        // No relay and no local entry means nothing here can take the reply, so it is only logged.
        log.warn("Failed to handle action response for cluster[id={}]", response.id());
    }

    /** Sends an action request to the connector of the given Ignite 3 cluster. */
    @SneakyThrows
    public <T> Mono<T> performActionRequestForCluster(
        UUID clusterId,
        HttpMethod method,
        String url,
        Object arg,
        String authHdr,
        Class<T> responseType
    ) {
        // A null result also fails the instanceof test below, so an unknown cluster gets the same
        // exception as a wrong cluster type.
        ClusterInfo clusterInfo = clusterSrvc.findClusterInfo(clusterId);

        // Thrown synchronously from the call, not delivered as a Mono error.
        if (!(clusterInfo instanceof Ignite3ClusterInfo))
            throw new IllegalArgumentException("Wrong version for cluster[id= " + clusterId + "]");

        return performActionRequest(
            ((Ignite3ClusterInfo)clusterInfo).getConnectorId(),
            method,
            url,
            arg,
            authHdr,
            responseType
        );
    }

    /** Sends an action request to the connector and waits up to one minute for its response. */
    @SneakyThrows
    public <T> Mono<T> performActionRequest(UUID connectorId, HttpMethod method, String url, Object arg,
        String authHdr, Class<T> responseType) {
        // The session token picks the destination of this connector's session, and it is fetched
        // before any future is registered.
        String sessionToken = connectorSesSrvc.getSessionToken(connectorId);

        // A random id per request is the key that links the connector's reply back to this caller.
        UUID requestId = UUID.randomUUID();

        CompletableFuture<ActionResponse> f = new CompletableFuture<>();

        // The future is registered before sending so that even an immediate reply finds it.
        actionResponses.put(requestId, f);

        // After one minute the entry is removed only if it still maps to this future; the future
        // is not failed here, because the waiting get times out on its own.
        CompletableFuture.delayedExecutor(1, TimeUnit.MINUTES).execute(() -> actionResponses.remove(requestId, f));

        String destination = StompDestinationPatterns.toConnectorWithSessionToken(
            "/cluster/action/request",
            sessionToken
        );

        // The request is sent right away, when this method runs, not when the Mono is subscribed.
        // A null authHdr gives empty headers. A String arg is sent as is, a null arg stays null,
        // and any other object is sent as its JSON, so Map.of("priority", 5) becomes
        // {"priority":5}.
        messagingTemplate.convertAndSend(
            destination,
            new ActionRequest(
                requestId,
                null,
                method.name(),
                url,
                authHdr == null ? Map.of() : Map.of(X_SECURITY_HEADER, authHdr),
                arg != null && !(arg instanceof String) ? mapper.writeValueAsString(arg) : (String)arg
            ),
            Utils.HEADERS_WITH_APPLICATION_OCTET_STREAM_CONTENT_TYPE
        );


        // fromCallable blocks the subscribing thread for up to one minute counted from
        // subscription, while the cleanup timer counts from the send; a timeout or interruption
        // surfaces as a Mono error.
        return Mono.fromCallable(() -> f.get(1, TimeUnit.MINUTES)).flatMap((response) -> {
            try {
                int code = response.code();

                if (HttpStatus.resolve(code).is2xxSuccessful()) {
                    // For Void the body is ignored and the Mono completes empty.
                    if (responseType.equals(Void.class))
                        return Mono.empty();

                    // For String the raw body is returned without JSON decoding, through an
                    // unchecked cast.
                    if (responseType.equals(String.class))
                        return Mono.just((T)response.body());

                    // Any other type is JSON-decoded, and a parse failure lands in the catch
                    // below.
                    return Mono.just(mapper.readValue(response.body(), responseType));
                }

                // 401 maps to an authentication exception, 404 to not found and 409 to already
                // attached. 400 becomes IllegalArgumentException with the message from the error
                // body, and any other non-2xx, such as 500, becomes ConnectorException with that
                // body's message.
                Throwable ex;
                if (HttpStatus.UNAUTHORIZED.value() == code)
                    ex = new ClusterAuthenticationException();
                else if (HttpStatus.NOT_FOUND.value() == code)
                    ex = new ClusterNotFoundException();
                else if (HttpStatus.CONFLICT.value() == code)
                    ex = new ClusterAlreadyAttachedException();
                else if (HttpStatus.BAD_REQUEST.value() == code)
                    ex = handleBadRequest(response.body());
                else
                    ex = handleConnectorError(response.body());

                // Error statuses are returned as Mono errors, not thrown.
                return Mono.error(ex);
            }
            catch (JsonProcessingException e) {
                // Reached only when a 2xx body cannot be parsed into the requested type, and the
                // parser's message is kept.
                return Mono.error(new ConnectorException(e.getMessage()));
            }
        });
    }

    /**
     * Returns the exception rather than throwing it; if the body is not a parsable error object, a
     * generic ConnectorException is used instead of an IllegalArgumentException.
     */
    private Throwable handleBadRequest(String body) {
        try {
            org.renvano.gmc.api.client.connector.ignite3.message.Error error =
                mapper.readValue(body, org.renvano.gmc.api.client.connector.ignite3.message.Error.class);
            
            return new IllegalArgumentException(error.message());
        }
        catch (JsonProcessingException e) {
            log.warn("Failed to parse error body", e);
            return new ConnectorException("Connector error occurred.");
        }
    }

    /**
     * Parsed the same way as bad requests, but a parsed message is wrapped in ConnectorException;
     * a parse failure gives the same generic message.
     */
    private Throwable handleConnectorError(String body) {
        try {
            org.renvano.gmc.api.client.connector.ignite3.message.Error error =
                mapper.readValue(body, org.renvano.gmc.api.client.connector.ignite3.message.Error.class);

            return new ConnectorException(error.message());
        }
        catch (JsonProcessingException e) {
            log.warn("Failed to parse error body", e);
            return new ConnectorException("Connector error occurred.");
        }
    }
}
