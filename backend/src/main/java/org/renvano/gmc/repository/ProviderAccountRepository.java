package org.renvano.gmc.repository;

import java.util.Optional;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.ProviderAccount;
import org.renvano.gmc.dto.ProviderAccountId;
import org.renvano.gmc.springdata.GccRepository;

/** Oidc account repository. */
@RepositoryConfig(cacheName = "ProviderAccountCache", igniteInstance = "USERS_IGNITE")
public interface ProviderAccountRepository extends GccRepository<ProviderAccount, ProviderAccountId> {
    /** Deletes all oidc accounts for specified account. */
    void deleteAllByAccountId(UUID accountId);

    /** Finds oidc account by account id. */
    Optional<ProviderAccount> findByAccountId(UUID accountId);
}
