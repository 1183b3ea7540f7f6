/*
 * Caches one feature configuration per cluster in a concurrent map and answers whether a feature
 * is enabled for a session's cluster. Entries are loaded from the repository, replaced by apply
 * after a change, and dropped on unload.
 */
package org.renvano.gmc.services.feature.config;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.internal.util.typedef.F;
import org.renvano.gmc.dto.feature.config.FeatureConfiguration;
import org.renvano.gmc.dto.feature.config.FeatureNames;
import org.renvano.gmc.repositories.FeatureConfigurationRepository;
import org.renvano.gmc.service.SessionClusterMapping;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class InMemoryFeatureConfigurationProvider {
    private final Map<UUID, FeatureConfiguration> cfgMap = new ConcurrentHashMap<>();

    private final SessionClusterMapping sesClusterMapping;
    private final FeatureConfigurationRepository featureConfigurationRepo;

    public boolean isAvailable(FeatureNames feature, String sesId) {
        // Only the first cluster mapped to the session is consulted.
        UUID clusterId = F.first(sesClusterMapping.get(sesId));

        FeatureConfiguration cfg = cfgMap.get(clusterId);
        // With no cached entry, for example before loadConfiguration or after unloadConfiguration,
        // every feature counts as available.
        if (cfg == null)
            return true;

        switch (feature) {
            case TRACING:
                return cfg.isTracingEnabled();

            case METRICS:
                return cfg.isMetricsEnabled();

            case COMPUTE:
                return cfg.isComputeEnabled();

            case RUNNING_QUERIES:
                return cfg.isRunningQueriesEnabled();
        }

        // Any feature outside the four handled cases is treated as available.
        return true;
    }

    public void loadConfiguration(UUID clusterId) {
        cfgMap.put(clusterId, featureConfigurationRepo.getLatest(clusterId));
    }

    public void unloadConfiguration(UUID clusterId) {
        cfgMap.remove(clusterId);
    }

    public void apply(FeatureConfiguration featureConfiguration) {
        cfgMap.put(featureConfiguration.getClusterId(), featureConfiguration);
    }
}
