/*
 * Apache Ignite Spring Data repository of node configurations, stored in NodeConfigurationCache
 * under a composite key.
 */
package org.renvano.gmc.repository;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.NodeConfiguration;
import org.renvano.gmc.dto.NodeConfigurationId;
import org.renvano.gmc.springdata.GccRepository;

@RepositoryConfig(cacheName = "NodeConfigurationCache", igniteInstance = "USERS_IGNITE")
public interface NodeConfigurationRepository extends GccRepository<NodeConfiguration, NodeConfigurationId> {
}
