/*
 * Backs Spring Security's user details and password APIs with the account and provider-account
 * repositories. Creating an account stores it, then builds its personal team and global-team
 * membership, and opens a billing customer only for an enabled account. Deleting removes team
 * memberships, the billing mapping and provider links before the account record. Password changes,
 * activation and token resets all go through updateAccount, which loads, modifies and saves one
 * account inside a transaction, and events are published where callers need them.
 */
package org.renvano.gmc.service;

import java.time.Clock;
import java.util.UUID;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.dto.Account;
import org.renvano.gmc.dto.ProviderAccount;
import org.renvano.gmc.dto.ProviderAccountId;
import org.renvano.gmc.event.AccountEventType;
import org.renvano.gmc.event.Event;
import org.renvano.gmc.event.EventPublisher;
import org.renvano.gmc.repository.AccountsRepository;
import org.renvano.gmc.repository.ProviderAccountRepository;
import org.renvano.gmc.service.billing.BillingService;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Ignite user details manager.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class IgniteAccountDetailsService implements AccountDetailsService {
    /** Clock. */
    private final Clock clock;

    /** Password encoder. */
    private final PasswordEncoder encoder;

    /** Transaction template. */
    private final TransactionTemplate txTemplate;

    /** Accounts repository. */
    private final AccountsRepository accountsRepo;

    /** Oidc accounts repository. */
    private final ProviderAccountRepository providerAccRepo;

    /** Team service. */
    private final ITeamService teamSrvc;

    /** Billing service. */
    private final BillingService billingSrvc;

    /** Event publisher. */
    private final EventPublisher evtPublisher;

    /** {@inheritDoc} */
    @Override public void createUser(UserDetails user) {
        Account acc = (Account)user;

        // The creation time comes from the injected Clock as epoch milliseconds.
        acc.setCreatedAt(clock.millis());

        // A null password is stored as null; any other value is replaced by its encoded form
        // before saving, so this method never persists the plain text.
        if (acc.getPassword() != null)
            acc.setPassword(encoder.encode(acc.getPassword()));

        accountsRepo.save(acc.getId(), acc);

        teamSrvc.createPersonalTeam(acc);
        teamSrvc.updateMemberInGlobalTeam(acc);

        log.info("Account successfully created [accountId={}, email={}]", acc.getId(), acc.getEmail());

        // Disabled accounts, such as those awaiting email activation, get no billing customer
        // here; activateAccount creates it once the account is activated.
        if (acc.isEnabled())
            billingSrvc.createBillingCustomer(acc.getId(), acc.getEmail());
    }

    /** {@inheritDoc} */
    @Override public void updateUser(UserDetails user) {
        Account acc = (Account)user;

        // The value returned by saveAndGet is treated as the previously stored account, so the
        // admin flag and email comparisons below detect what this update changed.
        Account oldAcc = accountsRepo.saveAndGet(acc.getId(), acc);

        // Rights were changed.
        if (oldAcc.isAdmin() != acc.isAdmin())
            teamSrvc.updateMemberInGlobalTeam(acc);

        if (!oldAcc.getEmail().equalsIgnoreCase(acc.getEmail()))
            billingSrvc.updateCustomerEmail(acc.getId(), acc.getEmail());
    }

    /** {@inheritDoc} */
    @Override public void deleteUser(String email) {
        Account acc = loadUserByUsername(email);

        deleteUser(acc.getId());
    }

    /** {@inheritDoc} */
    @Override public void deleteUser(UUID accId) {
        // Removal runs from dependent records toward the account: team memberships and the
        // personal team, then the billing mapping, then provider links, and the account record
        // last.
        teamSrvc.deleteAccountFromTeams(accId);

        billingSrvc.deleteStripeCustomerMapping(accId);

        providerAccRepo.deleteAllByAccountId(accId);

        accountsRepo.deleteById(accId);

        log.info("Account successfully deleted [accountId={}]", accId);
    }

    /** {@inheritDoc} */
    @Override public UserDetails updatePassword(UserDetails user, String newPwd) {
        Account acc = (Account)user;

        return changePassword(acc.getId(), newPwd);
    }

    /** {@inheritDoc} */
    @Override public void changePassword(String oldPwd, String newPwd) {
        // NB: that we rely on principal provided from #authenticate(), which is Account
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();

        // The cast relies on the authenticated principal being an Account; any other principal
        // type fails here with ClassCastException.
        Account acc = (Account)auth.getPrincipal();

        changePassword(acc.getId(), newPwd);
    }

    /** {@inheritDoc} */
    @Override public boolean userExists(String email) {
        return accountsRepo.findByEmailIgnoreCase(email).isPresent();
    }

    /** {@inheritDoc} */
    @Override public Account loadUserByUsername(String email) throws UsernameNotFoundException {
        return accountsRepo.findByEmailIgnoreCase(email)
            .orElseThrow(() -> new UsernameNotFoundException(email));
    }

    /** {@inheritDoc} */
    @Override public void attachProviderToAccount(ProviderAccountId providerAccId, UUID accId) {
        ProviderAccount providerAcc = new ProviderAccount(providerAccId, accId);

        // The link is keyed by provider account id and written with saveIfAbsent, pairing that
        // provider identity with the given account.
        providerAccRepo.saveIfAbsent(providerAccId, providerAcc);
    }

    /** {@inheritDoc} */
    @Override public boolean hasAttachedOidcProvider(UUID accId) {
        // Any provider-account record pointing at the account counts; AccountsService uses this to
        // refuse email changes for such accounts.
        return providerAccRepo.findByAccountId(accId).isPresent();
    }

    /**
     * @param accId Account id.
     */
    public void activateAccount(UUID accId) {
        Account acc = updateAccount(accId, Account::activate);

        evtPublisher.publish(new Event(AccountEventType.ACCOUNT_CREATE, acc));

        // This is where an account created disabled receives its billing customer, matching the
        // enabled check in createUser.
        billingSrvc.createBillingCustomer(acc.getId(), acc.getEmail());
    }

    /**
     * @param accId Account id.
     */
    public void resetActivationToken(UUID accId) {
        Account acc = updateAccount(accId, Account::resetActivationToken);

        evtPublisher.publish(new Event(AccountEventType.RESET_ACTIVATION_TOKEN, acc));
    }

    /** {@inheritDoc} */
    @Override public boolean adminExists() {
        return accountsRepo.adminExists();
    }

    /**
     * Traverses all accounts.
     *
     * @return Accounts.
     */
    @Override public Iterable<Account> findAll() {
        return accountsRepo.findAll();
    }

    /**
     * Finds by account id.
     *
     * @param accId Account id.
     */
    @Override public Account findByAccountId(UUID accId) {
        return accountsRepo.findByAccountId(accId);
    }

    /**
     * @param accId Account id.
     * @param newPwd Plaint text password.
     */
    private Account changePassword(UUID accId, String newPwd) {
        return updateAccount(accId, acc -> {
            acc.setPassword(encoder.encode(newPwd));
            // Clearing the reset token makes a used reset link unusable: resetPasswordByToken
            // compares the submitted token with the stored one, and equals against null is false.
            acc.setResetPasswordToken(null);
        });
    }

    /**
     * @param accId Account id.
     * @param op Changes.
     */
    private Account updateAccount(UUID accId, Consumer<Account> op) {
        // Load, change and save happen in one transaction; findByAccountId throws
        // EntityNotFoundException for an unknown id, so op is not called in that case.
        return txTemplate.execute(status -> {
            Account acc = findByAccountId(accId);

            op.accept(acc);

            return accountsRepo.saveAndGet(acc.getId(), acc);
        });
    }
}
