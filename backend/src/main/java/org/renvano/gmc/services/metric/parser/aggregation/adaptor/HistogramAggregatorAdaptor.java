/*
 * Aggregates a histogram metric bucket by bucket across the bound-to-value maps held in its
 * values. Each bucket's values are combined by the injected Aggregator, and the result is wrapped
 * under the name suffixed with the aggregation type.
 */
package org.renvano.gmc.services.metric.parser.aggregation.adaptor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.renvano.gmc.dto.metric.HistogramMetric;
import org.renvano.gmc.dto.metric.MetricDescription;
import org.renvano.gmc.services.metric.parser.aggregation.aggregator.AggregationType;
import org.renvano.gmc.services.metric.parser.aggregation.aggregator.Aggregator;
import org.renvano.gmc.services.metric.parser.aggregation.dto.AggregatedHistogramMetric;
import org.springframework.stereotype.Component;

/** Histogram aggregator adaptor. */
@Component
public class HistogramAggregatorAdaptor implements AggregatorAdaptor<HistogramMetric, AggregatedHistogramMetric> {
    /** Aggregator. */
    private final Aggregator aggregator;

    /** Constructor. */
    public HistogramAggregatorAdaptor(Aggregator aggregator) {
        this.aggregator = aggregator;
    }

    /** {@inheritDoc} */
    @Override public Optional<AggregatedHistogramMetric> aggregate(HistogramMetric histMetric,
                                                         AggregationType aggregationType, MetricDescription desc) {
        // Bounds whose aggregation comes back empty get no entry here.
        Map<Long, Number> aggregated = new HashMap<>();

        Set<Long> bounds = new HashSet<>();

        // Taking the union of bounds from every map means a bound present in only some maps is
        // still aggregated.
        histMetric.getValues().values().forEach(m -> bounds.addAll(m.keySet()));

        for (Long bound: bounds) {
            // Maps lacking this bound are filtered out rather than passed as null. For example,
            // maps {10:3} and {10:5, 20:1} give a SUM of 8 for bound 10 and 1 for bound 20.
            aggregator.aggregate(histMetric.getValues().values().stream().map(m -> m.get(bound)).filter(Objects::nonNull),
                    aggregationType, desc)
                .ifPresent(val -> aggregated.put(bound, val));
        }

        // The result is always present, even with no bounds, in which case it holds an empty map.
        return Optional.of(new AggregatedHistogramMetric(aggregatedMetricName(aggregationType, desc), aggregated));
    }
}
