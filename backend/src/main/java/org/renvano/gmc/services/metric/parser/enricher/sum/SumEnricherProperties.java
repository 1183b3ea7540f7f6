/*
 * Binds the sums entries under the enrichers prefix of metrics.yml into a map from metric name to
 * a customizer holding a list of weighted terms. The map is exposed through the EnricherProperties
 * contract as the definitions. metricsDependencies turns each entry into the metric names of its
 * terms, keeping only names and dropping the factors.
 */
package org.renvano.gmc.services.metric.parser.enricher.sum;

import jakarta.validation.constraints.NotEmpty;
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
import org.renvano.gmc.utils.CollectionUtils;
import org.renvano.gmc.web.model.metric.MetricUnit;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Component;

@Component
@Data
@Accessors(chain = true)
@ConfigurationProperties(prefix = "enrichers")
@PropertySource(value = "classpath:metrics.yml", factory = YamlPropertySourceFactory.class)
public class SumEnricherProperties implements EnricherProperties<SumEnricherProperties.MetricsSumCustomizer> {
    /**
     * Starts as an empty map, so both methods return empty maps when the section is absent.
     */
    private Map<String, MetricsSumCustomizer> sums = Collections.emptyMap();

    @Override
    public Map<String, MetricsSumCustomizer> metricsDefinition() {
        return sums;
    }

    @Override
    public Map<String, Collection<String>> metricsDependencies() {
        return sums.entrySet()
            .stream()
            .collect(Collectors.toMap(Map.Entry::getKey,
                e -> CollectionUtils.mapToList(e.getValue().getDependencies(), SumElement::getMetricName)));
    }

    @Data
    @Accessors(chain = true)
    public static class MetricsSumCustomizer implements EnricherMetricCustomizer {
        @NotEmpty
        private String description;
        private MetricUnit unit;
        /**
         * When validation runs, an entry with no terms is rejected, including one that keeps the
         * empty default.
         */
        @Size(min = 1)
        private List<SumElement> dependencies = Collections.emptyList();
    }

    @Data
    @Accessors(chain = true)
    public static class SumElement {
        private String metricName;
        /**
         * A term written without a factor in YAML keeps the value 1.
         */
        private double factor = 1;
    }
}
