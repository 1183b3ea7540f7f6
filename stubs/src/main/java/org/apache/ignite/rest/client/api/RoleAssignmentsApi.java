/*
 * Replaces the GridGain 9 REST API part of the generated REST client (org.apache.ignite.rest.client, webclient
 * flavour): role assignment API. Paths chosen for the GridGain 9 stand-in: POST /management/v1/roles/assignments,
 * GET /management/v1/roles/{roleName}/users.
 */
package org.apache.ignite.rest.client.api;

import org.apache.ignite.rest.client.invoker.ApiClient;
import org.apache.ignite.rest.client.model.RoleAssignment;
import org.apache.ignite.rest.client.model.User;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Roles of the cluster users.
 */
public class RoleAssignmentsApi {
  /** Invoker. */
  private final ApiClient apiClient;

  /**
   * @param apiClient Invoker.
   */
  public RoleAssignmentsApi(ApiClient apiClient) {
    this.apiClient = apiClient;
  }

  /**
   * {@code POST /management/v1/roles/assignments}: grants each role to each user.
   *
   * @param assignment Roles and users.
   * @return Completion.
   */
  public Mono<Void> assignRoles(RoleAssignment assignment) {
    return apiClient.request(HttpMethod.POST, "/management/v1/roles/assignments")
        .contentType(MediaType.APPLICATION_JSON)
        .bodyValue(assignment)
        .retrieve()
        .bodyToMono(Void.class);
  }

  /**
   * {@code GET /management/v1/roles/{roleName}/users}.
   *
   * @param roleName Role name.
   * @return Users granted the role.
   */
  public Flux<User> getUsersByRole(String roleName) {
    return apiClient.request(HttpMethod.GET, "/management/v1/roles/{roleName}/users", roleName)
        .retrieve()
        .bodyToFlux(User.class);
  }
}
