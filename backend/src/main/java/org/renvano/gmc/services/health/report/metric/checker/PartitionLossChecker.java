package org.renvano.gmc.services.health.report.metric.checker;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.renvano.gmc.common.Utils;
import org.renvano.gmc.dto.cluster.ClusterEdition;
import org.renvano.gmc.dto.health.report.HealthCondition;
import org.renvano.gmc.dto.health.report.HealthReport;
import org.renvano.gmc.dto.metric.Metric;
import org.renvano.gmc.dto.metric.SimpleMetric;
import org.renvano.gmc.messages.GmcMessageSource;
import org.springframework.stereotype.Service;

/**
 * Partition loss checker service.
 */
@Service
public class PartitionLossChecker implements ClusterMetricHealthChecker {
    public static final String MINIMUM_NUMBER_OF_PARTITION_COPIES = "cacheGroups.*.MinimumNumberOfPartitionCopies";

    public static final String PARTITION_LOSS_CHECKER_NAME = "PartitionLoss";

    /** {@inheritDoc} */
    @Override public List<String> getRequiredMetricTemplates() {
        return List.of(MINIMUM_NUMBER_OF_PARTITION_COPIES);
    }

    /** {@inheritDoc} */
    @Override public HealthReport buildReport(UUID clusterId, Collection<Metric> metrics) {
        return metrics.stream()
            .filter(metric -> Utils.matchMetricTemplate(metric.getName(), MINIMUM_NUMBER_OF_PARTITION_COPIES))
            .filter(this::hasZeroPartitionCopies)
            .findFirst()
            .map(m -> badReport(clusterId, Utils.extractWildcardFromMetricName(m.getName(), MINIMUM_NUMBER_OF_PARTITION_COPIES).get()))
            .orElse(report(clusterId, HealthCondition.GOOD));
    }

    /** {@inheritDoc} */
    @Override public boolean supportsEdition(String edition) {
        return !ClusterEdition.AI3_BASED_EDITIONS.contains(edition);
    }

    /**
     * Creates health report with error status.
     *
     * @param clusterId Cluster id.
     * @param cacheName Cache name.
     * @return Health report.
     */
    private HealthReport badReport(UUID clusterId, String cacheName) {
        return report(clusterId, HealthCondition.BAD).setDescription(getDescription(cacheName));
    }

    /**
     * Builds health report description.
     *
     * @param cacheName Cache name.
     * @return Health report description.
     */
    private String getDescription(String cacheName) {
        return GmcMessageSource.message("health.report.descriptions.zero-partitions-copies", new Object[] {cacheName});
    }

    /**
     * Creates health report.
     *
     * @param clusterId Cluster id.
     * @param cond Health condition.
     * @return Health report.
     */
    private HealthReport report(UUID clusterId, HealthCondition cond) {
        return new HealthReport()
            .setClusterId(clusterId)
            .setReportName(PARTITION_LOSS_CHECKER_NAME)
            .setCondition(cond.name());
    }

    /**
     * @param metric Metric to check.
     * @return {@code true} if the metric has at least one value equals 0, {@code false} otherwise.
     */
    private boolean hasZeroPartitionCopies(Metric metric) {
        return ((SimpleMetric)metric)
            .getValues()
            .values()
            .stream()
            .anyMatch(number -> number.longValue() == 0);
    }
}
