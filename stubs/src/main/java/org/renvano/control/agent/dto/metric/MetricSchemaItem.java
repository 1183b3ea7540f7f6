/*
 * Replaces the control-center agent's metric schema item (org.renvano.control.agent.dto.metric.MetricSchemaItem,
 * agent DTO library, not served by any registry). Called members only.
 */
package org.renvano.control.agent.dto.metric;

/**
 * Metric schema item: a metric registry prefix and the index of its registry schema.
 */
public class MetricSchemaItem {
    /** Index of the registry schema. */
    private final short idx;

    /** Metric name prefix. */
    private final String prefix;

    /**
     * @param idx Index of the registry schema.
     * @param prefix Metric name prefix.
     */
    public MetricSchemaItem(short idx, String prefix) {
        this.idx = idx;
        this.prefix = prefix;
    }

    /**
     * @return Index of the registry schema.
     */
    public short index() {
        return idx;
    }

    /**
     * @return Metric name prefix.
     */
    public String prefix() {
        return prefix;
    }
}
