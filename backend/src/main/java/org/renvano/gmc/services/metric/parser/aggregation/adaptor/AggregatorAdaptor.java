package org.renvano.gmc.services.metric.parser.aggregation.adaptor;

import java.util.Optional;

import org.renvano.gmc.dto.metric.Metric;
import org.renvano.gmc.dto.metric.MetricDescription;
import org.renvano.gmc.services.metric.parser.aggregation.aggregator.AggregationType;

/** Aggregator adaptor. */
public interface AggregatorAdaptor<T extends Metric, R> {
    /** Aggregation type delimiter. */
    String AGGREGATION_TYPE_DELIMITER = " ";

    /** Do aggregation metric by aggregation type. */
    Optional<R> aggregate(T metric, AggregationType aggregationType, MetricDescription desc);

    /** Get new metric name with aggregation type. */
    default String aggregatedMetricName(AggregationType aggregationType, MetricDescription desc) {
        return desc.getMetricName() + AGGREGATION_TYPE_DELIMITER + aggregationType.getSuffix();
    }
}
