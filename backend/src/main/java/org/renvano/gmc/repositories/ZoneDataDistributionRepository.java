/*
 * Ignite-backed repository in ZoneDataDistributionCache where each UUID key holds a whole
 * collection of zone data distributions rather than one entity.
 */
package org.renvano.gmc.repositories;

import java.util.Collection;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.gg9.table.ZoneDataDistribution;
import org.renvano.gmc.springdata.GccRepository;

@RepositoryConfig(cacheName = "ZoneDataDistributionCache", igniteInstance = "USERS_IGNITE")
public interface ZoneDataDistributionRepository extends GccRepository<Collection<ZoneDataDistribution>, UUID> {
}
