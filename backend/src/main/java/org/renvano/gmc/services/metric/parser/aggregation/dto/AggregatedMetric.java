package org.renvano.gmc.services.metric.parser.aggregation.dto;

import org.renvano.control.agent.dto.metric.MetricType;

/** Metric after aggregation. */
public class AggregatedMetric {
    /** Metric group name. */
    private final String metricName;

    /** Metrics type. */
    private final MetricType type;

    /** Aggregated value. */
    private final Number value;

    /** Constructor. */
    public AggregatedMetric(String metricName, MetricType type, Number value) {
        this.metricName = metricName;
        this.type = type;
        this.value = value;
    }

    /** Metric group name. */
    public String metricName() {
        return metricName;
    }

    /** Metric type. */
    public MetricType type() {
        return type;
    }

    /** Aggregated metric value. */
    public Number value() {
        return value;
    }
}
