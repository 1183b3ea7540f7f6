package org.renvano.gmc.web.model.metric;

/**
 * Metric value unit.
 */
public enum MetricUnit {
    /** Bytes. */
    BYTE,

    /** Percent. */
    PERCENT,

    /** Milliseconds. */
    MILLISECOND,

    /** Nanoseconds. */
    NANOSECOND,

    /** Timestamp. */
    TIMESTAMP;
}
