/*
 * Composite key pairing a cluster id with a snapshot id; it is serializable and compares by value,
 * so it can act as a map or persistence key.
 */
package org.renvano.gmc.dto.snapshot;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import org.apache.ignite.internal.util.typedef.internal.S;

public class SnapshotInfoId implements Serializable {
    /** Cluster id. */
    private UUID clusterId;

    /** Id of snapshot. */
    private long snapshotId;

    public SnapshotInfoId() {
    }

    public SnapshotInfoId(UUID clusterId, long snapshotId) {
        this.clusterId = clusterId;
        this.snapshotId = snapshotId;
    }

    public UUID getClusterId() {
        return clusterId;
    }

    /**
     * Setters return this so calls chain, as in new
     * SnapshotInfoId().setClusterId(c).setSnapshotId(5).
     */
    public SnapshotInfoId setClusterId(UUID clusterId) {
        this.clusterId = clusterId;
        return this;
    }

    public long getSnapshotId() {
        return snapshotId;
    }

    public SnapshotInfoId setSnapshotId(long snapshotId) {
        this.snapshotId = snapshotId;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SnapshotInfoId)) {
            return false;
        }

        SnapshotInfoId id = (SnapshotInfoId)o;

        // Equal only when the cluster ids are equal and the snapshot ids match; the receiver's
        // clusterId is dereferenced, so it must be set before comparing.
        return clusterId.equals(id.clusterId) && snapshotId == id.snapshotId;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, so equal keys give equal hashes.
        return Objects.hash(clusterId, snapshotId);
    }

    @Override
    public String toString() {
        return S.toString(SnapshotInfoId.class, this);
    }
}
