/*
 * Sends partition restart and reset commands to a chosen cluster through the Ignite 3 REST
 * recovery API. Each public method gets a client for the cluster id and auth header, copies the
 * request fields into the REST model and returns a Mono that completes empty on success. Error
 * responses from both methods are turned into ConnectorException by one shared handler factory.
 */
package org.renvano.gmc.connector.ignite3.partition.service;

import java.util.UUID;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.rest.client.model.Problem;
import org.apache.ignite.rest.client.model.ResetPartitionsRequest;
import org.apache.ignite.rest.client.model.RestartPartitionsRequest;
import org.renvano.gmc.api.client.connector.ignite3.exception.ConnectorException;
import org.renvano.gmc.api.client.connector.ignite3.message.PartitionResetRequest;
import org.renvano.gmc.api.client.connector.ignite3.message.PartitionRestartRequest;
import org.renvano.gmc.connector.ignite3.cluster.service.ClusterConnectionService;
import org.jetbrains.annotations.Nullable;
import org.springframework.http.HttpStatusCode;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.ClientResponse;

import reactor.core.publisher.Mono;

@Slf4j
@RequiredArgsConstructor
@Service("GG9_PARTITION_SERVICE")
public class PartitionService {

  private final ClusterConnectionService connectionSrvc;

  /**
   * Nothing is sent until the returned Mono is subscribed.
   */
  public Mono<Void> restart(UUID clusterId, PartitionRestartRequest request, @Nullable String authHdr) {
    // onStatus handlers are tried in the order added, so a 5xx response uses the first handler and
    // any other error status reaches only the second; the two differ only in fallback and log
    // text.
    return connectionSrvc.getOrCreateClient(clusterId, authHdr)
        .getRecoverApi().restartPartitionsWithResponseSpec(new RestartPartitionsRequest()
            .zoneName(request.zoneName())
            .tableName(request.tableName())
            .nodeNames(request.nodeNames())
            .partitionIds(request.partitionIds()))
        .onStatus(HttpStatusCode::is5xxServerError, handleRecoveryApiServerError("Failed to parse restart partition error."))
        .onStatus(HttpStatusCode::isError, handleRecoveryApiServerError("Failed to restart partition."))
        .bodyToMono(Void.class);
  }

  /**
   * Same flow as restart, but no node names are sent, only zone, table and partition ids.
   */
  public Mono<Void> reset(UUID clusterId, PartitionResetRequest request, @Nullable String authHdr) {
    return connectionSrvc.getOrCreateClient(clusterId, authHdr)
        .getRecoverApi().resetPartitionsWithResponseSpec(new ResetPartitionsRequest()
            .zoneName(request.zoneName())
            .tableName(request.tableName())
            .partitionIds(request.partitionIds()))
        .onStatus(HttpStatusCode::is5xxServerError, handleRecoveryApiServerError("Failed to parse restart partition error."))
        .onStatus(HttpStatusCode::isError, handleRecoveryApiServerError("Failed to restart partition."))
        .bodyToMono(Void.class);
  }

  /**
   * The error body is decoded as Problem and its detail becomes the exception message; an empty
   * body falls back to msg. If decoding fails, that failure is logged with msg and emitted
   * instead.
   */
  private Function<ClientResponse, Mono<? extends Throwable>> handleRecoveryApiServerError(String msg) {
    return res -> res
        .bodyToMono(Problem.class)
        .map(problem -> new ConnectorException(problem.getDetail()))
        .switchIfEmpty(Mono.fromSupplier(() -> new ConnectorException(msg)))
        .doOnError(ex -> log.warn(msg, ex));
  }

}
