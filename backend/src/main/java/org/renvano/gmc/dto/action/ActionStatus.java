package org.renvano.gmc.dto.action;

/**
 * Execution status of an action, a task or a job.
 */
public enum ActionStatus {
    /** Running. */
    RUNNING,

    /** Completed successfully. */
    COMPLETED,

    /** Failed. */
    FAILED,

    /** Canceled. */
    CANCELED
}
