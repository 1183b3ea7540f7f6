package org.renvano.gmc.ai3.query.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * GG9 running queries configuration.
 */
@Data
@Accessors(chain = true)
public class RunningQueryConfiguration {
    /**
     * Minimal running query duration in milliseconds.
     */
    public static final long DEFAULT_RUNNING_QUERY_MIN_DURATION = 0;

    /** Duration in milliseconds. */
    private long duration = DEFAULT_RUNNING_QUERY_MIN_DURATION;
}
