package org.renvano.gmc.connector.ignite3.query.dto;

/**
 * Status of a query reported by the cluster's event log.
 */
public enum QueryStatus {
    /** The query has started and is running. */
    RUNNING,

    /** The query finished without an error. */
    FINISHED,

    /** The query was cancelled or timed out. */
    CANCELED,

    /** The query finished with an error. */
    FAILED,

    /** No finish event arrived for the running query within the execution timeout. */
    UNKNOWN
}
