/*
 * Ignite-backed repository in LicenseCache that stores plain String values under UUID keys.
 */
package org.renvano.gmc.repositories;

import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.springdata.GccRepository;

@RepositoryConfig(cacheName = "LicenseCache", igniteInstance = "USERS_IGNITE")
public interface LicenseRepository extends GccRepository<String, UUID> {
}
