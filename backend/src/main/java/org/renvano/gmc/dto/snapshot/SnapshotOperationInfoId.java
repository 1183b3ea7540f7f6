/*
 * Composite key of cluster id and operation id for snapshot operations, with chainable setters and
 * value equality over both fields.
 */
package org.renvano.gmc.dto.snapshot;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.apache.ignite.lang.IgniteUuid;

public class SnapshotOperationInfoId implements Serializable {

    private UUID clusterId;

    private IgniteUuid operationId;

    public UUID getClusterId() {
        return clusterId;
    }

    public SnapshotOperationInfoId setClusterId(UUID clusterId) {
        this.clusterId = clusterId;
        return this;
    }

    public IgniteUuid getOperationId() {
        return operationId;
    }

    public SnapshotOperationInfoId setOperationId(IgniteUuid operationId) {
        this.operationId = operationId;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof SnapshotOperationInfoId)) {
            return false;
        }

        SnapshotOperationInfoId id = (SnapshotOperationInfoId)o;

        // The receiver's clusterId is dereferenced directly and must be non-null, while
        // operationId goes through Objects.equals, so two null operation ids count as equal.
        return clusterId.equals(id.clusterId) && Objects.equals(operationId, id.operationId);
    }

    @Override public int hashCode() {
        // Combines the same two fields equals uses, so equal keys hash alike.
        return Objects.hash(clusterId, operationId);
    }

    @Override public String toString() {
        return S.toString(SnapshotOperationInfoId.class, this);
    }
}
