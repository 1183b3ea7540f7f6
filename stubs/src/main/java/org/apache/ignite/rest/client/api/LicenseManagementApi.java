/*
 * Replaces the GridGain 9 REST API part of the generated REST client (org.apache.ignite.rest.client, webclient
 * flavour): licence API. Path chosen for the GridGain 9 stand-in: GET /management/v1/license.
 */
package org.apache.ignite.rest.client.api;

import org.apache.ignite.rest.client.invoker.ApiClient;
import org.apache.ignite.rest.client.model.License;
import org.springframework.http.HttpMethod;

import reactor.core.publisher.Mono;

/**
 * Licence of the cluster.
 */
public class LicenseManagementApi {
  /** Invoker. */
  private final ApiClient apiClient;

  /**
   * @param apiClient Invoker.
   */
  public LicenseManagementApi(ApiClient apiClient) {
    this.apiClient = apiClient;
  }

  /**
   * {@code GET /management/v1/license}.
   *
   * @return Licence installed in the cluster.
   */
  public Mono<License> id() {
    return apiClient.request(HttpMethod.GET, "/management/v1/license")
        .retrieve()
        .bodyToMono(License.class);
  }
}
