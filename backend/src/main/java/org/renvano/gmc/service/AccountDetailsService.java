package org.renvano.gmc.service;

import java.util.UUID;

import org.renvano.gmc.dto.Account;
import org.renvano.gmc.dto.ProviderAccountId;
import org.springframework.security.core.userdetails.UserDetailsPasswordService;
import org.springframework.security.provisioning.UserDetailsManager;

/**
 * Provides extended UserDetailsManager API.
 */
public interface AccountDetailsService extends UserDetailsManager, UserDetailsPasswordService {
    /** @return {@code True} if admin account exists. */
    boolean adminExists();

    /** @return All accounts. */
    Iterable<Account> findAll();

    /**
     * Finds by account id.
     *
     * @param accId Account id.
     */
    Account findByAccountId(UUID accId);

    /**
     * Deletes user by account id.
     *
     * @param accId Account id.
     */
    void deleteUser(UUID accId);

    /**
     * Links provider account with existed account.
     *
     * @param providerAccId Oidc account id.
     * @param accId Account id.
     */
    default void attachProviderToAccount(ProviderAccountId providerAccId, UUID accId) {
        // No-op.
    }

    /**
     * Returns true if account was registered or attached with any OIDC provider.
     *
     * @param accId Account id.
     */
    default boolean hasAttachedOidcProvider(UUID accId) {
        return false;
    }
}
