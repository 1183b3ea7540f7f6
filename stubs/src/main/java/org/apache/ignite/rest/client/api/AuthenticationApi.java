/*
 * Replaces the GridGain 9 REST API part of the generated REST client (org.apache.ignite.rest.client, webclient
 * flavour): authentication API. Path chosen for the GridGain 9 stand-in: POST /management/v1/authentication/login.
 */
package org.apache.ignite.rest.client.api;

import org.apache.ignite.rest.client.invoker.ApiClient;
import org.apache.ignite.rest.client.model.LoginBody;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import reactor.core.publisher.Mono;

/**
 * Token sign-in.
 */
public class AuthenticationApi {
  /** Invoker. */
  private final ApiClient apiClient;

  /**
   * @param apiClient Invoker.
   */
  public AuthenticationApi(ApiClient apiClient) {
    this.apiClient = apiClient;
  }

  /**
   * {@code POST /management/v1/authentication/login}.
   *
   * @param body User name and password.
   * @return Access token (plain text body), to be sent as {@code Authorization: Bearer <token>}.
   */
  public Mono<String> login(LoginBody body) {
    return apiClient.request(HttpMethod.POST, "/management/v1/authentication/login")
        .contentType(MediaType.APPLICATION_JSON)
        .accept(MediaType.TEXT_PLAIN, MediaType.APPLICATION_PROBLEM_JSON)
        .bodyValue(body)
        .retrieve()
        .bodyToMono(String.class);
  }
}
