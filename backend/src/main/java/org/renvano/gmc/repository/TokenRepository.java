package org.renvano.gmc.repository;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.springdata.GccRepository;

/**
 * Token repository.
 */
@RepositoryConfig(cacheName = "TokenCache", igniteInstance = "USERS_IGNITE")
public interface TokenRepository extends GccRepository<String, String> {
    // No op.
}
