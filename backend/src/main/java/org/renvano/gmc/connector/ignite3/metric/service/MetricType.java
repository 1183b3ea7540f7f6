package org.renvano.gmc.connector.ignite3.metric.service;

/**
 * Type of a metric in the binary metric packet read by Control Center; the type byte is the one of Control Center's
 * metric format ({@code org.renvano.control.agent.dto.metric.MetricType}).
 */
public enum MetricType {
    /** Long metric: var-long. */
    LONG((byte)2),

    /** Double metric: 8 little-endian bytes. */
    DOUBLE((byte)3),

    /** Histogram metric: bounds count, (bound, value) pairs and the infinite bucket value. */
    HISTOGRAM((byte)5);

    /** Type byte. */
    private final byte type;

    /**
     * @param type Type byte.
     */
    MetricType(byte type) {
        this.type = type;
    }

    /**
     * @return Type byte.
     */
    public byte type() {
        return type;
    }
}
