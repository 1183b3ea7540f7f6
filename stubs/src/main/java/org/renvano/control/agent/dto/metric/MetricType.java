/*
 * Replaces the control-center agent's metric type (org.renvano.control.agent.dto.metric.MetricType,
 * agent DTO library, not served by any registry). Called members only.
 */
package org.renvano.control.agent.dto.metric;

/**
 * Type of a metric in the agent's binary metric format. The type byte equals the ordinal.
 */
public enum MetricType {
    /** Boolean metric: one byte. */
    BOOLEAN,

    /** Int metric: var-int. */
    INT,

    /** Long metric: var-long. */
    LONG,

    /** Double metric: 8 bytes. */
    DOUBLE,

    /** Hit rate metric: window (var-long) and value (var-long). */
    HIT_RATE,

    /** Histogram metric: pair count, (bound, value) pairs and the infinite bucket value. */
    HISTOGRAM;

    /** Values by type byte. */
    private static final MetricType[] VALS = values();

    /**
     * @return Type byte of this metric type.
     */
    public byte type() {
        return (byte)ordinal();
    }

    /**
     * @param type Type byte.
     * @return Metric type or {@code null} if the type byte is unknown.
     */
    public static MetricType findByType(byte type) {
        return type >= 0 && type < VALS.length ? VALS[type] : null;
    }
}
