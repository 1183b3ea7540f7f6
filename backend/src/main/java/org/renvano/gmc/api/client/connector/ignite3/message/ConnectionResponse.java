package org.renvano.gmc.api.client.connector.ignite3.message;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Connection request response.
 *
 * @param connectionUrl Connection URL.
 * @param username Username.
 * @param clientAddresses Client addresses.
 * @param clientTlsEnabled Client TLS enabled.
 * @param connectorName Connector name.
 */
public record ConnectionResponse(
  String connectionUrl,
  @Nullable String username,
  @Nullable List<String> clientAddresses,
  @Nullable Boolean clientTlsEnabled,
  @Nullable String connectorName
) {
}
