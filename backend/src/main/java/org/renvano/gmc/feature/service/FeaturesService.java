/*
 * Gives read access to the configured features by delegating to FeatureProperties; lookups by name
 * return an empty Optional for unknown names.
 */
package org.renvano.gmc.feature.service;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import org.renvano.gmc.feature.config.FeatureProperties;
import org.renvano.gmc.feature.dto.Feature;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class FeaturesService {
    private final FeatureProperties featureProps;

    public List<Feature> getFeatures() {
        return featureProps.getFeatures();
    }

    public Optional<Feature> getFeature(String featureName) {
        return featureProps.getFeature(featureName);
    }
}
