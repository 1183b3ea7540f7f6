/*
 * Binds percentage-metric rules from the percentages entries under the enrichers prefix of
 * metrics.yml, keyed by the name or template of the new metric. Each rule carries a description, a
 * required unit, two dependency names to divide, and a scale that multiplies the ratio. The scale
 * defaults to 1, which keeps the plain quotient, while a scale of 100 turns it into a percent.
 * metricsDependencies and the inherited mappings() both read from this one map, so dependency data
 * and description data cannot drift apart.
 */
package org.renvano.gmc.services.metric.parser.enricher.precentage;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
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
 * Properties to represent percent metrics definitions.
 */
@Data
@Accessors(chain = true)
@Component
@ConfigurationProperties(prefix = "enrichers")
@PropertySource(value = "classpath:metrics.yml", factory = YamlPropertySourceFactory.class)
public class PercentageEnricherProperties implements EnricherProperties<PercentageEnricherProperties.MetricPercentageCustomizer> {
    /** List of percentage metrics. */
    private Map<String, MetricPercentageCustomizer> percentages = Collections.emptyMap();

    /** {@inheritDoc} */
    @Override public Map<String, MetricPercentageCustomizer> metricsDefinition() {
        // Returns the bound field, which is an empty map when no percentages section is
        // configured.
        return percentages;
    }

    /** {@inheritDoc} */
    @Override public Map<String, Collection<String>> metricsDependencies() {
        // Passes each rule's dependency list through unchanged, so a rule "a" dividing "b" by "c"
        // gives {"a": ["b", "c"]}.
        return percentages.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getDependencies()));
    }

    /** Percentage per metric. */
    @Data
    @Accessors(chain = true)
    public static class MetricPercentageCustomizer implements EnricherMetricCustomizer {
        /** Description. */
        @NotEmpty
        private String description;

        /** Unit. */
        @NotNull
        private MetricUnit unit;

        /** Scale of the percent metric. */
        private double scale = 1d;

        /** List of metrics to apply percentage operator. */
        @Size(min = 2, max = 2)
        private List<String> dependencies = Collections.emptyList();
    }
}
