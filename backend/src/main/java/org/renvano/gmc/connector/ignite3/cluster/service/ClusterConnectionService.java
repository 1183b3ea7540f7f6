/*
 * Tracks attached Ignite 3 cluster connections held in a repository and builds REST clients for
 * them through a connection factory. A scheduled heartbeat probes the cluster state of every
 * stored connection on a dedicated executor. When the cluster answers, it refreshes the stored
 * name, id and initialized flag; otherwise it raises an attempt counter. Reactive methods look up
 * a connection by cluster id or connection id, preview a cluster before it is attached, log in,
 * initialize a cluster and update stored credentials. Their failures are mapped to
 * ClusterNotFoundException, ClusterAuthenticationException or IllegalArgumentException.
 */
package org.renvano.gmc.connector.ignite3.cluster.service;

import com.google.common.collect.ImmutableList;

import java.net.URL;
import java.time.Clock;
import java.time.Duration;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.rest.client.model.ClusterState;
import org.apache.ignite.rest.client.model.ClusterStateClusterTag;
import org.apache.ignite.rest.client.model.InitCommand;
import org.apache.ignite3.client.IgniteClient;
import org.renvano.gmc.api.client.connector.ignite3.exception.ClusterAuthenticationException;
import org.renvano.gmc.api.client.connector.ignite3.exception.ClusterNotFoundException;
import org.renvano.gmc.api.client.connector.ignite3.message.AttachClusterRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.ConnectionRequest;
import org.renvano.gmc.connector.client.rest.Ignite3Client;
import org.renvano.gmc.connector.client.rest.Ignite3ConnectionFactory;
import org.renvano.gmc.connector.client.util.ErrorUtils;
import org.renvano.gmc.connector.client.util.HttpStatusPredicate;
import org.renvano.gmc.connector.ignite3.cluster.dto.Ignite3Connection;
import org.renvano.gmc.connector.ignite3.cluster.mapper.ClusterConnectionInfoMapper;
import org.renvano.gmc.connector.ignite3.cluster.repository.Ignite3ConnectionRepository;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

@Service
@RequiredArgsConstructor
@Slf4j
public class ClusterConnectionService {
    private final Clock clock;
    private final Ignite3ConnectionFactory connectionFactory;
    private final Ignite3ConnectionRepository connectionRepo;
    /**
     * Runs one probe task per stored connection on each heartbeat tick.
     */
    @Qualifier("heartbeatExecutorService")
    private final ExecutorService heartbeatExecutor;
    /**
     * Moves blocking work off the calling thread, namely the login continuation and the closing of
     * thin clients.
     */
    @Qualifier("connectorBlockingScheduler")
    private final Scheduler blockingScheduler;

    /**
     * When false, heartbeat returns at once and no cluster is polled; it defaults to true.
     */
    @Value("${connector.enabled:true}")
    protected boolean connectorEnabled;

    public Iterable<Ignite3Connection> getAllClusters() {
        return connectionRepo.findAll();
    }

