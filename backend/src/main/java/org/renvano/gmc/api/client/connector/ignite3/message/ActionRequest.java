package org.renvano.gmc.api.client.connector.ignite3.message;

import jakarta.validation.constraints.NotNull;

import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Action request.
 *
 * @param id Request ID.
 * @param backendId Backend ID.
 * @param methodName Method name.
 * @param methodUrl Method URL.
 * @param headers Headers.
 * @param body Request body.
 */
public record ActionRequest(
  @NotNull UUID id,
  String backendId,
  @NotNull String methodName,
  @NotNull String methodUrl,
  @NotNull Map<String, String> headers,
  @Nullable String body
) {
}
