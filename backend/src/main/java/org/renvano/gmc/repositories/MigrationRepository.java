/*
 * Ignite-backed repository for migration records in MigrationCache of USERS_IGNITE, keyed by
 * string.
 */
package org.renvano.gmc.repositories;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.Migration;
import org.renvano.gmc.springdata.GccRepository;

@RepositoryConfig(cacheName = "MigrationCache", igniteInstance = "USERS_IGNITE")
public interface MigrationRepository extends GccRepository<Migration, String> {
}
