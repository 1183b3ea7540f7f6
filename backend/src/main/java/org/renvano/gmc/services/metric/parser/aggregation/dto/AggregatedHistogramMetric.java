package org.renvano.gmc.services.metric.parser.aggregation.dto;

import java.util.Map;

/** Histogram metric after aggregation. */
public class AggregatedHistogramMetric {
    /** Metric group name. */
    private final String metricName;

    /** Aggregated values. */
    private final Map<Long, Number> values;

    /** Constructor. */
    public AggregatedHistogramMetric(String metricName, Map<Long, Number> values) {
        this.metricName = metricName;
        this.values = values;
    }

    /** Metric group name. */
    public String metricName() {
        return metricName;
    }

    /** Aggregated metric values. */
    public Map<Long, Number> values() {
        return values;
    }
}
