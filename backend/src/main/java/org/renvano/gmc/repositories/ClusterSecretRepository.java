/*
 * Ignite-backed repository storing cluster secrets in ClusterSecretCache of USERS_IGNITE, keyed by
 * UUID, declaring no operations of its own.
 */
package org.renvano.gmc.repositories;

import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.ClusterSecret;
import org.renvano.gmc.springdata.GccRepository;

@RepositoryConfig(cacheName = "ClusterSecretCache", igniteInstance = "USERS_IGNITE")
public interface ClusterSecretRepository extends GccRepository<ClusterSecret, UUID> {
}
