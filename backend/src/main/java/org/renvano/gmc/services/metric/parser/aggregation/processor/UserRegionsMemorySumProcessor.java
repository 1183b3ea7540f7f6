package org.renvano.gmc.services.metric.parser.aggregation.processor;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.ignite.internal.processors.cache.persistence.IgniteCacheDatabaseSharedManager;
import org.renvano.control.agent.dto.metric.MetricType;
import org.renvano.gmc.common.Utils;
import org.renvano.gmc.dto.metric.Metric;
import org.renvano.gmc.dto.metric.SimpleMetric;
import org.renvano.gmc.services.metric.parser.Metrics;
import org.springframework.stereotype.Component;

/**
 * Processor user regions memory sum metric processor.
 */
@Component
public class UserRegionsMemorySumProcessor implements AggregateNodeMetricProcessor {
    /** User regions memory sum metric name. */
    public static final String USER_DATAREGION_MEMORY_SUM = "io.dataregion.userRegionsMemorySize.sum";

    /** Dataregion metric wildcard. */
    public static final String DATAREGION_PHYSICAL_MEMORY_SIZE = "io.dataregion.*.PhysicalMemorySize";

    /** {@inheritDoc} */
    @Override public void process(Metrics metrics) {
        metrics.addMetricDescription(USER_DATAREGION_MEMORY_SUM, MetricType.LONG, false);

        List<Metric> userDataRegionMetrics = metrics.getMetrics().stream()
            .filter(metric -> Utils.matchMetricTemplate(metric.getName(), DATAREGION_PHYSICAL_MEMORY_SIZE))
            .filter(metric -> !isInternalDataregion(metric))
            .collect(Collectors.toList());

        if (!userDataRegionMetrics.isEmpty()) {
            long sum = userDataRegionMetrics.stream()
                .flatMap(metric -> ((SimpleMetric)metric).getValues().values().stream())
                .mapToLong(Number::longValue)
                .sum();

            metrics.addSimpleMetric(USER_DATAREGION_MEMORY_SUM, null, sum);
        }
    }

    /**
     * Retrieve DataRegion name from metric and validate if it internal or not.
     *
     * @param metric Metric.
     * @return {@code true} if DataRegion is internal, {@code false} otherwise.
     */
    private boolean isInternalDataregion(Metric metric) {
        return IgniteCacheDatabaseSharedManager.INTERNAL_DATA_REGION_NAMES.contains(
            Utils.extractWildcardFromMetricName(metric.getName(), DATAREGION_PHYSICAL_MEMORY_SIZE).get()
        );
    }
}
