package org.renvano.gmc.services.metric.parser.enricher;

import org.renvano.gmc.web.model.metric.MetricUnit;

/**
 * An interface that allows changing some additional parameters of the metric like description etc.
 */
public interface EnricherMetricCustomizer {
    /** @return Human-readable description of the metric. */
    String getDescription();

    /** @return Metric unit if defined. */
    MetricUnit getUnit();
}
