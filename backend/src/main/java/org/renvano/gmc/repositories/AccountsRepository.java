package org.renvano.gmc.repositories;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import org.apache.ignite.springdata22.repository.config.Query;
import org.apache.ignite.springdata22.repository.config.RepositoryConfig;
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
     * Find account by email ignoring case.
     *
     * @param email User email.
     * @return Account.
     */
    @Query("SELECT * FROM Account WHERE UPPER(email) = UPPER(?)")
    Optional<Account> findByEmailIgnoreCase(String email);

    /**
     * Find account by id.
     *
     * @param accId Account ID.
     * @return Account.
     */
    default Account findByAccountId(UUID accId) {
        return findById(accId)
            .orElseThrow(() -> new EntityNotFoundException(GmcMessageSource.message("err.account-not-found-by-id", accId)));
    }

    /**
     * @return Admin account.
     */
    Optional<Account> findFirstByAdminTrue();

    /**
     * @return Is admin account present.
     */
    default boolean adminExists() {
        return findFirstByAdminTrue().isPresent();
    }

    /**
     * @return All anonymous accounts.
     */
    Collection<Account> findAllByAnonymousTrue();
}
