/*
 * Carries everything needed to save a SQL query as a new entry: it takes the text, parameters,
 * schema, node and flags from the update request and adds a required UUID.
 */
package org.renvano.gmc.web.model.query.sql;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.renvano.gmc.web.model.query.QueryCreateRequest;

public class SqlQueryCreateRequest extends SqlQueryUpdateRequest implements QueryCreateRequest {

    /**
     * Unique identifier of query.
     */
    @NotNull
    private UUID id;

    @Override public UUID getId() {
        return id;
    }

    /**
     * Returns this as SqlQueryCreateRequest, but inherited setters return SqlQueryUpdateRequest,
     * so in a chained call setId must come first.
     */
    public SqlQueryCreateRequest setId(UUID id) {
        this.id = id;
        return this;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(SqlQueryCreateRequest.class, this);
    }
}
