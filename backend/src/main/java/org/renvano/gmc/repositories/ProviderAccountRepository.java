package org.renvano.gmc.repositories;

import java.util.UUID;

import org.apache.ignite.springdata22.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.ProviderAccount;
import org.renvano.gmc.dto.ProviderAccountId;
import org.renvano.gmc.springdata.GccRepository;

/**
 * Provider account repository.
 */
@RepositoryConfig(cacheName = "ProviderAccountCache", igniteInstance = "USERS_IGNITE")
public interface ProviderAccountRepository extends GccRepository<ProviderAccount, ProviderAccountId> {
    /**
     * Delete provider accounts by account ID.
     *
     * @param accId Account ID.
     */
    void deleteAllByAccountId(UUID accId);
}
