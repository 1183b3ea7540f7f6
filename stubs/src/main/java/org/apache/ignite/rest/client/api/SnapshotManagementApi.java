/*
 * Replaces the GridGain 9 REST API part of the generated REST client (org.apache.ignite.rest.client, webclient
 * flavour): snapshot API. Paths chosen for the GridGain 9 stand-in: GET /management/v1/snapshot/operations,
 * POST /management/v1/snapshot/create, /restore and /delete (each answering the operation id as a JSON string).
 */
package org.apache.ignite.rest.client.api;

import org.apache.ignite.rest.client.invoker.ApiClient;
import org.apache.ignite.rest.client.model.CreateCommand;
import org.apache.ignite.rest.client.model.DeleteCommand;
import org.apache.ignite.rest.client.model.RestoreCommand;
import org.apache.ignite.rest.client.model.SnapshotOperation;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;

/**
 * Snapshots of the cluster tables.
 */
public class SnapshotManagementApi {
  /** Invoker. */
  private final ApiClient apiClient;

  /**
   * @param apiClient Invoker.
   */
  public SnapshotManagementApi(ApiClient apiClient) {
    this.apiClient = apiClient;
  }

  /**
   * {@code GET /management/v1/snapshot/operations}.
   *
   * @return Snapshot operations (create, restore, delete) known to the cluster.
   */
  public Flux<SnapshotOperation> getOperations() {
    return apiClient.request(HttpMethod.GET, "/management/v1/snapshot/operations")
        .retrieve()
        .bodyToFlux(SnapshotOperation.class);
  }

  /**
   * {@code POST /management/v1/snapshot/create}.
   *
   * @param cmd Snapshot to create.
   * @return Response spec with the operation id.
   */
  public WebClient.ResponseSpec createWithResponseSpec(CreateCommand cmd) {
    return post("/management/v1/snapshot/create", cmd);
  }

  /**
   * {@code POST /management/v1/snapshot/restore}.
   *
   * @param cmd Snapshot and tables to restore.
   * @return Response spec with the operation id.
   */
  public WebClient.ResponseSpec restoreWithResponseSpec(RestoreCommand cmd) {
    return post("/management/v1/snapshot/restore", cmd);
  }

  /**
   * {@code POST /management/v1/snapshot/delete}.
   *
   * @param cmd Snapshot to delete.
   * @return Response spec with the operation id.
   */
  public WebClient.ResponseSpec deleteWithResponseSpec(DeleteCommand cmd) {
    return post("/management/v1/snapshot/delete", cmd);
  }

  /** Posts a JSON command. */
  private WebClient.ResponseSpec post(String path, Object cmd) {
    return apiClient.request(HttpMethod.POST, path)
        .contentType(MediaType.APPLICATION_JSON)
        .bodyValue(cmd)
        .retrieve();
  }
}
