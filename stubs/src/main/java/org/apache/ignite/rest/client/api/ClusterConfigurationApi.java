/*
 * Replaces the generated Apache Ignite 3 REST client (org.apache.ignite.rest.client, webclient flavour):
 * cluster configuration API (paths of the Apache Ignite 3.1.0 REST API).
 */
package org.apache.ignite.rest.client.api;

import org.apache.ignite.rest.client.invoker.ApiClient;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/**
 * Cluster configuration in HOCON.
 */
public class ClusterConfigurationApi {
  /** Invoker. */
  private final ApiClient apiClient;

  /**
   * @param apiClient Invoker.
   */
  public ClusterConfigurationApi(ApiClient apiClient) {
    this.apiClient = apiClient;
  }

  /**
   * {@code GET /management/v1/configuration/cluster/{path}}.
   *
   * @param path Configuration path, e.g. {@code ignite.security}.
   * @return HOCON of the configuration subtree.
   */
  public Mono<String> getClusterConfigurationByPath(String path) {
    return apiClient.request(HttpMethod.GET, "/management/v1/configuration/cluster/{path}", path)
        .accept(MediaType.TEXT_PLAIN, MediaType.APPLICATION_PROBLEM_JSON)
        .retrieve()
        .bodyToMono(String.class);
  }

  /**
   * {@code GET /management/v1/configuration/cluster}.
   *
   * @return Response spec with the whole HOCON configuration.
   */
  public WebClient.ResponseSpec getClusterConfigurationWithResponseSpec() {
    return apiClient.request(HttpMethod.GET, "/management/v1/configuration/cluster")
        .accept(MediaType.TEXT_PLAIN, MediaType.APPLICATION_PROBLEM_JSON)
        .retrieve();
  }

  /**
   * {@code PATCH /management/v1/configuration/cluster}.
   *
   * @param cfg Configuration update in HOCON.
   * @return Response spec for the caller to handle statuses.
   */
  public WebClient.ResponseSpec updateClusterConfigurationWithResponseSpec(String cfg) {
    return apiClient.request(HttpMethod.PATCH, "/management/v1/configuration/cluster")
        .contentType(MediaType.TEXT_PLAIN)
        .bodyValue(cfg)
        .retrieve();
  }
}
