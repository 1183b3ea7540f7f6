/*
 * Binds the sumByTier entries under the enrichers prefix of metrics.yml, read through the YAML
 * property source factory, into a map from configured metric name to its customizer. That map is
 * exposed through the EnricherProperties contract both as the definitions and, reduced to one base
 * metric per entry, as the dependency lists.
 */
package org.renvano.gmc.services.metric.parser.enricher.sum;

import jakarta.validation.constraints.NotEmpty;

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

@Component
@Data
@Accessors(chain = true)
@ConfigurationProperties(prefix = "enrichers")
@PropertySource(value = "classpath:metrics.yml", factory = YamlPropertySourceFactory.class)
public class SumByTierEnricherProperties implements EnricherProperties<SumByTierEnricherProperties.MetricsSumByTierCustomizer> {
    /**
     * Starts as an empty map, so both methods return empty maps when the section is absent.
     */
    private Map<String, MetricsSumByTierCustomizer> sumByTier = Collections.emptyMap();

    @Override
    public Map<String, MetricsSumByTierCustomizer> metricsDefinition() {
        return sumByTier;
    }

    @Override
    public Map<String, Collection<String>> metricsDependencies() {
        // Keys come from a map and cannot repeat, so toMap never meets a duplicate key.
        return sumByTier.entrySet()
            .stream()
            .collect(Collectors.toMap(Map.Entry::getKey,
                e -> List.of(e.getValue().baseMetricName)));
    }

    @Data
    @Accessors(chain = true)
    public static class MetricsSumByTierCustomizer implements EnricherMetricCustomizer {
        @NotEmpty
        private String description;
        private MetricUnit unit;
        private String baseMetricName;
        private String groupTierTemplate;
    }
}
