/*
 * Performs administrator-side account management. It bootstraps an admin account once the
 * application is ready, lists, deletes and edits accounts, and registers accounts on an admin's
 * behalf, one at a time or in bulk. Most writes go through accountsSrvc.save, which takes the
 * account's current email and a mutator lambda. Account events are published through evtPublisher
 * after the relevant change. Bulk registration validates each record and reuses the single-account
 * register, collecting failures instead of stopping at the first one.
 */
package org.renvano.gmc.services.account;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validator;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.internal.util.typedef.F;
import org.renvano.gmc.account.dto.AccountRecord;
import org.renvano.gmc.config.AccountConfiguration;
import org.renvano.gmc.config.AdminConfiguration;
import org.renvano.gmc.config.ApplicationConfiguration;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.dto.UpdateUserRequest;
import org.renvano.gmc.event.Event;
import org.renvano.gmc.event.EventPublisher;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.service.AccountDetailsService;
import org.renvano.gmc.service.AccountsService;
import org.renvano.gmc.service.ClusterService;
import org.renvano.gmc.service.TokenService;
import org.renvano.gmc.utils.AdminTokenUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static org.renvano.gmc.event.AccountEventType.ACCOUNT_CHANGED_PERMISSIONS;
import static org.renvano.gmc.event.AccountEventType.ACCOUNT_CREATE_BY_ADMIN;
import static org.renvano.gmc.event.AccountEventType.LOCKED_MANUALLY;
import static org.renvano.gmc.event.AccountEventType.UNLOCKED;
import static org.renvano.gmc.utils.CollectionUtils.mapToList;

/**
 * Admin operations service.
 */
@Slf4j
@Service
public class AdminService {
    /** Accounts service. */
    private final AccountsService accountsSrvc;

    /** Account details service. */
    private final AccountDetailsService accountDetailsSrvc;

    /** Cluster service. */
    private final ClusterService clusterSrvc;

    /** Event publisher. */
    private final EventPublisher evtPublisher;

    /** Application configuration. */
    private final ApplicationConfiguration appCfg;

    /** Account configuration. */
    private final AccountConfiguration accCfg;

    /** Admin configuration. */
    @Autowired(required = false)
    private final AdminConfiguration adminCfg;

    /** Token service. */
    private final TokenService tokenSrvc;

    /** Clock. */
    private final Clock clock;

    /** Validator. */
    private final Validator validator;

    /**
     * @param accountsSrvc Accounts service.
     * @param accountDetailsSrvc Account details service.
     * @param clusterSrvc Cluster service.
     * @param evtPublisher Event publisher.
     * @param appCfg Application configuration.
     * @param accCfg Account configuration.
     * @param adminCfg Admin configuration, optional.
     * @param tokenSrvc Token service.
     * @param clock Clock.
     * @param validator Validator.
     */
    public AdminService(AccountsService accountsSrvc, AccountDetailsService accountDetailsSrvc,
        ClusterService clusterSrvc, EventPublisher evtPublisher, ApplicationConfiguration appCfg,
        AccountConfiguration accCfg, @Autowired(required = false) AdminConfiguration adminCfg,
        TokenService tokenSrvc, Clock clock, Validator validator) {
        this.accountsSrvc = accountsSrvc;
        this.accountDetailsSrvc = accountDetailsSrvc;
        this.clusterSrvc = clusterSrvc;
        this.evtPublisher = evtPublisher;
        this.appCfg = appCfg;
        this.accCfg = accCfg;
        // May be null because the constructor parameter is optional; onApplicationReady picks its
        // startup branch on this.
        this.adminCfg = adminCfg;
        this.tokenSrvc = tokenSrvc;
        this.clock = clock;
        this.validator = validator;
    }

