/*
 * Adds aggregated histogram metrics to a Metrics object. For each histogram metric it resolves the
 * configured aggregation types and stores one aggregated histogram per type under a suffixed name,
 * with a HISTOGRAM description. When the Metrics holds no metric values at all, it still registers
 * the aggregated names from histogram descriptions, so they exist without values.
 */
package org.renvano.gmc.services.metric.parser.aggregation.processor;

import java.util.ArrayList;
import java.util.List;

import org.renvano.control.agent.dto.metric.MetricType;
import org.renvano.gmc.dto.metric.HistogramMetric;
import org.renvano.gmc.services.metric.parser.Metrics;
import org.renvano.gmc.services.metric.parser.aggregation.AggregationStrategyResolver;
import org.renvano.gmc.services.metric.parser.aggregation.adaptor.HistogramAggregatorAdaptor;
import org.renvano.gmc.services.metric.parser.aggregation.dto.AggregatedHistogramMetric;
import org.springframework.stereotype.Component;

/** Histogram metric aggregate processor. */
@Component
public class HistogramMetricAggregateProcessor implements AggregateNodeMetricProcessor {
    /** Aggregation strategy resolver. */
    private final AggregationStrategyResolver strategyResolver;

    /** Aggregator adaptor. */
    private final HistogramAggregatorAdaptor adaptor;

    /** Constructor. */
    public HistogramMetricAggregateProcessor(AggregationStrategyResolver strategyResolver,
                                             HistogramAggregatorAdaptor adaptor) {
        this.strategyResolver = strategyResolver;
        this.adaptor = adaptor;
    }

    /** {@inheritDoc} */
    @Override public void process(Metrics metrics) {
        // A description is added for every result, but values only for results carrying a map; the
        // placeholders from the empty case have null values.
        for (var aggregatedMetric : aggregate(metrics)) {
            metrics.addMetricDescription(aggregatedMetric.metricName(),
                    MetricType.HISTOGRAM,
                    false);

            if (aggregatedMetric.values() != null)
                metrics.addHistogramMetric(aggregatedMetric.metricName(), null, aggregatedMetric.values());
        }
    }

    /** Do aggregation. */
    private List<AggregatedHistogramMetric> aggregate(Metrics base) {
        var result = new ArrayList<AggregatedHistogramMetric>();

        // With no metrics, descriptions drive the result. A HISTOGRAM description resolving to SUM
        // and MAX yields two entries, suffixed " sum" and " max", each with null values.
        if (base.getMetrics().isEmpty()) {
            for (var desc : base.getMetricDescriptions())
                // Put aggregated metric descriptions without values into the result.
                if (desc.getMetricType() == MetricType.HISTOGRAM) {
                    for (var type : strategyResolver.resolve(desc))
                        result.add(new AggregatedHistogramMetric(adaptor.aggregatedMetricName(type, desc), null));
                }

            return result;
        }


        for (var metric : base.getMetrics()) {
            // Skipping non-histogram metrics also guards the cast below.
            if (!(metric instanceof HistogramMetric))
                continue;

            // The description supplies both the tiers used for rule matching and the metric type
            // the aggregator casts by.
            var desc = base.getMetricDescriptionByName(metric.getName());

            // Each resolved type adds one result, because this adaptor always returns a present
            // value; a metric matching no rule adds nothing.
            for (var type : strategyResolver.resolve(desc))
                adaptor.aggregate((HistogramMetric)metric, type, desc).ifPresent(result::add);
        }

        return result;
    }
}
