package org.renvano.gmc.dto;

import org.apache.ignite.internal.util.typedef.internal.S;

/**
 *  Migration info.
 */
public class Migration {
    /** Name. */
    private String name;

    /** Executed at. */
    private long executedAt;

    /** Execution time. */
    private long executionTime;

    /**
     * @param name Name.
     * @param executedAt Executed at.
     * @param executionTime Execution time.
     */
    public Migration(String name, long executedAt, long executionTime) {
        this.name = name;
        this.executedAt = executedAt;
        this.executionTime = executionTime;
    }

    /**
     * @return Name.
     */
    public String getName() {
        return name;
    }

    /**
     * @param name Name.
     * @return {@code this} to chain call.
     */
    public Migration setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * @return Executed at.
     */
    public long getExecutedAt() {
        return executedAt;
    }

    /**
     * @param executedAt Executed at.
     * @return {@code this} to chain call.
     */
    public Migration setExecutedAt(long executedAt) {
        this.executedAt = executedAt;
        return this;
    }

    /**
     * @return Execution time.
     */
    public long getExecutionTime() {
        return executionTime;
    }

    /**
     * @param executionTime Execution time.
     * @return {@code this} to chain call.
     */
    public Migration setExecutionTime(long executionTime) {
        this.executionTime = executionTime;
        return this;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(Migration.class, this);
    }
}
