/*
 * Manages the lifecycle of user accounts behind the Spring Security user-details contract, keeping
 * team membership and billing customers in step with account changes. Creation hashes any
 * password, saves the account, then registers it in its personal and global teams, and only
 * afterwards touches billing. Anonymous accounts are given a timed deletion, both when they are
 * created and again at startup for ones already stored. Provider links map an external identity to
 * an account id, and deleting an account removes those links together with its team memberships.
 */
package org.renvano.gmc.services.account;

import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import org.renvano.gmc.config.AccountConfiguration;
import org.renvano.gmc.db.EntityAlreadyExistsException;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.dto.ProviderAccount;
import org.renvano.gmc.dto.ProviderAccountId;
import org.renvano.gmc.repositories.AccountsRepository;
import org.renvano.gmc.repositories.ProviderAccountRepository;
import org.renvano.gmc.services.billing.BillingService;
import org.renvano.gmc.web.security.AccountDetailsService;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

import static org.renvano.gmc.messages.GmcMessageSource.message;

/**
 * Account details service that stores account details in Ignite database.
 */
@Service
public class IgniteAccountDetailsService implements AccountDetailsService, InitializingBean {
    /** Encoder to store passwords securely. */
    private final PasswordEncoder encoder;

    /** TX template. */
    private final TransactionTemplate txTemplate;

    /** Accounts configuration */
    private final AccountConfiguration accCfg;

    /** Accounts repository. */
    private final AccountsRepository accountsRepo;

    /** Provider accounts repository. */
    private final ProviderAccountRepository providerAccRepo;

    /** Scheduler. */
    private final TaskScheduler taskScheduler;

    /** Teams service. */
    private final TeamService teamSrvc;

    /** Billing service. */
    private final BillingService billingSrvc;

    /** {@inheritDoc} */
    @Override public void afterPropertiesSet() {
        // Schedule cleanup for anonymous accounts.
        if (accCfg.getAnonymous().getCleanupTimeout() > 0) {
            // Startup rescheduling: with a 3600000 ms timeout and an account created 1000000 ms
            // ago, the delay is 2600000 ms; an account older than the timeout gets a negative
            // delay that Math.max clamps to 0, so it is deleted at once.
            for (Account acc : accountsRepo.findAllByAnonymousTrue()) {
                long elapsed = System.currentTimeMillis() - acc.getCreatedAt();

                scheduleAnonymousAccountDeletion(acc.getId(), Math.max(0, accCfg.getAnonymous().getCleanupTimeout() - elapsed));
            }
        }
    }
    /** {@inheritDoc} */
    @Override public void createUser(UserDetails user) {
        // Callers must pass an Account instance, or the cast throws ClassCastException.
        Account acc = (Account)user;

        // 'null' means that account was created from third-party provider.
        if (acc.getPassword() != null)
            acc.setPassword(encoder.encode(acc.getPassword()));

        // The account is saved after the password is hashed, so only the encoded form is stored,
        // and before the team calls that receive it.
        accountsRepo.save(acc.getId(), acc);

        teamSrvc.createPersonalTeam(acc);
        teamSrvc.updateMemberInGlobalTeam(acc);

        // A fresh anonymous account gets the full timeout, counted from now.
        if (acc.isAnonymous() && accCfg.getAnonymous().getCleanupTimeout() > 0)
            scheduleAnonymousAccountDeletion(acc.getId(), accCfg.getAnonymous().getCleanupTimeout());

        // Disabled accounts get their billing customer later in activateAccount, and anonymous
        // ones get it in updateUser once they stop being anonymous.
        if (acc.isEnabled() && !acc.isAnonymous())
            billingSrvc.createBillingCustomer(acc.getId(), acc.getEmail());
    }

    /** {@inheritDoc} */
    @Override public void updateUser(UserDetails user) {
        Account acc = (Account)user;

        // The returned account is compared with the incoming one as its earlier state.
        Account oldAcc = accountsRepo.saveAndGet(acc.getId(), acc);

        if (oldAcc.isAdmin() != acc.isAdmin())
            teamSrvc.updateMemberInGlobalTeam(acc);

        if (!acc.isAnonymous()) {
            if (oldAcc.isAnonymous())
                billingSrvc.createBillingCustomer(acc.getId(), acc.getEmail());
            else if (!oldAcc.getEmail().equalsIgnoreCase(acc.getEmail()))
                billingSrvc.updateCustomerEmail(acc.getId(), acc.getEmail());
        }
    }

    /** {@inheritDoc} */
    @Override public void deleteUser(String email) {
        // Throws UsernameNotFoundException when no account matches the email, ignoring case.
        Account acc = loadUserByUsername(email);

        deleteUser(acc.getId());
    }

    /** {@inheritDoc} */
    @Override public void deleteUser(UUID accId) {
        // Provider links go first, then the account row, then its team memberships.
        providerAccRepo.deleteAllByAccountId(accId);
        accountsRepo.deleteById(accId);

        teamSrvc.deleteAccountFromTeams(accId);
    }

