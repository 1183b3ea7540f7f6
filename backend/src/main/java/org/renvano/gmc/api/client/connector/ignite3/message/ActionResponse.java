package org.renvano.gmc.api.client.connector.ignite3.message;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

/**
 * Action response.
 *
 * @param id Request ID.
 * @param backendId Backend ID.
 * @param code Response code.
 * @param body Response body.
 */
public record ActionResponse(
  @NotNull UUID id,
  String backendId,
  @NotNull int code,
  @NotNull String body
) {
}
