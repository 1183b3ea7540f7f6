/*
 * Decides which configured features a user sees and manages the user's whitelist records.
 * getUserFeatures loads the user's whitelisted names from the repository, then filters the
 * configured list by status. addFeature checks the name against configuration before saving, while
 * the two delete methods remove records directly.
 */
package org.renvano.gmc.feature.service;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.renvano.gmc.feature.dto.Feature;
import org.renvano.gmc.feature.dto.FeatureStatus;
import org.renvano.gmc.feature.dto.UserFeature;
import org.renvano.gmc.feature.exception.FeatureNotFoundException;
import org.renvano.gmc.feature.repository.UserFeatureRepository;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class WhiteListService {

    private final FeaturesService featuresSrvc;

    private final UserFeatureRepository repo;

    /**
     * Returns features available to the user: all active features plus partially active
     * features the user is whitelisted for.
     */
    public List<Feature> getUserFeatures(UUID userId) {
        // A set makes the membership test constant time and collapses duplicate entries.
        Set<String> userFeatures = repo.findByUserId(userId).stream()
            .map(UserFeature::getFeature)
            .collect(Collectors.toSet());

        // Example: with A ACTIVE_ALL, B ACTIVE_PARTIALLY, C INACTIVE and the user whitelisted for
        // B and C, the result is A and B; C drops at the first filter regardless of the whitelist.
        return featuresSrvc.getFeatures().stream()
            .filter(feature -> FeatureStatus.INACTIVE != feature.getStatus())
            .filter(feature -> FeatureStatus.ACTIVE_PARTIALLY != feature.getStatus() ||
                userFeatures.contains(feature.getName()))
            .collect(Collectors.toList());
    }

    public void addFeature(UUID userId, String featureName) {
        Optional<Feature> feature = featuresSrvc.getFeature(featureName);

        if(feature.isEmpty())
            throw new FeatureNotFoundException(featureName);

        // The record id is random, so no uniqueness of user and feature is enforced.
        UserFeature userFeature = new UserFeature()
            .setId(UUID.randomUUID())
            .setUserId(userId)
            .setFeature(featureName);

        // The id is passed as the cache key and also stored in the record.
        repo.save(userFeature.getId(), userFeature);
    }

    public void deleteFeature(UUID userId, String feature) {
        repo.deleteByUserIdAndFeature(userId, feature);
    }

    public void deleteFeature(UUID userId) {
        repo.deleteByUserId(userId);
    }
}
