/*
 * Replaces the generated Apache Ignite 3 REST client (org.apache.ignite.rest.client, webclient flavour):
 * compute API (paths of the Apache Ignite 3.1.0 REST API).
 */
package org.apache.ignite.rest.client.api;

import java.util.UUID;

import org.apache.ignite.rest.client.invoker.ApiClient;
import org.apache.ignite.rest.client.model.UpdateJobPriorityBody;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * Compute jobs.
 */
public class ComputeApi {
  /** Invoker. */
  private final ApiClient apiClient;

  /**
   * @param apiClient Invoker.
   */
  public ComputeApi(ApiClient apiClient) {
    this.apiClient = apiClient;
  }

  /**
   * {@code DELETE /management/v1/compute/jobs/{jobId}}: cancels the job.
   *
   * @param jobId Job id.
   * @return Response spec for the caller to handle statuses.
   */
  public WebClient.ResponseSpec cancelJobWithResponseSpec(UUID jobId) {
    return apiClient.request(HttpMethod.DELETE, "/management/v1/compute/jobs/{jobId}", jobId).retrieve();
  }

  /**
   * {@code PUT /management/v1/compute/jobs/{jobId}/priority}: changes the job priority.
   *
   * @param jobId Job id.
   * @param body New priority.
   * @return Response spec for the caller to handle statuses.
   */
  public WebClient.ResponseSpec updatePriorityWithResponseSpec(UUID jobId, UpdateJobPriorityBody body) {
    return apiClient.request(HttpMethod.PUT, "/management/v1/compute/jobs/{jobId}/priority", jobId)
        .contentType(MediaType.APPLICATION_JSON)
        .bodyValue(body)
        .retrieve();
  }
}
