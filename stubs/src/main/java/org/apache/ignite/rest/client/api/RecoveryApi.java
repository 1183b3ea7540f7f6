/*
 * Replaces the generated Apache Ignite 3 REST client (org.apache.ignite.rest.client, webclient flavour):
 * disaster recovery API (paths of the Apache Ignite 3.1.0 REST API).
 */
package org.apache.ignite.rest.client.api;

import jakarta.annotation.Nullable;

import java.util.List;

import org.apache.ignite.rest.client.invoker.ApiClient;
import org.apache.ignite.rest.client.model.GlobalPartitionStatesResponse;
import org.apache.ignite.rest.client.model.LocalPartitionStatesResponse;
import org.apache.ignite.rest.client.model.ResetPartitionsRequest;
import org.apache.ignite.rest.client.model.RestartPartitionsRequest;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/**
 * Partition states, partition restart and reset.
 */
public class RecoveryApi {
  /** Invoker. */
  private final ApiClient apiClient;

  /**
   * @param apiClient Invoker.
   */
  public RecoveryApi(ApiClient apiClient) {
    this.apiClient = apiClient;
  }

  /**
   * {@code GET /management/v1/recovery/state/global}.
   *
   * @param zoneNames Zones to include, all if empty.
   * @param partitionIds Partitions to include, all if empty.
   * @return Global partition states.
   */
  public Mono<GlobalPartitionStatesResponse> getGlobalPartitionStates(@Nullable List<String> zoneNames,
      @Nullable List<Integer> partitionIds) {
    MultiValueMap<String, String> query = ApiClient.query();
    ApiClient.addQuery(query, "zoneNames", zoneNames);
    ApiClient.addQuery(query, "partitionIds", partitionIds);

    return apiClient.request(HttpMethod.GET, "/management/v1/recovery/state/global", query)
        .retrieve()
        .bodyToMono(GlobalPartitionStatesResponse.class);
  }

  /**
   * {@code GET /management/v1/recovery/state/local}.
   *
   * @param zoneNames Zones to include, all if empty.
   * @param nodeNames Nodes to include, all if empty.
   * @param partitionIds Partitions to include, all if empty.
   * @return Local partition states.
   */
  public Mono<LocalPartitionStatesResponse> getLocalPartitionStates(@Nullable List<String> zoneNames,
      @Nullable List<String> nodeNames, @Nullable List<Integer> partitionIds) {
    MultiValueMap<String, String> query = ApiClient.query();
    ApiClient.addQuery(query, "zoneNames", zoneNames);
    ApiClient.addQuery(query, "nodeNames", nodeNames);
    ApiClient.addQuery(query, "partitionIds", partitionIds);

    return apiClient.request(HttpMethod.GET, "/management/v1/recovery/state/local", query)
        .retrieve()
        .bodyToMono(LocalPartitionStatesResponse.class);
  }

  /**
   * {@code POST /management/v1/recovery/partitions/restart}.
   *
   * @param req Partitions to restart.
   * @return Response spec for the caller to handle statuses.
   */
  public WebClient.ResponseSpec restartPartitionsWithResponseSpec(RestartPartitionsRequest req) {
    return apiClient.request(HttpMethod.POST, "/management/v1/recovery/partitions/restart")
        .contentType(MediaType.APPLICATION_JSON)
        .bodyValue(req)
        .retrieve();
  }

  /**
   * {@code POST /management/v1/recovery/partitions/reset}.
   *
   * @param req Partitions to reset.
   * @return Response spec for the caller to handle statuses.
   */
  public WebClient.ResponseSpec resetPartitionsWithResponseSpec(ResetPartitionsRequest req) {
    return apiClient.request(HttpMethod.POST, "/management/v1/recovery/partitions/reset")
        .contentType(MediaType.APPLICATION_JSON)
        .bodyValue(req)
        .retrieve();
  }
}