    /**
     * Waits until every connection in the snapshot has been probed, so one slow cluster (up to the
     * 5 second block) holds up the whole tick.
     */
    @Scheduled(fixedRateString = "${connector.cluster.monitoring.heartbeatInterval:1000}")
    public void heartbeat() {
        if (!connectorEnabled) {
            return;
        }
        // The snapshot makes the latch count equal the number of submitted tasks even if the
        // repository changes meanwhile. With zero connections the count is 0 and await returns
        // immediately.
        ImmutableList<Ignite3Connection> batch = ImmutableList.copyOf(connectionRepo.findAll());
        CountDownLatch latch = new CountDownLatch(batch.size());

        for (Ignite3Connection con : batch) {
            heartbeatExecutor.submit(() -> processHeartbeat(con, latch));
        }

        try {
            latch.await();
        } catch (InterruptedException e) {
            log.warn("Interrupted while waiting for heartbeat", e);
            // Restores the interrupt flag so the scheduling thread still sees the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Probes one connection and records the outcome; the outer finally counts the latch down on
     * every path, including exceptions, so heartbeat cannot wait forever on this task.
     */
    private void processHeartbeat(Ignite3Connection con, CountDownLatch latch) {
        try {
            // Taken before the request; it is both the stored lastConnectionUpdate and the base
            // for the logged duration.
            long start = clock.millis();
            // Stays false on unexpected statuses and errors, which count as a failed attempt.
            boolean connected = false;
            try {
                log.trace("Heartbeat started for cluster[id={}]", con.getId());

                var client = getOrCreateConnectorClient(con);
                ResponseEntity<ClusterState> state = client
                    .getManagementApi().clusterStateWithHttpInfo()
                    .onErrorResume(t -> {
                        if (t instanceof WebClientResponseException) {
                            return Mono.just(ResponseEntity.status(((WebClientResponseException)t).getStatusCode()).build());
                        }
                        return Mono.just(ResponseEntity.status(HttpStatus.BAD_REQUEST).build());
                    })
                    .block(Duration.ofSeconds(5));

                HttpStatusCode statusCode = state.getStatusCode();

                // 409 and 401 both mean the cluster answered, so they count as alive. For example,
                // 409 gives isOk true and initialized false; 503 gives isOk false.
                boolean uninitialized = HttpStatus.CONFLICT.isSameCodeAs(statusCode);
                boolean unauthorized = HttpStatus.UNAUTHORIZED.isSameCodeAs(statusCode);
                boolean isOk = uninitialized || unauthorized || statusCode.is2xxSuccessful();

                if (isOk) {
                    // If the connection was removed meanwhile, old is null and the function
                    // returns null instead of building from a missing entry.
                    connectionRepo.update(con.getId(), old -> {
                        if (old == null) {
                            return null;
                        }

                        Ignite3Connection.Ignite3ConnectionBuilder builder = old.toBuilder()
                            .lastConnectionUpdate(start)
                            .initialized(!uninitialized)
                            .attempts(0L);

                        Optional<ClusterStateClusterTag> tag = Optional.ofNullable(state.getBody())
                            .map(ClusterState::getClusterTag);

                        // The name is overwritten only when the tag carries one, so the earlier
                        // name survives. The cluster id is cleared whenever no tag arrives, as
                        // with a bodiless 409 or 401 response.
                        tag.map(ClusterStateClusterTag::getClusterName)
                            .ifPresent(builder::clusterName);
                        tag.map(ClusterStateClusterTag::getClusterId)
                            .ifPresentOrElse(builder::clusterId, () -> builder.clusterId(null));
                        return builder.build();
                    });
                    connected = true;
                }
            } catch (Exception e) {
                log.trace("Cluster connection stat wasn't updated [connectionId={}]", con.getClusterId(), e);
            } finally {
                log.trace("Heartbeat ended for cluster[id={}] in {} millis.", con.getId(), clock.millis() - start);
            }

            // A separate update, so failures thrown anywhere in the try block also raise the
            // counter; for example, attempts goes from 2 to 3.
            if (!connected) {
                connectionRepo.update(con.getId(), old -> {
                    if (old == null) {
                        return null;
                    }

                    return old.toBuilder()
                        .attempts(old.getAttempts() + 1)
                        .build();
                });
            }
        } finally {
            latch.countDown();
        }
    }

    /**
     * Resolves the connection by cluster or connection id and calls the login endpoint through a
     * client built without credentials. It maps the reply to a bearer header and, on success,
     * creates the factory client holding both the basic and the bearer header. A 401 becomes
     * ClusterAuthenticationException, and the emitted value is the bearer header.
     */
    public Mono<String> login(UUID clusterId, String basicAuthHdr) {
        return getClusterConnectionByClusterId(clusterId)
            .publishOn(blockingScheduler)
            .flatMap(con -> {
                Ignite3Client client = connectionFactory.createNotCacheable(con.getUrl(), null, null, null);

                return client.getAuthenticationApi().login(ClusterConnectionInfoMapper.toLoginBody(basicAuthHdr))
                    .publishOn(blockingScheduler)
                    .map(ClusterConnectionInfoMapper::toBearerAuthenticationHeader)
                    .doOnSuccess(bearerAuthHdr -> connectionFactory.create(con.getUrl(), basicAuthHdr, bearerAuthHdr,
                        con.getClientAddresses(), con.getClientTlsEnabled()))
                    .onErrorResume(HttpStatusPredicate.expectStatus(HttpStatus.UNAUTHORIZED),
                        e -> Mono.error(ClusterAuthenticationException::new));
            });
    }

    /**
     * If a connection with the same host and port is already stored, it is returned without
     * contacting the cluster. Otherwise the state is queried with the given credentials: 409
     * yields a blank connection, 401 yields ClusterAuthenticationException, and any other error
     * becomes IllegalArgumentException. The last handler skips ClusterAuthenticationException, so
     * the 401 mapping is kept.
     */
    public Mono<Ignite3Connection> getClusterConnectionPreview(AttachClusterRequest attachRequest, String credentials) {
        var connectionUrl = attachRequest.restUrl();
        Optional<Ignite3Connection> connection = getConnection(connectionUrl);
        if (connection.isPresent()) {
            return Mono.justOrEmpty(connection);
        }
        Ignite3Client client = nonCacheableClient(attachRequest, credentials);

        return client.getManagementApi().clusterState()
            .map(this::mapPreview)
            .onErrorResume(HttpStatusPredicate.expectStatus(HttpStatus.CONFLICT), e -> notInitializeState())
            .onErrorResume(HttpStatusPredicate.expectStatus(HttpStatus.UNAUTHORIZED), e -> Mono.error(ClusterAuthenticationException::new))
            .onErrorResume(Predicate.not(ClusterAuthenticationException.class::isInstance), e -> Mono.error(new IllegalArgumentException(e.getMessage())));
    }

    /**
     * Accepts either kind of id. An empty lookup becomes ClusterNotFoundException, and the lookup
     * runs only on subscription.
     */
    public Mono<Ignite3Connection> getClusterConnectionByClusterId(UUID clusterIdOrConnectionId) {
        return Mono.just(clusterIdOrConnectionId)
            .map(connectionRepo::findByClusterIdOrId)
            .flatMap(Mono::justOrEmpty)
            .switchIfEmpty(Mono.error(ClusterNotFoundException::new));
    }

    /**
     * findById and update both receive clusterId, so here it acts as the connection id. A missing
     * connection throws ClusterNotFoundException at call time rather than as a Mono error. A 400
     * reply becomes IllegalArgumentException built from the problem body, and on success the
     * command's cluster name is stored.
     */
    public Mono<Void> initCluster(UUID clusterId, InitCommand initCmd) {
        return getOrCreateClient(clusterId, null)
            .getManagementApi()
            .initWithResponseSpec(initCmd)
            .onStatus(HttpStatus.BAD_REQUEST::equals, ErrorUtils.handleErrorWithProblem(IllegalArgumentException::new))
            .bodyToMono(Void.class)
            .doOnSuccess(result -> connectionRepo.update(clusterId, con -> {
                if (con == null) {
                    return null;
                }

                return con.toBuilder()
                    .clusterName(initCmd.getClusterName())
                    .build();
            }));
    }

    /**
     * Throws ClusterNotFoundException synchronously when no connection has this id.
     */
    public Ignite3Client getOrCreateClient(UUID clusterId, @Nullable String authHdr) {
        return connectionRepo.findById(clusterId)
            .map(con -> connectionFactory.create(con.getUrl(), authHdr, con.getClientAddresses(), con.getClientTlsEnabled()))
            .orElseThrow(ClusterNotFoundException::new);
    }

    /**
     * Builds the client with the stored basic authentication token as its header.
     */
    public Ignite3Client getOrCreateConnectorClient(UUID conId) {
        return  connectionRepo.findById(conId)
            .map(this::getOrCreateConnectorClient)
            .orElseThrow(ClusterNotFoundException::new);
    }

    private Ignite3Client getOrCreateConnectorClient(Ignite3Connection con) {
        return connectionFactory.create(con.getUrl(), con.getBasicAuthenticationToken(), con.getClientAddresses(), con.getClientTlsEnabled());
    }


    /**
     * Builds an uncached client from the request's URL, client addresses and TLS flag, with a
     * basic header built from credentials.
     */
    public Ignite3Client nonCacheableClient(AttachClusterRequest attachRequest, String credentials) {
        return connectionFactory.createNotCacheable(attachRequest.restUrl(), ClusterConnectionInfoMapper.toBasicAuthenticationHeader(credentials), attachRequest.clientAddresses(), attachRequest.clientTlsEnabled());
    }

    /**
     * Opening the thin client with the token is the whole check. The body does nothing and the
     * client is closed quietly afterwards, so only a failure to open surfaces as an error.
     */
    public Mono<Void> tryAuthenticate(UUID clusterId, String token) {
        return Mono.usingWhen(getOrCreateClient(clusterId, token).getThinClient(),
            igniteClient -> Mono.empty().then(),
            igniteClient -> Mono.fromRunnable(() -> ErrorUtils.closeQuietly(igniteClient)));
    }

    /**
     * Stores the username and a basic header built from username and password; the password is set
     * on the builder only inside that header. The result completes empty after the update.
     */
    public Mono<Void> updateConnectionDetails(UUID clusterId, ConnectionRequest req) {
        return getClusterConnectionByClusterId(clusterId)
            .doOnSuccess(ignite3Connection ->
                connectionRepo.update(ignite3Connection.getId(), old -> {
                    if (old == null) {
                        return null;
                    }

                    return old.toBuilder()
                        .username(req.username())
                        .basicAuthenticationToken(ClusterConnectionInfoMapper.toBasicAuthenticationHeader(req.username(), req.password()))
                        .build();
                }))
            .then();
    }


    /**
     * Hands the closure a Mono of the opened thin client and closes the client quietly on the
     * given scheduler after completion, error or cancellation.
     */
    public <T> Mono<T> callOnThinClient(Ignite3Client ignite3Client, Scheduler scheduler, Function<Mono<IgniteClient>, Mono<T>> rsrcClosure)  {
        return Mono.usingWhen(
            ignite3Client.getThinClient(),
            thinClient -> rsrcClosure.apply(Mono.just(thinClient)),
            thinClient -> Mono.fromRunnable(() -> ErrorUtils.closeQuietly(thinClient)).subscribeOn(scheduler)
        );
    }

    /**
     * Matches on host and port only, so a different scheme or path still finds the stored
     * connection. URL.getPort gives -1 when no port is written.
     */
    private Optional<Ignite3Connection> getConnection(URL connectionUrl) {
        return connectionRepo.findByHostAndPort(connectionUrl.getHost(), connectionUrl.getPort());
    }

    /**
     * A connection with no id or name stands for a cluster that answered 409.
     */
    private Mono<Ignite3Connection> notInitializeState() {
        return Mono.just(Ignite3Connection.builder().build());
    }

    /**
     * Copies only the tag's id and name; all other fields keep builder defaults.
     */
    private Ignite3Connection mapPreview(ClusterState state) {
        return Ignite3Connection.builder()
            .clusterId(state.getClusterTag().getClusterId())
            .clusterName(state.getClusterTag().getClusterName())
            .build();
    }
}
