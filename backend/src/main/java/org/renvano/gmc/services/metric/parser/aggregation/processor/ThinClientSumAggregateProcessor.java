/*
 * Publishes the combined count of active connector sessions for thin clients and REST clients.
 * Every value of both source metrics is summed into one value. The description is always
 * registered. A value is written only when at least one source metric is present, so a missing
 * value can be told apart from zero.
 */
package org.renvano.gmc.services.metric.parser.aggregation.processor;

import java.util.Optional;
import java.util.stream.Stream;

import org.renvano.control.agent.dto.metric.MetricType;
import org.renvano.gmc.dto.metric.Metric;
import org.renvano.gmc.dto.metric.SimpleMetric;
import org.renvano.gmc.services.metric.parser.Metrics;
import org.springframework.stereotype.Component;

/**
 * Processor thin client sum metric processor.
 */
@Component
public class ThinClientSumAggregateProcessor implements AggregateNodeMetricProcessor {
    /** Thin client sum metric. */
    public static final String THIN_CLIENT_SUM_METRIC = "client.thin.sum";

    /** Thin client sessions metric. */
    static final String THIN_CLIENT_CONNECTOR_NUMBER_METRIC = "client.connector.ActiveSessionsCount";

    /** Rest client sessions metric. */
    static final String REST_CLIENT_CONNECTOR_NUMBER_METRIC = "rest.connector.ActiveSessionsCount";

    /** {@inheritDoc} */
    @Override public void process(Metrics metrics) {
        metrics.addMetricDescription(THIN_CLIENT_SUM_METRIC, MetricType.INT, false, "Thin clients sum");

        final Optional<Metric> thinClientMetric = metrics.getMetricByName(THIN_CLIENT_CONNECTOR_NUMBER_METRIC);
        final Optional<Metric> restClientMetric = metrics.getMetricByName(REST_CLIENT_CONNECTOR_NUMBER_METRIC);

        // If neither source exists, no value is written at all rather than a zero.
        if (thinClientMetric.isPresent() || restClientMetric.isPresent()) {
            // Each value is cut to an int before adding; for example, thin values 3 and 2 plus a
            // REST value of 1 give 6.
            final int thinClientSum = Stream.concat(
                optionalToNumericStream(thinClientMetric),
                optionalToNumericStream(restClientMetric))
                .mapToInt(Number::intValue)
                .sum();

            metrics.addSimpleMetric(THIN_CLIENT_SUM_METRIC, null, thinClientSum);
        }
    }

    /**
     * Get Stream from Optional
     *
     * @param metric required metric
     * @return empty stream or stream with metric's values
     */
    private Stream<Number> optionalToNumericStream(Optional<Metric> metric) {
        // An empty Optional yields an empty stream, so a missing metric adds nothing to the sum.
        return metric.stream().flatMap(m -> ((SimpleMetric)m).getValues().values().stream());
    }
}
