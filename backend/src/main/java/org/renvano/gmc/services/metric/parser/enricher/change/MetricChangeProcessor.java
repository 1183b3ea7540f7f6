/*
 * Derives change metrics: for each configured rule, the per-node difference between the current
 * value of a base metric and its value stored one pull interval earlier. process walks the
 * definitions from ChangeProcessorProperties and finds the base metric in the current Metrics
 * batch. It loads the older values through latestValues from MetricRepository and subtracts per
 * node in calculateChange according to the base metric type. Results are written back into the
 * same Metrics object under the new name. MetricEnricherService runs this processor before any
 * MetricEnricher, so enrichers can use its output.
 */
package org.renvano.gmc.services.metric.parser.enricher.change;

import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.renvano.control.agent.dto.metric.MetricType;
import org.renvano.gmc.config.MetricConfiguration;
import org.renvano.gmc.dto.metric.Metric;
import org.renvano.gmc.dto.metric.MetricDescription;
import org.renvano.gmc.dto.metric.SimpleMetric;
import org.renvano.gmc.repositories.metric.MetricRepository;
import org.renvano.gmc.services.metric.parser.Metrics;
import org.renvano.gmc.services.metric.parser.aggregation.processor.AggregateNodeMetricProcessor;
import org.renvano.gmc.services.metric.parser.enricher.change.ChangeProcessorProperties.MetricChangeCustomizer;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

import static org.renvano.control.agent.dto.metric.MetricType.DOUBLE;
import static org.renvano.control.agent.dto.metric.MetricType.HIT_RATE;
import static org.renvano.control.agent.dto.metric.MetricType.INT;
import static org.renvano.control.agent.dto.metric.MetricType.LONG;

/**
 * Custom metric processor to aggregate metrics with the change operation.
 */
@Component
@Order(Ordered.LOWEST_PRECEDENCE - 1)
@RequiredArgsConstructor
public class MetricChangeProcessor implements AggregateNodeMetricProcessor {
    /** Metric types the change can be calculated for. */
    private static final EnumSet<MetricType> SUPPORTED_METRIC_TYPES = EnumSet.of(
        INT, LONG, DOUBLE, HIT_RATE
    );

    /**
     * Supplies the collector pull interval that sets how far back latestValues looks.
     */
    private final MetricConfiguration metricCfg;

    private final ChangeProcessorProperties props;

    private final MetricRepository metricRepo;

    /** {@inheritDoc} */
    @Override public void process(Metrics metrics) {
        for (Map.Entry<String, MetricChangeCustomizer> entry : props.metricsDefinition().entrySet()) {
            String newMetricName = entry.getKey();
            MetricChangeCustomizer newMetricCfg = entry.getValue();

            // A rule is skipped when its base metric is not in this batch or its type is not one
            // of the four in SUPPORTED_METRIC_TYPES.
            MetricDescription desc = metrics.getMetricDescriptionByName(newMetricCfg.getBaseMetricName());

            if (desc == null || !SUPPORTED_METRIC_TYPES.contains(desc.getMetricType()))
                continue;

            // The description takes the type and node flag of the base metric, and it is
            // registered before any values are checked, so it exists even when no change value is
            // added below.
            metrics.addMetricDescription(entry.getKey(), desc.getMetricType(), desc.isNodeMetric(), newMetricCfg.getDescription());
            Metric metric = metrics.getMetric(desc.getMetricId());

            if (metric instanceof SimpleMetric simpleMetric && simpleMetric.getValues() != null) {
                // A null result means nothing was stored one interval back, for example on the
                // first pull of a cluster, and then this rule adds no values.
                Map<String, Number> latest = latestValues(metrics.getClusterId(), simpleMetric.getId(), metrics.getTimestamp());

                if (latest == null)
                    continue;

                // A value is added only for node keys that also appear in the older values,
                // because calculateChange returns null for the rest.
                for (Map.Entry<String, Number> current : simpleMetric.getValues().entrySet()) {
                    Number val = calculateChange(desc.getMetricType(), latest, current);

                    if (val != null)
                        metrics.addSimpleMetric(newMetricName, current.getKey(), val);
                }
            }
        }
    }

    /**
     * Get the values of the base metric by node stored one pull interval before the given time.
     *
     * @param clusterId Cluster id.
     * @param metricId Base metric.
     * @param ts Time bound.
     * @return Latest values.
     */
    @Nullable private Map<String, Number> latestValues(UUID clusterId, long metricId, long ts) {
        // For ts 1 000 000 and a 60 s pull interval, toTs is 940 000. The repository is then
        // queried with toTs as both the lower and the upper bound.
        long toTs = ts - metricCfg.getMetricCollector().getPullInterval().toMillis();

        List<Metric> metrics = metricRepo.metrics(clusterId, Collections.singleton(metricId), "*", toTs, toTs, 1);

        if (metrics.isEmpty())
            return null;

        // Only the last element of the result is used, and only when it is a SimpleMetric that has
        // values.
        if (metrics.get(metrics.size() - 1) instanceof SimpleMetric simpleMetric && simpleMetric.getValues() != null)
            return simpleMetric.getValues();

        return null;
    }

    /** Calculate change with respect to metric type. */
    @Nullable private Number calculateChange(MetricType type, Map<String, Number> latest, Map.Entry<String, Number> cur){
        Number prev = latest.get(cur.getKey());

        if (prev == null)
            return null;

        // The subtraction follows the type: with LONG, 120 before and 150 now gives 30, and
        // HIT_RATE is handled as a long as well. The default branch only covers types that process
        // has already filtered out.
        return switch (type) {
            case INT -> cur.getValue().intValue() - prev.intValue();

            case LONG, HIT_RATE -> cur.getValue().longValue() - prev.longValue();

            case DOUBLE -> cur.getValue().doubleValue() - prev.doubleValue();

            default -> null;
        };
    }
}
