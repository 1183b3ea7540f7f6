/*
 * Replaces the GridGain 9 REST API part of the generated REST client (org.apache.ignite.rest.client, webclient
 * flavour): data center replication API. Paths chosen for the GridGain 9 stand-in: GET and POST
 * /management/v1/dcr/replications, DELETE /management/v1/dcr/replications/{name},
 * POST /management/v1/dcr/replications/{name}/start, /stop and /flush.
 */
package org.apache.ignite.rest.client.api;

import org.apache.ignite.rest.client.invoker.ApiClient;
import org.apache.ignite.rest.client.model.CreateReplicationRequest;
import org.apache.ignite.rest.client.model.FlushRequest;
import org.apache.ignite.rest.client.model.ReplicationInfo;
import org.apache.ignite.rest.client.model.StartStopReplicationRequest;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;

/**
 * Replications from a source cluster into this cluster.
 */
public class DcrApi {
  /** Invoker. */
  private final ApiClient apiClient;

  /**
   * @param apiClient Invoker.
   */
  public DcrApi(ApiClient apiClient) {
    this.apiClient = apiClient;
  }

  /**
   * {@code GET /management/v1/dcr/replications}.
   *
   * @return All replications.
   */
  public Flux<ReplicationInfo> listReplications() {
    return apiClient.request(HttpMethod.GET, "/management/v1/dcr/replications")
        .retrieve()
        .bodyToFlux(ReplicationInfo.class);
  }

  /**
   * {@code POST /management/v1/dcr/replications}.
   *
   * @param req Replication to create.
   * @return Response spec with the created {@link ReplicationInfo}.
   */
  public WebClient.ResponseSpec createReplicationWithResponseSpec(CreateReplicationRequest req) {
    return post("/management/v1/dcr/replications", req);
  }

  /**
   * {@code POST /management/v1/dcr/replications/{name}/start}.
   *
   * @param name Replication name.
   * @param req Tables to start replicating.
   * @return Response spec for the caller to handle statuses.
   */
  public WebClient.ResponseSpec startReplicationWithResponseSpec(String name, StartStopReplicationRequest req) {
    return post("/management/v1/dcr/replications/{name}/start", req, name);
  }

  /**
   * {@code POST /management/v1/dcr/replications/{name}/stop}.
   *
   * @param name Replication name.
   * @param req Tables to stop replicating.
   * @return Response spec for the caller to handle statuses.
   */
  public WebClient.ResponseSpec stopReplicationWithResponseSpec(String name, StartStopReplicationRequest req) {
    return post("/management/v1/dcr/replications/{name}/stop", req, name);
  }

  /**
   * {@code POST /management/v1/dcr/replications/{name}/flush}.
   *
   * @param name Replication name.
   * @param req Flush point.
   * @return Response spec for the caller to handle statuses.
   */
  public WebClient.ResponseSpec flushReplicationWithResponseSpec(String name, FlushRequest req) {
    return post("/management/v1/dcr/replications/{name}/flush", req, name);
  }

  /**
   * {@code DELETE /management/v1/dcr/replications/{name}}.
   *
   * @param name Replication name.
   * @return Response spec for the caller to handle statuses.
   */
  public WebClient.ResponseSpec deleteReplicationWithResponseSpec(String name) {
    return apiClient.request(HttpMethod.DELETE, "/management/v1/dcr/replications/{name}", name).retrieve();
  }

  /** Posts a JSON body. */
  private WebClient.ResponseSpec post(String path, Object body, Object... pathVars) {
    return apiClient.request(HttpMethod.POST, path, pathVars)
        .contentType(MediaType.APPLICATION_JSON)
        .bodyValue(body)
        .retrieve();
  }
}
