package org.renvano.gmc.services.metric.parser.enricher;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import org.renvano.gmc.config.MetricMappingProperties;

/** Common view of the metric definitions of an enricher. */
public interface EnricherProperties<T extends EnricherMetricCustomizer> {
    /** @return A map of metrics definitions. */
    Map<String, T> metricsDefinition();

    /**
     * The returned map is used to stabilize the linear order of metrics processing. <p> If
     * dependencies.get(metricName) == list then the {@code metricName} metric should be calculated only after all
     * dependent metrics.
     *
     * @return A list of metrics dependencies of the one. <p> Map structure: metricName->[baseMetric1,
     * baseMetric2,...,baseMetricN]
     */
    Map<String, Collection<String>> metricsDependencies();

    /**
     * Transform metric definitions to standard {@link org.renvano.gmc.config.MetricMappingProperties.MetricMapping}
     * object.
     *
     * @return A map of metrics mappings.
     */
    default Map<String, MetricMappingProperties.MetricMapping> mappings() {
        return metricsDefinition().entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> new MetricMappingProperties.MetricMapping()
                .setDescription(e.getValue().getDescription())
                .setUnit(e.getValue().getUnit())));
    }
}
