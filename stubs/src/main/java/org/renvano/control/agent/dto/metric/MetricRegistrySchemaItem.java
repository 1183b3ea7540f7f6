/*
 * Replaces the control-center agent's metric registry schema item
 * (org.renvano.control.agent.dto.metric.MetricRegistrySchemaItem, agent DTO library, not served by any registry).
 * Called members only.
 */
package org.renvano.control.agent.dto.metric;

/**
 * Metric registry schema item: metric name and type.
 */
public class MetricRegistrySchemaItem {
    /** Metric name. */
    private final String name;

    /** Metric type. */
    private final MetricType metricType;

    /**
     * @param name Metric name.
     * @param metricType Metric type.
     */
    public MetricRegistrySchemaItem(String name, MetricType metricType) {
        this.name = name;
        this.metricType = metricType;
    }

    /**
     * @return Metric name.
     */
    public String name() {
        return name;
    }

    /**
     * @return Metric type.
     */
    public MetricType metricType() {
        return metricType;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return "MetricRegistrySchemaItem [name=" + name + ", metricType=" + metricType + ']';
    }
}
