package org.renvano.gmc.api.client.connector.ignite3.message;

import org.jetbrains.annotations.Nullable;

/**
 * Error DTO.
 */
public record Error(@Nullable String code, String message) {
}
