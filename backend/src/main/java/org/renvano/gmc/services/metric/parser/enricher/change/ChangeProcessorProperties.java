/*
 * Binds change-metric definitions from the change entries under the enrichers prefix of
 * metrics.yml, which are loaded through the YAML property source factory, into a map keyed by the
 * name of the new metric. Each entry holds a description, an optional unit and the one base metric
 * the new value is derived from. metricsDependencies turns that base name into a one-element
 * dependency list per new metric, and the inherited mappings() reads the description and unit from
 * the same entries.
 */
package org.renvano.gmc.services.metric.parser.enricher.change;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.experimental.Accessors;

import org.renvano.gmc.common.YamlPropertySourceFactory;
import org.renvano.gmc.services.metric.parser.enricher.EnricherMetricCustomizer;
import org.renvano.gmc.services.metric.parser.enricher.EnricherProperties;
import org.renvano.gmc.web.model.metric.MetricUnit;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Component;

/**
 * Properties to represent change metrics definitions.
 */
@Data
@Accessors(chain = true)
@Component
@ConfigurationProperties(prefix = "enrichers")
@PropertySource(value = "classpath:metrics.yml", factory = YamlPropertySourceFactory.class)
public class ChangeProcessorProperties implements EnricherProperties<ChangeProcessorProperties.MetricChangeCustomizer> {
    /** List of change metrics. */
    private Map<String, MetricChangeCustomizer> change = Collections.emptyMap();

    /** {@inheritDoc} */
    @Override public Map<String, MetricChangeCustomizer> metricsDefinition() {
        // Returns the bound field as it is, which is an empty map when no change section is
        // configured.
        return change;
    }

    /** {@inheritDoc} */
    @Override public Map<String, Collection<String>> metricsDependencies() {
        // Each new metric depends on exactly one metric: an entry "x" with base metric "y" becomes
        // {"x": ["y"]}. Keys come from a map, so toMap never meets a duplicate key here.
        return change.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> Collections.singletonList(e.getValue().getBaseMetricName())));
    }

    /** Change policy description per metric. */
    @Data
    @Accessors(chain = true)
    public static class MetricChangeCustomizer implements EnricherMetricCustomizer {
        /** Description. */
        @NotEmpty
        private String description;

        /** Unit. */
        private MetricUnit unit;

        /** Base metric to construct the current one. */
        @NotBlank
        private String baseMetricName;
    }
}
