package org.renvano.gmc.services.metric.parser.aggregation.processor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.renvano.control.agent.dto.metric.MetricType;
import org.renvano.gmc.common.Utils;
import org.renvano.gmc.dto.metric.Metric;
import org.renvano.gmc.dto.metric.MetricDescription;
import org.renvano.gmc.dto.metric.SimpleMetric;
import org.renvano.gmc.services.metric.parser.Metrics;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Processor for rebalancing metrics.
 */
@Component
@Order(1)
public class RebalanceMetricProcessor implements AggregateNodeMetricProcessor {
    /** Cache estimated rebalancing keys. */
    public static final String ESTIMATED_REBALANCING_KEYS_TEMPLATE = "cache.*.EstimatedRebalancingKeys";

    /** Cache rebalanced keys. */
    public static final String REBALANCED_KEYS_TEMPLATE = "cache.*.RebalancedKeys";

    /** Cache group rebalancing partitions left. */
    public static final String REBALANCING_PARTITIONS_LEFT_TEMPLATE = "cacheGroups.*.RebalancingPartitionsLeft";

    /** Cache group total partitions to rebalance. */
    public static final String PARTITIONS_TOTAL_TEMPLATE = "cacheGroups.*.RebalancingPartitionsTotal";

    /** Aggregated rebalance total progress. */
    public static final String REBALANCE_TOTAL_PROGRESS = "rebalance.totalProgress";

    /** Node Uptime. */
    public static final String SYS_UPTIME = "sys.UpTime";

    /** Cache estimated rebalancing keys tiers. */
    private static final List<String> ESTIMATED_REBALANCING_KEYS_TIERS = Utils.splitToTiers(ESTIMATED_REBALANCING_KEYS_TEMPLATE);

    /** Cache rebalanced keys tiers. */
    private static final List<String> REBALANCED_KEYS_TIERS = Utils.splitToTiers(REBALANCED_KEYS_TEMPLATE);

    /** Cache group rebalancing partitions left. */
    private static final List<String> REBALANCING_PARTITIONS_LEFT_TIERS = Utils.splitToTiers(REBALANCING_PARTITIONS_LEFT_TEMPLATE);

    /** Cache group total partitions to rebalance. */
    private static final List<String> PARTITIONS_TOTAL_TIERS = Utils.splitToTiers(PARTITIONS_TOTAL_TEMPLATE);

    /** {@inheritDoc} */
    @Override public void process(Metrics metrics) {
        metrics.addMetricDescription(REBALANCE_TOTAL_PROGRESS, MetricType.DOUBLE, true);

        if (isCacheGroupsRebalanceMetricsAvailable(metrics)) {
            addRebalanceProgressMetric(metrics, REBALANCING_PARTITIONS_LEFT_TIERS, PARTITIONS_TOTAL_TIERS,
                    (left, total) ->
                            total != 0 ? (1.0 - (double) left / total) : 1.0);
        }
        else
            addRebalanceProgressMetric(metrics, REBALANCED_KEYS_TIERS, ESTIMATED_REBALANCING_KEYS_TIERS,
                    (rebalanced, total) ->
                            total != 0 ? ((double)rebalanced / total) : 1.0);
    }

    /**
     * Add total progress metric for section of cluster.
     *
     * @param metrics Initial metrics.
     * @param firstMetricTemplate Name template for first metric which value part of total by second metric.
     * @param secondMetricTemplate Name template for second metric.
     * @param formula Formula for total progress calculation.
     */
    private void addRebalanceProgressMetric(Metrics metrics, List<String> firstMetricTemplate,
        List<String> secondMetricTemplate, BiFunction<Long, Long, Double> formula) {
        Set<Long> firstMetricIds = collectMetricIdsByTemplate(metrics, firstMetricTemplate);
        Set<Long> secondMetricIds = collectMetricIdsByTemplate(metrics, secondMetricTemplate);

        Map<String, Long> firstValuesByConsistentId = new HashMap<>();
        Map<String, Long> secondValuesByConsistentId = new HashMap<>();

        for (Metric m : metrics.getMetrics()) {
            if (firstMetricIds.contains(m.getId()))
                sumValues(firstValuesByConsistentId, (SimpleMetric)m);
            else if (secondMetricIds.contains(m.getId()))
                sumValues(secondValuesByConsistentId, (SimpleMetric)m);
        }

        for (String consistentId : firstValuesByConsistentId.keySet()) {
            long totalFirstValues = firstValuesByConsistentId.get(consistentId);
            long totalSecondValues = secondValuesByConsistentId.getOrDefault(consistentId, 0L);

            double progress = formula.apply(totalFirstValues, totalSecondValues);

            metrics.addSimpleMetric(REBALANCE_TOTAL_PROGRESS, consistentId, progress);
        }
    }

    /**
     * Check that corresponding metrics are available.
     *
     * @param metrics Metrics.
     * @return True if available, otherwise false.
     */
    private boolean isCacheGroupsRebalanceMetricsAvailable(Metrics metrics) {
        for (MetricDescription desc : metrics.getMetricDescriptions())
            if (Utils.matchMetricTemplate(desc.getTiers(), PARTITIONS_TOTAL_TIERS))
                return true;

        return false;
    }

    /**
     * Sums metrics values into map.
     *
     * @param values Values.
     * @param m Metric.
     */
    private void sumValues(Map<String, Long> values, SimpleMetric m) {
        m.getValues().forEach((consistentId, val) -> {
            long prevVal = values.getOrDefault(consistentId, 0L);

            values.put(consistentId, prevVal + Math.max(0L, val.longValue()));
        });
    }

    /**
     * Collect all metric ids by name template.
     *
     * @param metrics Metrics.
     * @param templateTiers Tiers of name template.
     * @return Metric ids.
     */
    private Set<Long> collectMetricIdsByTemplate(Metrics metrics, List<String> templateTiers) {
        return metrics
                .getMetricDescriptions()
                .stream()
                .filter(desc -> Utils.matchMetricTemplate(desc.getTiers(), templateTiers))
                .map(MetricDescription::getMetricId)
                .collect(Collectors.toSet());
    }
}
