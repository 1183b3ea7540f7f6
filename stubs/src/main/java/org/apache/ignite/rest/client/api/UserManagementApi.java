/*
 * Replaces the GridGain 9 REST API part of the generated REST client (org.apache.ignite.rest.client, webclient
 * flavour): user management API. Paths chosen for the GridGain 9 stand-in: POST /management/v1/users,
 * PUT and DELETE /management/v1/users/{username}.
 */
package org.apache.ignite.rest.client.api;

import org.apache.ignite.rest.client.invoker.ApiClient;
import org.apache.ignite.rest.client.model.CreateUserRequest;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import reactor.core.publisher.Mono;

/**
 * Users of the cluster.
 */
public class UserManagementApi {
  /** Invoker. */
  private final ApiClient apiClient;

  /**
   * @param apiClient Invoker.
   */
  public UserManagementApi(ApiClient apiClient) {
    this.apiClient = apiClient;
  }

  /**
   * {@code POST /management/v1/users}: creates a user; 409 if it exists.
   *
   * @param req User name and password.
   * @return Completion.
   */
  public Mono<Void> createUser(CreateUserRequest req) {
    return apiClient.request(HttpMethod.POST, "/management/v1/users")
        .contentType(MediaType.APPLICATION_JSON)
        .bodyValue(req)
        .retrieve()
        .bodyToMono(Void.class);
  }

  /**
   * {@code PUT /management/v1/users/{username}}: updates the user.
   *
   * @param username User name.
   * @param req New user name and password.
   * @return Completion.
   */
  public Mono<Void> updateUser(String username, CreateUserRequest req) {
    return apiClient.request(HttpMethod.PUT, "/management/v1/users/{username}", username)
        .contentType(MediaType.APPLICATION_JSON)
        .bodyValue(req)
        .retrieve()
        .bodyToMono(Void.class);
  }

  /**
   * {@code DELETE /management/v1/users/{username}}.
   *
   * @param username User name.
   * @return Completion.
   */
  public Mono<Void> deleteUser(String username) {
    return apiClient.request(HttpMethod.DELETE, "/management/v1/users/{username}", username)
        .retrieve()
        .bodyToMono(Void.class);
  }
}
