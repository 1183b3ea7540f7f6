/*
 * Identifies one snapshot by its cluster id plus snapshot id, and is serializable so it can serve
 * as a stored key. Lombok derives equality and hash from both fields. Ordering sorts by cluster id
 * first and then by snapshot id, so all keys of one cluster sort together.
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
 * DTO for snapshots key.
 */
@Data
@Accessors(chain = true)
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
public class GG9SnapshotInfoKey implements Serializable, Comparable<GG9SnapshotInfoKey> {
    /** Comparator for snapshot keys. */
    private static final Comparator<GG9SnapshotInfoKey> COMPARATOR
        = comparing(GG9SnapshotInfoKey::getClusterId)
        .thenComparing(GG9SnapshotInfoKey::getSnapshotId);

    /** Cluster id. */
    private UUID clusterId;

    /** Snapshot id. */
    private UUID snapshotId;

    /** {@inheritDoc} */
    @Override public String toString() {
        // Prints the fields through Ignite's S.toString helper.
        return S.toString(GG9SnapshotInfoKey.class, this);
    }

    /** {@inheritDoc} */
    @Override public int compareTo(GG9SnapshotInfoKey o) {
        // Both keys need non-null ids: the natural UUID comparison throws NullPointerException on
        // a null id, and the no-args constructor leaves both ids null.
        return COMPARATOR.compare(this, o);
    }
}
