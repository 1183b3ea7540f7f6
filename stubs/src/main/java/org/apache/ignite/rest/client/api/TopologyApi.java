/*
 * Replaces the generated Apache Ignite 3 REST client (org.apache.ignite.rest.client, webclient flavour):
 * topology API (paths of the Apache Ignite 3.1.0 REST API).
 */
package org.apache.ignite.rest.client.api;

import org.apache.ignite.rest.client.invoker.ApiClient;
import org.apache.ignite.rest.client.model.ClusterNode;
import org.springframework.http.HttpMethod;

import reactor.core.publisher.Flux;

/**
 * Logical and physical cluster topology.
 */
public class TopologyApi {
  /** Invoker. */
  private final ApiClient apiClient;

  /**
   * @param apiClient Invoker.
   */
  public TopologyApi(ApiClient apiClient) {
    this.apiClient = apiClient;
  }

  /**
   * {@code GET /management/v1/cluster/topology/logical}.
   *
   * @return Nodes of the logical topology.
   */
  public Flux<ClusterNode> logical() {
    return apiClient.request(HttpMethod.GET, "/management/v1/cluster/topology/logical")
        .retrieve()
        .bodyToFlux(ClusterNode.class);
  }

  /**
   * {@code GET /management/v1/cluster/topology/physical}.
   *
   * @return Nodes of the physical topology.
   */
  public Flux<ClusterNode> physical() {
    return apiClient.request(HttpMethod.GET, "/management/v1/cluster/topology/physical")
        .retrieve()
        .bodyToFlux(ClusterNode.class);
  }
}
