package org.renvano.gmc.services.metric.parser.enricher;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.services.metric.parser.Metrics;
import org.renvano.gmc.services.metric.parser.aggregation.processor.AggregateNodeMetricProcessor;
import org.springframework.stereotype.Service;

/**
 * Metric enricher service.
 */
@Service
@RequiredArgsConstructor
public class MetricEnricherService {

    /** Custom metric processors. */
    private final List<AggregateNodeMetricProcessor> aggregateNodeMetricProcessors;

    /** Metric enrichers. */
    private final List<MetricEnricher> enrichers;

    /** Runs all custom processors first, then all enrichers. */
    public void enrich(Metrics metrics) {
        aggregateNodeMetricProcessors.forEach(p -> p.process(metrics));

        enrichers.forEach(enricher -> enricher.enrich(metrics));
    }
}
