package org.renvano.gmc.api.client.connector.ignite3.message;

import jakarta.validation.constraints.NotNull;

import java.net.URL;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Assign cluster request DTO.
 *
 * @param restUrl REST url.
 * @param clientAddresses Client addresses.
 * @param clientTlsEnabled Client TLS enabled.
 * @param nebulaClusterId Nebula Cluster ID.
 */
public record AttachClusterRequest(
  @NotNull URL restUrl,
  @Nullable List<String> clientAddresses,
  @Nullable Boolean clientTlsEnabled,
  @Nullable UUID nebulaClusterId
) {
}
