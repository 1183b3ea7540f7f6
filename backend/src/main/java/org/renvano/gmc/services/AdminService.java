/*
 * Carries out admin-side account changes and publishes an account event after each effective
 * change. Listing and the admin toggle go straight to the repository inside a transaction.
 * Deleting, creating and partial updates go through AccountsService. A partial update passes a
 * callback to AccountsService.save that edits the account, so only the fields present in the
 * request change.
 */
package org.renvano.gmc.services;

import java.util.UUID;

import org.renvano.gmc.config.AccountConfiguration;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.event.Event;
import org.renvano.gmc.event.EventPublisher;
import org.renvano.gmc.repositories.AccountsRepository;
import org.renvano.gmc.web.model.UpdateUserRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static java.lang.System.currentTimeMillis;
import static org.renvano.gmc.event.AccountEventType.ACCOUNT_CHANGED_PERMISSIONS;
import static org.renvano.gmc.event.AccountEventType.ACCOUNT_CREATE_BY_ADMIN;
import static org.renvano.gmc.event.AccountEventType.LOCKED_MANUALLY;
import static org.renvano.gmc.event.AccountEventType.UNLOCKED;

/**
 * Administrative operations on accounts.
 */
@Service
public class AdminService {
    private final AccountsService accountsSrv;

    private final AccountsRepository accountsRepo;

    private final EventPublisher evtPublisher;

    private final AccountConfiguration accCfg;

    public AdminService(
        AccountsRepository accountsRepo,
        AccountsService accountsSrv,
        EventPublisher evtPublisher,
        AccountConfiguration accCfg
    ) {
        this.accountsRepo = accountsRepo;
        this.accountsSrv = accountsSrv;
        this.evtPublisher = evtPublisher;
        this.accCfg = accCfg;
    }

    @Transactional
    public Iterable<Account> findAll() {
        return accountsRepo.findAll();
    }

    public void delete(UUID accId) {
        accountsSrv.delete(accId);
    }

    @Transactional
    public void toggle(UUID accId, boolean admin) {
        Account account = accountsRepo.findByAccountId(accId);

        // When the flag already matches the request, nothing is saved and no event is sent.
        if (account.isAdmin() != admin) {
            account.setAdmin(admin);
            accountsRepo.save(account.getId(), account);
            evtPublisher.publish(new Event(ACCOUNT_CHANGED_PERMISSIONS, account));
        }
    }

    /** Updates admin flag and lock state of the account. */
    public void updateUser(UUID accId, UpdateUserRequest params) {
        accountsSrv.save(accId, acc -> {
            // A null Boolean in the request means the field was not sent, so the current value is
            // kept; the check also keeps the unboxing below from failing.
            if (params.isAdmin() != null)
                acc.setAdmin(params.isAdmin());

            if (params.isUserLocked() != null) {
                acc.setLocked(params.isUserLocked());

                if (params.isUserLocked()) {
                    evtPublisher.publish(new Event(LOCKED_MANUALLY, acc));
                    // A manual lock sets the failed-attempt count to Integer.MAX_VALUE and stamps
                    // the last failure with the current time.
                    acc.setFailedLoginAttempts(Integer.MAX_VALUE);
                    acc.setLastFailedLogin(currentTimeMillis());
                }
                else {
                    // An unlock event is sent only when the count was above the configured
                    // maximum. For example, with a maximum of 5, a count of 7 publishes UNLOCKED,
                    // while a count of 3 does not; both are reset to zero below.
                    if (acc.getFailedLoginAttempts() > accCfg.getAuthentication().getMaxAttempts())
                        evtPublisher.publish(new Event(UNLOCKED, acc));

                    acc.setFailedLoginAttempts(0);
                    acc.setLastFailedLogin(0L);
                }
            }

            return acc;
        });
    }

    public void register(Account acc) {
        // The account returned by create is the one sent in the event, not the object that was
        // passed in.
        acc = accountsSrv.create(acc);

        evtPublisher.publish(new Event(ACCOUNT_CREATE_BY_ADMIN, acc));
    }
}
