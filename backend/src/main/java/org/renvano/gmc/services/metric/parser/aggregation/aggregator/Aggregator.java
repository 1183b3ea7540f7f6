package org.renvano.gmc.services.metric.parser.aggregation.aggregator;

import java.util.Optional;
import java.util.stream.Stream;

import org.renvano.gmc.dto.metric.MetricDescription;

/** Aggregator interface. */
public interface Aggregator {
    /** Do aggregation. */
    Optional<? extends Number> aggregate(Stream<? extends Number> metrics,
                                         AggregationType aggregationType,
                                         MetricDescription desc);
}
