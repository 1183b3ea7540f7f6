package org.renvano.gmc.api.client.connector.ignite3.message;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Positive;

/**
 * SQL query request.
 *
 * @param queryText Query.
 * @param pageSize Page size.
 */
public record SqlQueryRequest(@NotBlank String queryText, @Positive int pageSize) {
}
