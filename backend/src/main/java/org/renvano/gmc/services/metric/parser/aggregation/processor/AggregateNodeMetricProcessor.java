package org.renvano.gmc.services.metric.parser.aggregation.processor;

import org.renvano.gmc.services.metric.parser.Metrics;

/**
 * Interface of the processor for metrics from different nodes.
 */
public interface AggregateNodeMetricProcessor {

    /**
     * Processes the given metrics, either adding new ones or modifying existing ones.
     *
     * @param metrics The {@link Metrics} object containing all the metrics to be processed.
     */
    void process(Metrics metrics);
}
