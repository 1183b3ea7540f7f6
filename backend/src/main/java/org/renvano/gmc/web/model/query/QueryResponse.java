package org.renvano.gmc.web.model.query;

import java.util.UUID;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import org.apache.ignite.internal.util.typedef.internal.S;
import org.renvano.gmc.web.model.query.scan.ScanQueryResponse;
import org.renvano.gmc.web.model.query.sql.SqlQueryResponse;

/** DTO with attributes common for saved query responses. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = ScanQueryResponse.class, name = "ScanQuery"),
    @JsonSubTypes.Type(value = SqlQueryResponse.class, name = "SqlQuery")
})
public class QueryResponse<T extends QueryResponse<T>> {
    /** Query id. */
    private UUID id;

    /** Query name. */
    private String name;

    /** Creation time in milliseconds. */
    private long createdAt;

    /** Last update time in milliseconds. */
    private long updatedAt;

    /** @return Query id. */
    public UUID getId() {
        return id;
    }

    /**
     * @param id Query id.
     * @return {@code this} for chaining.
     */
    public T setId(UUID id) {
        this.id = id;

        return (T)this;
    }

    /** @return Query name. */
    public String getName() {
        return name;
    }

    /**
     * @param name Query name.
     * @return {@code this} for chaining.
     */
    public T setName(String name) {
        this.name = name;

        return (T)this;
    }

    /** @return Creation time in milliseconds. */
    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * @param createdAt Creation time in milliseconds.
     * @return {@code this} for chaining.
     */
    public T setCreatedAt(long createdAt) {
        this.createdAt = createdAt;

        return (T)this;
    }

    /** @return Last update time in milliseconds. */
    public long getUpdatedAt() {
        return updatedAt;
    }

    /**
     * @param updatedAt Last update time in milliseconds.
     * @return {@code this} for chaining.
     */
    public T setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;

        return (T)this;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(QueryResponse.class, this);
    }
}
