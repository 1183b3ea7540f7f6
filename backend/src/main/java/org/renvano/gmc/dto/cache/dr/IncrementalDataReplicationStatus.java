package org.renvano.gmc.dto.cache.dr;

/**
 * Status of the incremental data replication of a cache.
 */
public enum IncrementalDataReplicationStatus {
    /** Replicating. */
    ACTIVE,

    /** Paused. */
    PAUSED,

    /** Stopped. */
    STOPPED
}
