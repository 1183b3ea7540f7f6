/*
 * Rates a cluster's partition map exchange health from two metrics, each reduced to the largest of
 * its values. buildReport takes both maxima from findMetricMaxValueByName and returns UNKNOWN when
 * neither metric is found. Otherwise it compares them with two configurable limits, cache blocking
 * first, and reports BAD for the first limit exceeded, or GOOD if none is. The checker is offered
 * only for editions outside the AI3-based set.
 */
package org.renvano.gmc.services.health.report.metric.checker;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.renvano.gmc.dto.cluster.ClusterEdition;
import org.renvano.gmc.dto.health.report.HealthCondition;
import org.renvano.gmc.dto.health.report.HealthReport;
import org.renvano.gmc.dto.metric.Metric;
import org.renvano.gmc.dto.metric.SimpleMetric;
import org.renvano.gmc.messages.GmcMessageSource;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Partition map exchange checker service.
 */
@Service
public class PartitionMapExchangeChecker implements ClusterMetricHealthChecker {
    /**
     * Matched by exact name, not as a wildcard template, because findMetricMaxValueByName compares
     * names with equals.
     */
    public static final String PME_CACHE_OPERATIONS_BLOCKED_DURATION = "pme.CacheOperationsBlockedDuration";

    /**
     * Used as a metric name in both getRequiredMetricTemplates and buildReport, not as the report
     * name.
     */
    public static final String PME_DURATION_CHECKER_NAME = "pme.Duration";

    /**
     * Report name set on every report this checker returns.
     */
    public static final String PARTITION_MAP_EXCHANGE_NAME = "PartitionMapExchange";

    /**
     * Limit for the largest cache-blocking value, 10000 unless the property is set; a value equal
     * to the limit is still GOOD because the test is strictly greater.
     */
    @Value("${cluster.health.check.max-pme-cache-block-duration:10000}")
    private int maxPmeCacheBlockDuration;
    /**
     * Limit for the largest PME duration value, 60000 by default; it is checked only after the
     * cache-blocking limit passes.
     */
    @Value("${cluster.health.check.max-pme-duration:60000}")
    private int maxPmeDuration;

    /** {@inheritDoc} */
    @Override public List<String> getRequiredMetricTemplates() {
        return List.of(PME_CACHE_OPERATIONS_BLOCKED_DURATION, PME_DURATION_CHECKER_NAME);
    }

    /** {@inheritDoc} */
    @Override public HealthReport buildReport(UUID clusterId, Collection<Metric> metrics) {
        // Acquire maximum value of metrics
        Optional<Number> pmeDuration = findMetricMaxValueByName(metrics, PME_DURATION_CHECKER_NAME);
        // Each lookup is empty when its metric is absent or has no values, so either one can be
        // missing on its own.
        Optional<Number> pmeCacheDuration = findMetricMaxValueByName(metrics, PME_CACHE_OPERATIONS_BLOCKED_DURATION);

        // Shared base report whose setters return the report, so each branch below finishes it
        // with a condition and, for BAD, a description.
        HealthReport dfltReport = new HealthReport()
            .setClusterId(clusterId)
            .setReportName(PARTITION_MAP_EXCHANGE_NAME);

        // UNKNOWN only when both metrics are missing; when just one is present, the missing one is
        // skipped by its isPresent test below.
        if (pmeDuration.isEmpty() && pmeCacheDuration.isEmpty())
            return dfltReport.setCondition(HealthCondition.UNKNOWN.name());

        // Checked first, so it wins when both limits are exceeded: a cache-block max of 12000 and
        // a duration max of 70000 give only the cache-block message. Values are compared through
        // longValue, so any fractional part is dropped.
        if (pmeCacheDuration.isPresent() &&
            pmeCacheDuration.get().longValue() > maxPmeCacheBlockDuration) {
            return dfltReport
                .setCondition(HealthCondition.BAD.name())
                .setDescription(GmcMessageSource.message("health.report.descriptions.pme-cache-block-duration-timeout", new Object[] {pmeCacheDuration.get().longValue()}));
        }

        // Reached only when cache blocking is absent or within its limit.
        if (pmeDuration.isPresent() &&
            pmeDuration.get().longValue() > maxPmeDuration) {
            return dfltReport
                .setCondition(HealthCondition.BAD.name())
                .setDescription(GmcMessageSource.message("health.report.descriptions.pme-duration-timeout", new Object[] {pmeDuration.get().longValue()}));
        }

        return dfltReport.setCondition(HealthCondition.GOOD.name());
    }

    /** {@inheritDoc} */
    @Override public boolean supportsEdition(String edition) {
        return !ClusterEdition.AI3_BASED_EDITIONS.contains(edition);
    }

    /**
     * @param metrics Available metrics.
     * @param name Metrics base name.
     * @return Max value of metrics with given base name.
     */
    private Optional<Number> findMetricMaxValueByName(Collection<Metric> metrics, String name) {
        // Takes the first metric whose name equals name exactly; later metrics with the same name
        // are ignored.
        Optional<Metric> metric = metrics.stream()
            .filter(m -> m.getName().equals(name))
            .findFirst();

        // Largest of the metric's values compared as longs, so values {3, 40, 7} give 40. The
        // result is empty if no metric matched or its value map is empty, and the cast assumes the
        // metric is a SimpleMetric.
        return metric.flatMap(value -> ((SimpleMetric)value)
            .getValues()
            .values()
            .stream()
            .max(Comparator.comparing(Number::longValue)));
    }
}
