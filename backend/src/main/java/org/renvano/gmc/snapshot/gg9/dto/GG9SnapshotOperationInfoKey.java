/*
 * Identifies one snapshot operation by its cluster id plus operation id, and is serializable so it
 * can serve as a stored key. Lombok derives equality and hash from both fields. Sorting compares
 * cluster id first, and compares operation ids only when the cluster ids are equal.
 */
package org.renvano.gmc.snapshot.gg9.dto;

import java.io.Serializable;
import java.util.Comparator;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.apache.ignite.internal.util.typedef.internal.S;

import static java.util.Comparator.comparing;

/**
 * DTO for snapshot operations key.
 */
@Data
@Accessors(chain = true)
@AllArgsConstructor
@EqualsAndHashCode
@NoArgsConstructor
public class GG9SnapshotOperationInfoKey implements Serializable, Comparable<GG9SnapshotOperationInfoKey> {
    /** Comparator for snapshot operation keys. */
    private static final Comparator<GG9SnapshotOperationInfoKey> COMPARATOR
        = comparing(GG9SnapshotOperationInfoKey::getClusterId)
        .thenComparing(GG9SnapshotOperationInfoKey::getOperationId);

    /** Cluster id. */
    private UUID clusterId;

    /** Operation id. */
    private UUID operationId;

    /** {@inheritDoc} */
    @Override public String toString() {
        // Prints the fields through Ignite's S.toString helper.
        return S.toString(GG9SnapshotOperationInfoKey.class, this);
    }

    /** {@inheritDoc} */
    @Override public int compareTo(GG9SnapshotOperationInfoKey o) {
        // A null cluster or operation id on either key makes this throw NullPointerException,
        // because both comparator steps use the natural UUID ordering.
        return COMPARATOR.compare(this, o);
    }
}
