/*
 * Reduces a simple metric's values to one number with the injected Aggregator and packages it with
 * the suffixed name and the description's metric type.
 */
package org.renvano.gmc.services.metric.parser.aggregation.adaptor;

import java.util.Optional;

import org.renvano.gmc.dto.metric.MetricDescription;
import org.renvano.gmc.dto.metric.SimpleMetric;
import org.renvano.gmc.services.metric.parser.aggregation.aggregator.AggregationType;
import org.renvano.gmc.services.metric.parser.aggregation.aggregator.Aggregator;
import org.renvano.gmc.services.metric.parser.aggregation.dto.AggregatedMetric;
import org.springframework.stereotype.Component;

/** Simple aggregator adaptor. */
@Component
public class SimpleAggregatorAdaptor implements AggregatorAdaptor<SimpleMetric, AggregatedMetric> {
    /** Aggregator. */
    private final Aggregator aggregator;

    /** Constructor. */
    public SimpleAggregatorAdaptor(Aggregator aggregator) {
        this.aggregator = aggregator;
    }

    /** {@inheritDoc} */
    @Override public Optional<AggregatedMetric> aggregate(SimpleMetric metric,
                                                          AggregationType aggregationType, MetricDescription desc) {
        // Unlike the histogram adaptor, an empty aggregator result, such as MAX over no values,
        // stays empty, so no AggregatedMetric is produced. The name is the metric name, a space,
        // then the suffix: metric X aggregated with SUM becomes "X sum".
        return aggregator.aggregate(metric.getValues().values().stream(), aggregationType, desc)
            .map(val -> new AggregatedMetric(aggregatedMetricName(aggregationType, desc), desc.getMetricType(), val));
    }
}
