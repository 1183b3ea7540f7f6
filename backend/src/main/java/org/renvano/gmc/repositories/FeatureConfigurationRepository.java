/*
 * Ignite-backed repository for per-cluster feature configurations in FeatureConfigurationCache,
 * keyed by FeatureConfigurationId. Reads of the current setting go through getLatest, which takes
 * the newest stored entry for a cluster and falls back to a default with every feature enabled.
 */
package org.renvano.gmc.repositories;

import java.util.Optional;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.feature.config.FeatureConfiguration;
import org.renvano.gmc.dto.feature.config.FeatureConfigurationId;
import org.renvano.gmc.springdata.GccRepository;

@RepositoryConfig(cacheName = "FeatureConfigurationCache", igniteInstance = "USERS_IGNITE")
public interface FeatureConfigurationRepository extends GccRepository<FeatureConfiguration, FeatureConfigurationId> {
    /**
     * Sorted newest first by setAt, so of entries set at 10 and 20 the one set at 20 is returned.
     */
    Optional<FeatureConfiguration> findFirstByClusterIdOrderBySetAtDesc(UUID clusterId);

    /**
     * This method gets latest feature configuration from repository or default feature configuration if none is stored.
     *
     * @param clusterId cluster id
     * @return FeatureConfiguration
     */
    default FeatureConfiguration getLatest(UUID clusterId) {
        // The fallback is built anew on each call and is not stored; tracing, metrics, compute and
        // running queries are all switched on, with clusterId as the only other field set.
        return findFirstByClusterIdOrderBySetAtDesc(clusterId)
            .orElseGet(
                () -> FeatureConfiguration
                    .builder()
                    .clusterId(clusterId)
                    .tracingEnabled(true)
                    .metricsEnabled(true)
                    .computeEnabled(true)
                    .runningQueriesEnabled(true)
                    .build()
            );
    }
}
