package org.renvano.gmc.repository;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.Query;
import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.db.EntityNotFoundException;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.springdata.GccRepository;

/**
 * Accounts repository.
 */
@RepositoryConfig(cacheName = "AccountCache", igniteInstance = "USERS_IGNITE")
public interface AccountsRepository extends GccRepository<Account, UUID> {
    /**
     * Finds account by email at case-insensitive mode.
     *
     * @param email Email.
     */
    @Query("SELECT * FROM Account WHERE UPPER(email) = UPPER(?)")
    Optional<Account> findByEmailIgnoreCase(String email);

    /**
     * Finds account by account id.
     *
     * @param accId Account id.
     */
    default Account findByAccountId(UUID accId) {
        return findById(accId)
            .orElseThrow(() -> new EntityNotFoundException(GmcMessageSource.message("err.account-not-found-by-id", accId)));
    }

    /**
     * Finds admin account.
     */
    Optional<Account> findFirstByAdminTrue();

    /**
     * Finds all admin accounts.
     */
    List<Account> findAllByAdminTrue();

    /**
     * @return {@code True} if there is at least one admin account.
     */
    default boolean adminExists() {
        return findFirstByAdminTrue().isPresent();
    }
}
