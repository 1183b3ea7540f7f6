package org.renvano.gmc.dto.query;

import java.util.UUID;

import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Saved query of an account, common attributes.
 *
 * @param <T> Concrete query type.
 */
public abstract class Query<T extends Query<T>> {
    /** Query id. */
    private UUID id;

    /** Owner account id. */
    private UUID accountId;

    /** Query name. */
    private String name;

    /** Creation time in milliseconds. */
    private long createdAt = System.currentTimeMillis();

    /** Last update time in milliseconds. */
    private long updatedAt = createdAt;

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

    /** @return Owner account id. */
    public UUID getAccountId() {
        return accountId;
    }

    /**
     * @param accountId Owner account id.
     * @return {@code this} for chaining.
     */
    public T setAccountId(UUID accountId) {
        this.accountId = accountId;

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
        return S.toString(Query.class, this);
    }
}
