/*
 * Replaces the generated Apache Ignite 3 REST client (org.apache.ignite.rest.client, webclient flavour):
 * node management API (paths of the Apache Ignite 3.1.0 REST API).
 */
package org.apache.ignite.rest.client.api;

import org.apache.ignite.rest.client.invoker.ApiClient;
import org.apache.ignite.rest.client.model.NodeVersion;
import org.springframework.http.HttpMethod;

import reactor.core.publisher.Mono;

/**
 * Node information.
 */
public class NodeManagementApi {
  /** Invoker. */
  private final ApiClient apiClient;

  /**
   * @param apiClient Invoker.
   */
  public NodeManagementApi(ApiClient apiClient) {
    this.apiClient = apiClient;
  }

  /**
   * {@code GET /management/v1/node/version} (answered as {@code application/problem+json} by the node).
   *
   * @return Product and version of the node.
   */
  public Mono<NodeVersion> nodeVersion() {
    return apiClient.request(HttpMethod.GET, "/management/v1/node/version")
        .retrieve()
        .bodyToMono(NodeVersion.class);
  }
}
