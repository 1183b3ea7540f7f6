/*
 * Replaces the generated Apache Ignite 3 REST client (org.apache.ignite.rest.client, webclient flavour):
 * node configuration API (paths of the Apache Ignite 3.1.0 REST API).
 */
package org.apache.ignite.rest.client.api;

import org.apache.ignite.rest.client.invoker.ApiClient;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import reactor.core.publisher.Mono;

/**
 * Configuration of the node behind the REST endpoint, in HOCON.
 */
public class NodeConfigurationApi {
  /** Invoker. */
  private final ApiClient apiClient;

  /**
   * @param apiClient Invoker.
   */
  public NodeConfigurationApi(ApiClient apiClient) {
    this.apiClient = apiClient;
  }

  /**
   * {@code GET /management/v1/configuration/node/{path}}.
   *
   * @param path Configuration path, e.g. {@code ignite.clientConnector}.
   * @return HOCON of the configuration subtree.
   */
  public Mono<String> getNodeConfigurationByPath(String path) {
    return apiClient.request(HttpMethod.GET, "/management/v1/configuration/node/{path}", path)
        .accept(MediaType.TEXT_PLAIN, MediaType.APPLICATION_PROBLEM_JSON)
        .retrieve()
        .bodyToMono(String.class);
  }
}
