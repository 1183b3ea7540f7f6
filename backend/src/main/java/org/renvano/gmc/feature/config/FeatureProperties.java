/*
 * Binds the feature list under the "control" prefix from configuration, then builds a name-keyed
 * map once after binding so lookups by name avoid scanning the list; getFeature must not run
 * before that step, since the map is null until then.
 */
package org.renvano.gmc.feature.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.Data;
import lombok.experimental.Accessors;
import org.renvano.gmc.feature.dto.Feature;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.validation.annotation.Validated;

@Validated
@Configuration
@ConfigurationProperties(prefix = "control")
@Data
@Accessors(chain = true)
public class FeatureProperties {
    private List<Feature> features = new ArrayList<>();

    /** Features indexed by name, built from {@link #features} after binding. */
    private Map<String, Feature> featureMap;

    public Optional<Feature> getFeature(String featureName) {
        return Optional.ofNullable(featureMap.get(featureName));
    }

    @PostConstruct
    void processFeatures() {
        // Collectors.toMap throws IllegalStateException on a repeated name, so two configured
        // features sharing a name stop startup; later changes to the list are not reflected here.
        featureMap = features.stream()
            .collect(Collectors.toMap(Feature::getName, Function.identity()));
    }
}
