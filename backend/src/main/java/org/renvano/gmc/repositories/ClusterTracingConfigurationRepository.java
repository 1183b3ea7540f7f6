/*
 * Ignite-backed repository storing per-cluster tracing configurations in
 * ClusterTracingConfigurationCache of USERS_IGNITE, keyed by UUID, with no operations of its own.
 */
package org.renvano.gmc.repositories;

import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.tracing.ClusterTracingConfiguration;
import org.renvano.gmc.springdata.GccRepository;

@RepositoryConfig(cacheName = "ClusterTracingConfigurationCache", igniteInstance = "USERS_IGNITE")
public interface ClusterTracingConfigurationRepository extends GccRepository<ClusterTracingConfiguration, UUID> {
}
