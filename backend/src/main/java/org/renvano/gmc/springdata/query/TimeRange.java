package org.renvano.gmc.springdata.query;

import lombok.Value;

/**
 * Inclusive range of timestamps (epoch millis).
 */
@Value
public class TimeRange {
    /** Range that does not limit the time. */
    public static final TimeRange IGNORE = new TimeRange(0, Long.MAX_VALUE);

    /** Lower border. */
    long from;

    /** Upper border. */
    long to;
}
