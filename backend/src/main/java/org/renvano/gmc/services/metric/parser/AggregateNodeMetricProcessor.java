package org.renvano.gmc.services.metric.parser;

/**
 * This metric processor consumes all node metrics and aggregate them in order to generate new metrics
 */
public interface AggregateNodeMetricProcessor {
    /**
     * Aggregate metrics to generate new metric based on node metrics. Generated metrics must be added to the
     * Metrics object.
     * @param metrics target metrics
     */
    void process(Metrics metrics);
}
