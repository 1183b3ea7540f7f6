/*
 * Closed set of table-wide partition status values, ending with UNKNOWN.
 */
package org.renvano.gmc.dto.gg9.table;

public enum GlobalPartitionStatus {
    AVAILABLE,
    DEGRADED,
    READ_ONLY,
    UNAVAILABLE,
    UNKNOWN
}
