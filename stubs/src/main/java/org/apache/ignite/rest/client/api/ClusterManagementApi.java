/*
 * Replaces the generated Apache Ignite 3 REST client (org.apache.ignite.rest.client, webclient flavour):
 * cluster management API (paths of the Apache Ignite 3.1.0 REST API).
 */
package org.apache.ignite.rest.client.api;

import org.apache.ignite.rest.client.invoker.ApiClient;
import org.apache.ignite.rest.client.model.ClusterState;
import org.apache.ignite.rest.client.model.InitCommand;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/**
 * Cluster state and initialisation.
 */
public class ClusterManagementApi {
  /** Invoker. */
  private final ApiClient apiClient;

  /**
   * @param apiClient Invoker.
   */
  public ClusterManagementApi(ApiClient apiClient) {
    this.apiClient = apiClient;
  }

  /**
   * {@code GET /management/v1/cluster/state}.
   *
   * @return Cluster state; errors as {@link org.springframework.web.reactive.function.client.WebClientResponseException}.
   */
  public Mono<ClusterState> clusterState() {
    return clusterStateRequest().bodyToMono(ClusterState.class);
  }

  /**
   * {@code GET /management/v1/cluster/state} with the response status and headers.
   *
   * @return Response entity with the cluster state.
   */
  public Mono<ResponseEntity<ClusterState>> clusterStateWithHttpInfo() {
    return clusterStateRequest().toEntity(ClusterState.class);
  }

  /**
   * {@code POST /management/v1/cluster/init}: initialises the cluster.
   *
   * @param initCmd Init command.
   * @return Response spec for the caller to handle statuses.
   */
  public WebClient.ResponseSpec initWithResponseSpec(InitCommand initCmd) {
    return apiClient.request(HttpMethod.POST, "/management/v1/cluster/init")
        .contentType(MediaType.APPLICATION_JSON)
        .bodyValue(initCmd)
        .retrieve();
  }

  /** Cluster state request. */
  private WebClient.ResponseSpec clusterStateRequest() {
    return apiClient.request(HttpMethod.GET, "/management/v1/cluster/state").retrieve();
  }
}
