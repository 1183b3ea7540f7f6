/*
 * Replaces the control-center agent's metric schema (org.renvano.control.agent.dto.metric.MetricSchema,
 * agent DTO library, not served by any registry). Called members only.
 */
package org.renvano.control.agent.dto.metric;

/**
 * Metric schema of a metric packet, kept in its binary form.
 */
public class MetricSchema {
    /** Schema bytes. */
    private final byte[] bytes;

    /**
     * @param bytes Schema bytes.
     */
    public MetricSchema(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * @return Schema bytes.
     */
    public byte[] toBytes() {
        return bytes;
    }
}
