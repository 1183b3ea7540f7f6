/*
 * Ignite-backed repository for connection tokens in ConnectionTokenCache of USERS_IGNITE, keyed by
 * string, with no operations of its own.
 */
package org.renvano.gmc.repositories;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.ConnectionToken;
import org.renvano.gmc.springdata.GccRepository;

@RepositoryConfig(cacheName = "ConnectionTokenCache", igniteInstance = "USERS_IGNITE")
public interface ConnectionTokenRepository extends GccRepository<ConnectionToken, String> {
}
