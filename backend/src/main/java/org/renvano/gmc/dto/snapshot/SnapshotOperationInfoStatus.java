package org.renvano.gmc.dto.snapshot;

public enum SnapshotOperationInfoStatus {
    /** Operation is running. */
    RUNNING,

    /** Operation is finished. */
    FINISHED,

    /** Operation is failed. */
    FAILED,

    /** Operation status is unknown. */
    UNKNOWN
}
