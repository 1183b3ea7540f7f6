package org.renvano.gmc.services.metric.parser.aggregation.processor;

import lombok.AllArgsConstructor;

import org.renvano.control.agent.dto.metric.MetricType;
import org.renvano.gmc.dto.metric.SimpleMetric;
import org.renvano.gmc.services.metric.parser.Metrics;

/** Percent metric processor. */
@AllArgsConstructor
public class PercentMetricProcessor implements AggregateNodeMetricProcessor {
    /** Percent metric name. */
    private final String percentMetricName;

    /** Part metric name. */
    private final String partMetricName;

    /** Full metric name. */
    private final String fullMetricName;

    /** {@inheritDoc} */
    @Override public void process(Metrics metrics) {
        metrics.addMetricDescription(percentMetricName, MetricType.DOUBLE, true);

        var partMetric = metrics.getMetricByName(partMetricName);
        var fullMetric = metrics.getMetricByName(fullMetricName);

        if (partMetric.isEmpty() || fullMetric.isEmpty())
            return;

        var partMetricValues = ((SimpleMetric)partMetric.get()).getValues();
        var fullMetricValues = ((SimpleMetric)fullMetric.get()).getValues();

        for (var consistentId : partMetricValues.keySet())
            metrics.addSimpleMetric(percentMetricName,
                consistentId,
                calculatePercent(partMetricValues.get(consistentId), fullMetricValues.get(consistentId)));
    }

    /**
     * Calculates the percentage ratio of the part value to the full value.
     *
     * @param part Part.
     * @param full Total.
     * @return Percent in decimal format.
     */
    private Double calculatePercent(Number part, Number full) {
        if (part == null || full == null)
            return 0.;

        var fullDouble = full.doubleValue();
        var partDouble = part.doubleValue();

        if (fullDouble == 0)
            return 1.;

        if (partDouble < 0 || fullDouble < 0)
            return 0.;

        return partDouble / fullDouble;
    }
}
