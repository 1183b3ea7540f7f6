/*
 * Mutable data holder for one grid event, built by chaining setters that change the object in
 * place and return it. Equality and hash code depend only on the id, so the id must be set before
 * an event is compared or placed in a hash-based collection. The id also serves as the storage key
 * when events are saved.
 */
package org.renvano.gmc.dto.event;

import java.util.UUID;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.apache.ignite.lang.IgniteUuid;
import org.jetbrains.annotations.Nullable;

/**
 * Ignite grid event representation for GMC Agent.
 */
public class GridEvent {
    private IgniteUuid id;

    private UUID nid;

    /**
     * Whatever the event carries here is overwritten with the cluster it is added to when it is
     * stored.
     */
    private UUID clusterId;

    /**
     * Listing the latest events sorts on this field, newest first.
     */
    private long timestamp;

    private int typeId;

    private String message;

    private String taskName;

    private IgniteUuid taskSessionId;

    public IgniteUuid getId() {
        return id;
    }

    public GridEvent setId(IgniteUuid id) {
        this.id = id;

        return this;
    }

    public UUID getNid() {
        return nid;
    }

    public GridEvent setNid(UUID nid) {
        this.nid = nid;

        return this;
    }

    public UUID getClusterId() {
        return clusterId;
    }

    public GridEvent setClusterId(UUID clusterId) {
        this.clusterId = clusterId;

        return this;
    }

    public int getTypeId() {
        return typeId;
    }

    public GridEvent setTypeId(int typeId) {
        this.typeId = typeId;

        return this;
    }

    public String getMessage() {
        return message;
    }

    public GridEvent setMessage(@Nullable String message) {
        this.message = message;

        return this;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public GridEvent setTimestamp(long timestamp) {
        this.timestamp = timestamp;

        return this;
    }

    public String getTaskName() {
        return taskName;
    }

    public GridEvent setTaskName(String taskName) {
        this.taskName = taskName;

        return this;
    }

    public IgniteUuid getTaskSessionId() {
        return taskSessionId;
    }

    public GridEvent setTaskSessionId(IgniteUuid taskSesId) {
        this.taskSessionId = taskSesId;

        return this;
    }

    /** Events are equal by id only. */
    @Override public boolean equals(Object o) {
        // With assertions disabled, a null id makes the next line throw NullPointerException
        // instead.
        assert id != null;

        // Null fails the instanceof test and yields false; two events with the same id but
        // different messages or timestamps compare equal.
        return this == o || o instanceof GridEvent && id.equals(((GridEvent)o).getId());
    }

    @Override public int hashCode() {
        assert id != null;

        return id.hashCode();
    }

    @Override public String toString() {
        return S.toString(GridEvent.class, this);
    }
}
