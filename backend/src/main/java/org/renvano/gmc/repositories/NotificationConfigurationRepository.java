/*
 * Ignite-backed repository for notification configurations in NotificationConfigurationCache,
 * keyed by UUID, with a derived query listing every configuration of one cluster.
 */
package org.renvano.gmc.repositories;

import java.util.List;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.NotificationConfiguration;
import org.renvano.gmc.springdata.GccRepository;

@RepositoryConfig(cacheName = "NotificationConfigurationCache", igniteInstance = "USERS_IGNITE")
public interface NotificationConfigurationRepository extends GccRepository<NotificationConfiguration, UUID> {

    List<NotificationConfiguration> findByClusterId(UUID clusterId);
}
