/*
 * Turns simple metrics of a snapshot into extra aggregated metrics and writes them back into the
 * same Metrics object. For each description or metric, the strategy resolver picks the aggregation
 * types. The adaptor then names each result and computes its value. When the snapshot has no
 * metric values at all, only the aggregated names and types are registered, with no values.
 */
package org.renvano.gmc.services.metric.parser.aggregation.processor;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.renvano.control.agent.dto.metric.MetricType;
import org.renvano.gmc.dto.metric.Metric;
import org.renvano.gmc.dto.metric.MetricDescription;
import org.renvano.gmc.dto.metric.SimpleMetric;
import org.renvano.gmc.services.metric.parser.Metrics;
import org.renvano.gmc.services.metric.parser.aggregation.AggregationStrategyResolver;
import org.renvano.gmc.services.metric.parser.aggregation.adaptor.SimpleAggregatorAdaptor;
import org.renvano.gmc.services.metric.parser.aggregation.aggregator.AggregationType;
import org.renvano.gmc.services.metric.parser.aggregation.dto.AggregatedMetric;
import org.springframework.stereotype.Component;

/**
 * Processor for generic aggregation of simple metrics.
 */
@Component
public class SimpleMetricAggregateProcessor implements AggregateNodeMetricProcessor {

    /**
     * Consulted only on the description-only path, so that only these value types get aggregated
     * names there.
     */
    private static final EnumSet<MetricType> SUPPORTED_METRIC_TYPES = EnumSet.of(
        MetricType.BOOLEAN,
        MetricType.INT,
        MetricType.LONG,
        MetricType.DOUBLE,
        MetricType.HIT_RATE);

    private final AggregationStrategyResolver stgyRslvr;

    private final SimpleAggregatorAdaptor adaptor;

    public SimpleMetricAggregateProcessor(AggregationStrategyResolver stgyRslvr, SimpleAggregatorAdaptor adaptor) {
        this.stgyRslvr = stgyRslvr;
        this.adaptor = adaptor;
    }

    /** {@inheritDoc} */
    @Override public void process(Metrics metrics) {
        // The whole list is built before anything is added, so metrics added in this loop are
        // never read back as input during the same pass.
        for (AggregatedMetric aggregatedMetric : aggregate(metrics)) {
            // The description is registered even when the value is null, which is how the
            // description-only path still publishes aggregated names.
            metrics.addMetricDescription(aggregatedMetric.metricName(), aggregatedMetric.type(), false);

            if (aggregatedMetric.value() != null)
                metrics.addSimpleMetric(aggregatedMetric.metricName(), null, aggregatedMetric.value());
        }
    }

    /**
     * Aggregates simple metrics; with no metrics at all, only the aggregated descriptions are produced.
     */
    private List<AggregatedMetric> aggregate(Metrics metrics) {
        List<AggregatedMetric> res = new ArrayList<>();

        // With metric values present this block is skipped, and descriptions come only from the
        // loop below.
        if (metrics.getMetrics().isEmpty())
            for (MetricDescription desc : metrics.getMetricDescriptions()) {
                if (!SUPPORTED_METRIC_TYPES.contains(desc.getMetricType()))
                    continue;

                for (AggregationType type : stgyRslvr.resolve(desc))
                    res.add(new AggregatedMetric(adaptor.aggregatedMetricName(type, desc), desc.getMetricType(), null));
            }

        // Non-simple metrics are ignored, and the adaptor may return an empty Optional, in which
        // case that aggregation type adds nothing.
        for (Metric metric : metrics.getMetrics()) {
            if (!(metric instanceof SimpleMetric))
                continue;

            // The description is found by the metric's name; it is what the resolver uses to
            // choose aggregation types.
            MetricDescription desc = metrics.getMetricDescriptionByName(metric.getName());

            for (AggregationType type : stgyRslvr.resolve(desc))
                adaptor.aggregate((SimpleMetric)metric, type, desc).ifPresent(res::add);
        }

        return res;
    }
}
