package org.renvano.gmc.repositories;

import org.apache.ignite.springdata22.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.NodeConfiguration;
import org.renvano.gmc.dto.NodeConfigurationId;
import org.renvano.gmc.springdata.GccRepository;

/**
 * Node Configuration repository.
 */
@RepositoryConfig(cacheName = "NodeConfigurationCache", igniteInstance = "USERS_IGNITE")
public interface NodeConfigurationRepository extends GccRepository<NodeConfiguration, NodeConfigurationId> {
}
