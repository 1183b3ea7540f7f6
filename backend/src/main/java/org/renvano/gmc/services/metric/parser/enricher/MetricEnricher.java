package org.renvano.gmc.services.metric.parser.enricher;

import org.renvano.gmc.services.metric.parser.Metrics;

/**
 * Enriches existing metrics with metrics derived from them.
 */
public interface MetricEnricher {

    /**
     * Enrich further metrics.
     *
     * @param metrics Metrics map to add / update metrics.
     */
    void enrich(Metrics metrics);
}
