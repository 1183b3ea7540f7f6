/*
 * Re-enables disabled accounts that have a linked provider account. For each one it sets enabled
 * to true and clears the activation token through SQL, then creates a billing customer from the
 * account's id and email. Enabled accounts, and disabled ones without a provider account, are left
 * unchanged. The cache proxy factory is only passed on to the base class.
 */
package org.renvano.gmc.db.migration.version;

import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.dto.Account;
import org.renvano.gmc.repository.ProviderAccountRepository;
import org.renvano.gmc.service.AccountDetailsService;
import org.renvano.gmc.service.billing.BillingService;
import org.renvano.gmc.springdata.cache.GccCacheProxyFactory;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Restore access for account created with OIDC.
 */
@Component
@Slf4j
public class Version20221223 extends CacheSchemaMigration {
    /** Provider account storage. */
    private final ProviderAccountRepository providerAccRepo;

    /** Account details service. */
    private final AccountDetailsService accountDetailsSrvc;

    /** Billing service. */
    private final BillingService billingSrvc;

    /**
     * @param usersIgnite Cluster connection proxy.
     * @param cacheProvider Caches' proxies factory.
     * @param providerAccRepo Provider account storage.
     * @param accountDetailsSrvc Account details service.
     * @param billingSrvc Billing service.
     */
    protected Version20221223(
        @Qualifier("USERS_IGNITE") GccProxy usersIgnite,
        GccCacheProxyFactory cacheProvider,
        ProviderAccountRepository providerAccRepo,
        AccountDetailsService accountDetailsSrvc,
        BillingService billingSrvc
    ) {
        super(usersIgnite, cacheProvider);

        this.providerAccRepo = providerAccRepo;
        this.accountDetailsSrvc = accountDetailsSrvc;
        this.billingSrvc = billingSrvc;
    }

    /** {@inheritDoc} */
    @Override public void up() {
        for (Account acc : accountDetailsSrvc.findAll()) {
            // Enabled accounts are skipped first, so the provider lookup runs only for disabled
            // ones.
            if (acc.isEnabled())
                continue;

            // An empty Optional means no provider account is linked to this account, and nothing
            // is changed for it.
            providerAccRepo.findByAccountId(acc.getId())
                .ifPresent(ignored -> {
                    // The account id binds to the single placeholder. The update runs before the
                    // billing call, so if createBillingCustomer throws, the account has already
                    // been enabled.
                    executeSql(
                        "UPDATE account SET enabled = true, activationTok = null WHERE ID = ?",
                        acc.getId()
                    );

                    billingSrvc.createBillingCustomer(acc.getId(), acc.getEmail());
                });
        }
    }

    /** {@inheritDoc} */
    @Override public String description() {
        return "Restore access for account created over OpenID Connect";
    }
}
