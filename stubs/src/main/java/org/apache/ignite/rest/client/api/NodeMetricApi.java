/*
 * Replaces the generated Apache Ignite 3 REST client (org.apache.ignite.rest.client, webclient flavour):
 * node metric API (paths of the Apache Ignite 3.1.0 REST API).
 */
package org.apache.ignite.rest.client.api;

import org.apache.ignite.rest.client.invoker.ApiClient;
import org.apache.ignite.rest.client.model.MetricSet;
import org.springframework.http.HttpMethod;

import reactor.core.publisher.Flux;

/**
 * Metrics of the node behind the REST endpoint.
 */
public class NodeMetricApi {
  /** Invoker. */
  private final ApiClient apiClient;

  /**
   * @param apiClient Invoker.
   */
  public NodeMetricApi(ApiClient apiClient) {
    this.apiClient = apiClient;
  }

  /**
   * {@code GET /management/v1/metric/node/set}.
   *
   * @return Enabled metric sets.
   */
  public Flux<MetricSet> listNodeMetricSets() {
    return apiClient.request(HttpMethod.GET, "/management/v1/metric/node/set")
        .retrieve()
        .bodyToFlux(MetricSet.class);
  }
}
