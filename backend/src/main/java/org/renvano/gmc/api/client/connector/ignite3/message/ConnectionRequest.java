package org.renvano.gmc.api.client.connector.ignite3.message;

import jakarta.validation.constraints.NotBlank;

/**
 * Connection request.
 *
 * @param username Username.
 * @param password Password.
 */
public record ConnectionRequest(
  @NotBlank String username,
  @NotBlank String password
) {
}
