package org.renvano.gmc.snapshot.gg9.dto;

/**
 * Enum class with statuses for snapshot create and restore operations
 */
public enum SnapshotStatus {
    /** Snapshot/restore operation prepared. */
    PREPARED,
    /** Snapshot/restore operation started. */
    STARTED,
    /** Snapshot/restore operation completed. */
    COMPLETED,
    /** Snapshot/restore operation failed. */
    FAILED
}
