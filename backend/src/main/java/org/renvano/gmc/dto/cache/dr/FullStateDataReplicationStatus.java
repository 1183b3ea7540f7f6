package org.renvano.gmc.dto.cache.dr;

/**
 * Status of the full state transfer of a cache.
 */
public enum FullStateDataReplicationStatus {
    /** Not started. */
    NONE,

    /** In progress. */
    IN_PROGRESS,

    /** Completed. */
    COMPLETED,

    /** Failed. */
    FAILED
}
