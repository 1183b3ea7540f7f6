/*
 * Replaces the generated Apache Ignite 3 REST client (org.apache.ignite.rest.client, webclient flavour):
 * code deployment API (paths of the Apache Ignite 3.1.0 REST API).
 */
package org.apache.ignite.rest.client.api;

import jakarta.annotation.Nullable;

import java.io.File;
import java.util.List;

import org.apache.ignite.rest.client.invoker.ApiClient;
import org.apache.ignite.rest.client.model.DeployMode;
import org.apache.ignite.rest.client.model.DeploymentStatus;
import org.apache.ignite.rest.client.model.UnitStatus;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;

/**
 * Deployment units.
 */
public class DeploymentApi {
  /** Invoker. */
  private final ApiClient apiClient;

  /**
   * @param apiClient Invoker.
   */
  public DeploymentApi(ApiClient apiClient) {
    this.apiClient = apiClient;
  }

  /**
   * {@code GET /management/v1/deployment/cluster/units}.
   *
   * @param statuses Statuses to include, all if {@code null} or empty.
   * @return Units with the status of each version in the cluster.
   */
  public Flux<UnitStatus> listClusterStatuses(@Nullable List<DeploymentStatus> statuses) {
    MultiValueMap<String, String> query = ApiClient.addQuery(ApiClient.query(), "statuses", statuses);

    return apiClient.request(HttpMethod.GET, "/management/v1/deployment/cluster/units", query)
        .retrieve()
        .bodyToFlux(UnitStatus.class);
  }

  /**
   * {@code POST /management/v1/deployment/units/{unitId}/{unitVersion}}: uploads the files as multipart
   * {@code unitContent} parts.
   *
   * @param unitId Unit id.
   * @param unitVersion Unit version.
   * @param unitContent Files of the unit.
   * @param deployMode Initial set of nodes to deploy to, {@code null} for the node's default.
   * @param initialNodes Names of the nodes to deploy to.
   * @return Response spec with a boolean body.
   */
  public WebClient.ResponseSpec deployUnitWithResponseSpec(String unitId, String unitVersion, List<File> unitContent,
      @Nullable DeployMode deployMode, @Nullable List<String> initialNodes) {
    MultiValueMap<String, String> query = ApiClient.query();

    if (deployMode != null)
      query.add("deployMode", deployMode.name());

    ApiClient.addQuery(query, "initialNodes", initialNodes);

    MultipartBodyBuilder body = new MultipartBodyBuilder();

    for (File file : unitContent)
      body.part("unitContent", new FileSystemResource(file));

    return apiClient.request(HttpMethod.POST, "/management/v1/deployment/units/{unitId}/{unitVersion}", query,
            unitId, unitVersion)
        .contentType(MediaType.MULTIPART_FORM_DATA)
        .body(BodyInserters.fromMultipartData(body.build()))
        .retrieve();
  }

  /**
   * {@code DELETE /management/v1/deployment/units/{unitId}/{unitVersion}}.
   *
   * @param unitId Unit id.
   * @param unitVersion Unit version.
   * @return Response spec with a boolean body.
   */
  public WebClient.ResponseSpec undeployUnitWithResponseSpec(String unitId, String unitVersion) {
    return apiClient.request(HttpMethod.DELETE, "/management/v1/deployment/units/{unitId}/{unitVersion}",
            unitId, unitVersion)
        .retrieve();
  }
}
