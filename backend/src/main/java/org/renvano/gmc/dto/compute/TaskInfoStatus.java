package org.renvano.gmc.dto.compute;

/**
 * Status of a compute task.
 */
public enum TaskInfoStatus {
    /** Running. */
    RUNNING,

    /** Finished successfully. */
    FINISHED,

    /** Failed. */
    FAILED,

    /** No news from the cluster about the task for too long. */
    UNKNOWN
}
