/*
 * Allowed values for the state string of a local partition.
 */
package org.renvano.gmc.dto.gg9.table;

public enum LocalPartitionStatus {
    UNAVAILABLE,
    HEALTHY,
    INITIALIZING,
    INSTALLING_SNAPSHOT,
    CATCHING_UP,
    BROKEN,
    UNKNOWN
}
