/*
 * Combines a stream of numeric values into one number. The aggregation type picks the operation,
 * and the description's metric type picks the cast. INT values are cast to Integer; LONG, HIT_RATE
 * and HISTOGRAM values to Long; DOUBLE values to Double. A value of another boxed class fails that
 * cast with a ClassCastException. The stream is consumed by exactly one terminal operation on
 * whichever path returns.
 */
package org.renvano.gmc.services.metric.parser.aggregation.aggregator;

import java.util.Optional;
import java.util.stream.Stream;

import org.renvano.control.agent.dto.metric.MetricType;
import org.renvano.gmc.dto.metric.MetricDescription;
import org.springframework.stereotype.Component;

/** Aggregation. */
@Component
public class MetricAggregator implements Aggregator {
    /** Aggregate collection of metric values. */
    @Override public Optional<? extends Number> aggregate(Stream<? extends Number> values,
                                                          AggregationType type,
                                                          MetricDescription desc) {
        var metricType = desc.getMetricType();

        // Metric types not handled by SUM, MAX or MIN fall through down to FIRST.
        switch (type) {
            // SUM of an empty stream is 0, never empty, so summing over no values still yields a
            // present zero.
            case SUM:
                switch (metricType) {
                    case INT:
                        return Optional.of(values.mapToInt(i -> (Integer)i).sum());
                    case LONG:
                    case HIT_RATE:
                    case HISTOGRAM:
                        return Optional.of(values.mapToLong(i -> (Long)i).sum());
                    case DOUBLE:
                        return Optional.of(values.mapToDouble(i -> (Double)i).sum());
                }
            // MAX and MIN return empty for an empty stream, unlike SUM and AVERAGE.
            case MAX:
                switch (metricType) {
                    case INT:
                        return values.map(i -> (Integer)i).max(Integer::compareTo);
                    case LONG:
                    case HIT_RATE:
                    case HISTOGRAM:
                        return values.map(i -> (Long)i).max(Long::compareTo);
                    case DOUBLE:
                        return values.map(i -> (Double)i).max(Double::compareTo);
                }
            case MIN:
                switch (metricType) {
                    case INT:
                        return values.map(i -> (Integer)i).min(Integer::compareTo);
                    case LONG:
                    case HIT_RATE:
                    case HISTOGRAM:
                        return values.map(i -> (Long)i).min(Long::compareTo);
                    case DOUBLE:
                        return values.map(i -> (Double)i).min(Double::compareTo);
                }
            case FIRST:
                // Returns the first element without any cast, whatever its class, and returns
                // empty for an empty stream.
                return values.findFirst();
            // The average is always a double: INT values 1 and 2 give 1.5, and an empty stream
            // gives 0.0 rather than empty.
            case AVERAGE:
                switch (metricType) {
                    case INT:
                        return Optional.of(values.mapToInt(i -> (Integer)i).average().orElse(0));
                    case LONG:
                    case HIT_RATE:
                    case HISTOGRAM:
                        return Optional.of(values.mapToLong(i -> (Long)i).average().orElse(0));
                    case DOUBLE:
                        return Optional.of(values.mapToDouble(i -> (Double)i).average().orElse(0));
                }
            // AVERAGE with a metric type outside the four cast groups also falls through to here,
            // so it yields empty instead of a first value.
            default:
                return Optional.empty();
        }
    }
}