    /**
     * @param evt Application ready event.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady(ApplicationReadyEvent evt) {
        // A configured admin always takes precedence; the banner with the admin creation token is
        // printed only when no admin is configured and none exists yet.
        if (adminCfg != null)
            initAdmin(adminCfg);
        else if (!accountDetailsSrvc.adminExists())
            AdminTokenUtils.printAdminAccountBanner(appCfg.baseUrl(), tokenSrvc.getAdminCreationToken(), accCfg.signUpEnabled(), log);
    }

    /**
     * @param adminCfg Default administrator account configuration.
     */
    public void initAdmin(AdminConfiguration adminCfg) {
        // An existing account is updated in place rather than registered again. This branch
        // encodes the password itself before storing it, whereas the new-account branch hands the
        // plain password to register.
        if (accountDetailsSrvc.userExists(adminCfg.getEmail())) {
            accountsSrvc.save(adminCfg.getEmail(), acc -> {
                acc.setPassword(appCfg.passwordEncoder().encode(adminCfg.getPassword()));
                acc.setAdmin(true);
                // Clears any lock, so an account that was locked earlier becomes usable with the
                // configured credentials.
                acc.setLocked(false);

                return acc;
            });

            log.info("Admin account '{}' was updated according to the properties.", adminCfg.getEmail());
        }
        else {
            // A fixed country value is supplied because the admin configuration carries none.
            final Account acc = new Account().setEmail(adminCfg.getEmail())
                .setPassword(adminCfg.getPassword())
                .setCountry("Rest of the World")
                .setAdmin(true);

            accountsSrvc.register(acc);

            log.info("Admin account '{}' was created according to the properties.", adminCfg.getEmail());
        }
    }

    /**
     * Get all accounts.
     *
     * @return All accounts.
     */
    @Transactional
    public Iterable<Account> findAll() {
        // Delegates to the accounts service inside a transaction.
        return accountsSrvc.findAll();
    }

    /**
     * Delete account by id.
     *
     * @param accId Account ID.
     */
    public void delete(UUID accId) {
        // Deletion is refused with a localized message while the account has paid clusters.
        if (clusterSrvc.hasPaidClusters(accId))
            throw new IllegalStateException(GmcMessageSource.message("err.deleting-account-is-not-allowed-when-has-active-clusters"));

        // The accounts service deletes by email, so the id is first resolved to the account's
        // email.
        String email = accountsSrvc.findByAccountId(accId).getEmail();

        accountsSrvc.delete(email);
    }

    /**
     * Toggle admin flag on the account.
     *
     * @param accId Account ID.
     * @param admin Admin flag.
     */
    public void toggle(UUID accId, boolean admin) {
        String email = accountsSrvc.findByAccountId(accId).getEmail();

        accountsSrvc.save(email, acc -> {
            // The flag and the event change only on a real transition. For example, calling
            // toggle(id, true) on an account that is already admin changes nothing and publishes
            // nothing. The event is published from inside the mutator, before save returns.
            if (acc.isAdmin() != admin) {
                acc.setAdmin(admin);

                evtPublisher.publish(new Event(ACCOUNT_CHANGED_PERMISSIONS, acc));
            }

            return acc;
        });
    }

