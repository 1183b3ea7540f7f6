package org.renvano.gmc.services.metric.parser;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.renvano.control.agent.dto.metric.MetricType;
import org.renvano.gmc.dto.metric.CacheMetric;
import org.renvano.gmc.dto.metric.ClusterMetric;

/**
 * This metric processor aggregates information about rebalancing partitions from multiple metrics, calculates the
 * total cluster rebalancing progress, and save this data to the metrics object.
 * <p/>
 * Nodes may publish partition based metrics related to rebalancing
 * <ul>
 *     <li>REBALANCING_PARTITIONS_TOTAL_METRIC_ID</li>
 *     <li>REBALANCING_PARTITIONS_LEFT_METRIC_ID</li>
 * </ul>
 * If those are absent, the key based metrics are used instead
 * <ul>
 *     <li>REBALANCED_KEYS_METRIC_ID</li>
 *     <li>REBALANCING_KEYS_METRIC_ID</li>
 * </ul>
 */
public class RebalanceMetricProcessor implements AggregateNodeMetricProcessor {
    private static final int REBALANCING_KEYS_METRIC_ID = "cache.EstimatedRebalancingKeys".hashCode();
    private static final int REBALANCED_KEYS_METRIC_ID = "cache.RebalancedKeys".hashCode();

    private static final int REBALANCING_PARTITIONS_LEFT_METRIC_ID = "cacheGroups.RebalancingPartitionsLeft".hashCode();
    private static final int REBALANCING_PARTITIONS_TOTAL_METRIC_ID = "cacheGroups.RebalancingPartitionsTotal".hashCode();

    /** {@inheritDoc} */
    @Override
    public void process(Metrics dest) {
        Map<Integer, Set<CacheMetric>> collect = dest.getCacheMetrics().stream()
            .collect(Collectors.groupingBy(ClusterMetric::metricId, Collectors.toSet()));

        double progress;
        if (collect.containsKey(REBALANCING_PARTITIONS_TOTAL_METRIC_ID)) {
            long totalPartitionsLeft = sumMetricValues(collect, REBALANCING_PARTITIONS_LEFT_METRIC_ID);
            long totalPartitions = sumMetricValues(collect, REBALANCING_PARTITIONS_TOTAL_METRIC_ID);
            progress = totalPartitions != 0 ? 1 - (double)totalPartitionsLeft / totalPartitions : 1;
        }
        else {
            long totalRebalancingKeys = sumMetricValues(collect, REBALANCING_KEYS_METRIC_ID);
            long totalRebalancedKeys = sumMetricValues(collect, REBALANCED_KEYS_METRIC_ID);
            progress = totalRebalancingKeys != 0 ? (double)totalRebalancedKeys / totalRebalancingKeys : 1;
        }

        dest.addNodeMetric("rebalance.totalProgress", MetricType.DOUBLE).setValue(progress);
    }

    /**
     * Negative values are ignored.
     *
     * @param map Metrics map.
     * @param metricId Metric id.
     * @return total cluster metric value across all its caches
     */
    private long sumMetricValues(Map<Integer, Set<CacheMetric>> map, int metricId) {
        return map.getOrDefault(metricId, Collections.emptySet()).stream()
            .mapToLong(m -> m.getValue().longValue())
            .filter(v -> v >= 0)
            .sum();
    }
}