    /** {@inheritDoc} */
    @Override public UserDetails updatePassword(UserDetails user, String newPwd) {
        return changePassword(((Account)user).getId(), newPwd);
    }

    /** {@inheritDoc} */
    @Override public void changePassword(String oldPwd, String newPwd) {
        // Needs an authenticated security context whose principal is an Account; only the new
        // password is used.
        Account acc = (Account)SecurityContextHolder.getContext().getAuthentication().getPrincipal();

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

    /**
     * Empty when either the provider link or the linked account is absent.
     */
    public Optional<Account> findByProviderAccount(ProviderAccountId providerAccountId) {
        return providerAccRepo.findById(providerAccountId)
            .flatMap(providerAcc -> accountsRepo.findById(providerAcc.getAccountId()));
    }

    public Optional<Account> attachProviderAccountByEmail(String email, ProviderAccountId providerAccId) {
        // Runs in one transaction; if the email matches no account, an empty result is returned
        // and nothing is written.
        return txTemplate.execute(state -> {
            final Optional<Account> acc = accountsRepo.findByEmailIgnoreCase(email);

            acc.ifPresent(account -> {
                ProviderAccount providerAcc = new ProviderAccount(providerAccId, account.getId());

                // An existing link for this provider id makes saveIfAbsent return false; the
                // unchecked exception then rolls the transaction back.
                if (!providerAccRepo.saveIfAbsent(providerAccId, providerAcc))
                    throw new EntityAlreadyExistsException(message("err.account-with-provider-exists"));
            });

            return acc;
        });
    }

    /**
     * @param accId Account id.
     */
    @Transactional
    public void activateAccount(UUID accId) {
        // Activates, saves, then creates the billing customer deferred from createUser for
        // disabled accounts.
        Account acc = accountsRepo.findByAccountId(accId);

        acc.activate();

        accountsRepo.save(acc.getId(), acc);

        billingSrvc.createBillingCustomer(acc.getId(), acc.getEmail());
    }

    /**
     * @param accId Account id.
     */
    @Transactional
    public void resetActivationToken(UUID accId) {
        Account acc = accountsRepo.findByAccountId(accId);

        acc.resetActivationToken();

        accountsRepo.save(acc.getId(), acc);
    }

    /** {@inheritDoc} */
    @Override public boolean adminExists() {
        return accountsRepo.adminExists();
    }

    /** {@inheritDoc} */
    @Override
    public Iterable<Account> findAll() {
        return accountsRepo.findAll();
    }

    /** {@inheritDoc} */
    @Override
    public Account findByAccountId(UUID accId) {
        return accountsRepo.findByAccountId(accId);
    }

    /**
     * Schedule deletion of anonymous account.
     *
     * @param accId   Account id.
     * @param timeout Timeout.
     */
    private void scheduleAnonymousAccountDeletion(UUID accId, long timeout) {
        // The task looks the account up again when it runs, so one deleted or turned non-anonymous
        // in the meantime is left alone; the delay is turned into an absolute Date.
        taskScheduler.schedule(() -> accountsRepo.findById(accId)
            .filter(Account::isAnonymous)
            .ifPresent(acc -> deleteUser(accId)), new Date(System.currentTimeMillis() + timeout));
    }

    /**
     * @param accId  Account id.
     * @param newPwd New password.
     */
    private Account changePassword(UUID accId, String newPwd) {
        // Reads, encodes and saves inside one transaction, and also clears any pending
        // reset-password token.
        return txTemplate.execute(status -> {
            Account acc = accountsRepo.findByAccountId(accId);

            acc.setPassword(encoder.encode(newPwd));
            acc.setResetPasswordToken(null);

            Account ret = accountsRepo.saveAndGet(acc.getId(), acc);

            return ret;
        });
    }

    /**
     * @param encoder     Encoder.
     * @param txTemplate  Tx template.
     * @param accCfg      Accounts configuration.
     * @param accountsRepo Account repository.
     * @param providerAccRepo Provider account repository.
     * @param taskScheduler Task scheduler.
     * @param teamSrvc Teams service.
     */
    public IgniteAccountDetailsService(PasswordEncoder encoder, TransactionTemplate txTemplate,
        AccountConfiguration accCfg, AccountsRepository accountsRepo, ProviderAccountRepository providerAccRepo,
        TaskScheduler taskScheduler, TeamService teamSrvc, BillingService billingSrvc) {

        this.encoder = encoder;
        this.txTemplate = txTemplate;
        this.accCfg = accCfg;
        this.accountsRepo = accountsRepo;
        this.providerAccRepo = providerAccRepo;
        this.taskScheduler = taskScheduler;
        this.teamSrvc = teamSrvc;
        this.billingSrvc = billingSrvc;
    }
}