    /**
     * Update user detail.
     *
     * @param accId Account id.
     * @param changes Update user request.
     */
    public void updateUser(UUID accId, UpdateUserRequest changes) {
        // This pre-update snapshot supplies the lookup email for save, the account for the
        // password update and the failed-attempt count used to decide on the UNLOCKED event.
        Account original = accountsSrvc.findByAccountId(accId);

        if (changes.getEmail() != null && !original.getEmail().equalsIgnoreCase(changes.getEmail()) &&
            accountDetailsSrvc.hasAttachedOidcProvider(accId))
            throw new AccessDeniedException(GmcMessageSource.message("err.oidc-users-change-email-forbidden"));

        // Only non-null request fields are applied, so a request carrying just a phone number
        // leaves every other field as it was.
        Account updated = accountsSrvc.save(original.getEmail(), acc -> {
            if (changes.getEmail() != null)
                acc.setEmail(changes.getEmail());

            if (changes.getFirstName() != null)
                acc.setFirstName(changes.getFirstName());

            if (changes.getLastName() != null)
                acc.setLastName(changes.getLastName());

            if (changes.getPhone() != null)
                acc.setPhone(changes.getPhone());

            if (changes.getCountry() != null)
                acc.setCountry(changes.getCountry());

            if (changes.getCompany() != null)
                acc.setCompany(changes.getCompany());

            if (changes.getIndustry() != null)
                acc.setIndustry(changes.getIndustry());

            if (changes.getJobTitle() != null)
                acc.setJobTitle(changes.getJobTitle());

            if (changes.getPermitEmailContact() != null)
                acc.setPermitEmailContact(changes.getPermitEmailContact());

            if (changes.getPermitPhoneContact() != null)
                acc.setPermitPhoneContact(changes.getPermitPhoneContact());

            if (changes.getAdmin() != null)
                acc.setAdmin(changes.getAdmin());

            // Locking sets the failed attempts to Integer.MAX_VALUE and stamps the current clock
            // time. Unlocking resets both to zero.
            if (changes.getUserLocked() != null) {
                acc.setLocked(changes.getUserLocked());

                if (changes.getUserLocked()) {
                    acc.setFailedLoginAttempts(Integer.MAX_VALUE);
                    acc.setLastFailedLogin(clock.millis());
                }
                else {
                    acc.setFailedLoginAttempts(0);
                    acc.setLastFailedLogin(0L);
                }
            }

            return acc;
        });

        // Null or empty passwords are skipped. The update runs after save and is passed the
        // original snapshot.
        if (!F.isEmpty(changes.getPassword()))
            accountDetailsSrvc.updatePassword(original, changes.getPassword());

        // LOCKED_MANUALLY is published whenever the result is locked. UNLOCKED is published only
        // if the original failed attempts exceeded the configured maximum. For example, with a
        // maximum of 5, an original count of 6 publishes UNLOCKED, and a count of 3 publishes
        // nothing. A manually locked account holds Integer.MAX_VALUE, so unlocking it always
        // publishes UNLOCKED.
        if (changes.getUserLocked() != null) {
            if (updated.isLocked())
                evtPublisher.publish(new Event(LOCKED_MANUALLY, updated));
            else if (original.getFailedLoginAttempts() > accCfg.getAuthentication().getMaxAttempts())
                evtPublisher.publish(new Event(UNLOCKED, updated));
        }
    }

    /**
     * Register account on behalf of admin.
     *
     * @param acc Account.
     */
    public void register(Account acc) {
        // The account returned by create, not the argument, is the one carried by the event.
        acc = accountsSrvc.create(acc);

        evtPublisher.publish(new Event(ACCOUNT_CREATE_BY_ADMIN, acc));
    }

    /**
     * Register accounts from records.
     *
     * @param records Account records.
     * @return Records that failed to register, with fail reasons.
     */
    public Collection<AccountRecord> register(Collection<AccountRecord> records) {
        ArrayList<AccountRecord> errors = new ArrayList<>(records.size());

        for (AccountRecord record : records) {
            try {
                // All violation messages are joined with "|". For example, two violations "a" and
                // "b" give the fail reason "a|b".
                Set<ConstraintViolation<AccountRecord>> violations = validator.validate(record);

                if (!violations.isEmpty())
                    throw new IllegalArgumentException(String.join("|", mapToList(violations, ConstraintViolation::getMessage)));

                Account acc = new Account()
                        .setEmail(record.getEmail())
                        .setPassword(record.getPwd())
                        .setFirstName(record.getFirstName())
                        .setLastName(record.getLastName())
                        .setCompany(record.getCompany())
                        .setCountry(record.getCountry());

                // Goes through the single-account register, so each created account also publishes
                // ACCOUNT_CREATE_BY_ADMIN.
                register(acc);
            }
            catch (Exception e) {
                // Any exception fails only this record. A copy of the record gets the exception
                // message as its failReason, and the loop continues with the next record.
                errors.add(record.toBuilder().failReason(e.getMessage()).build());
            }
        }

        // An empty result means every record was registered.
        return errors;
    }
}
