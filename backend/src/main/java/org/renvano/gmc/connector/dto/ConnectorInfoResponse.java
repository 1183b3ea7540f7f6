package org.renvano.gmc.connector.dto;

import java.util.UUID;

/**
 * Provide summary information about all connected user's connectors.
 */
public record ConnectorInfoResponse(UUID id, String name) {
}
