/*
 * Snapshot states; SnapshotOperationType maps each operation type to one of these.
 */
package org.renvano.gmc.dto.snapshot;

public enum SnapshotInfoStatus {
    COMPLETE,
    FAILED,
    CORRUPTED,

    CREATING,
    MOVING,
    COPYING,
    REMOVING,
    CHECKING,
    RESTORING,
    RECOVERING;
}
