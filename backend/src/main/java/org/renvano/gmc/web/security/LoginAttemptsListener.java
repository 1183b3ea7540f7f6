/*
 * Reacts to Spring Security authentication events against the stored accounts. On a bad password,
 * it reloads the account by the login name, raises the failure count, records the time from the
 * clock and saves the account. When the count first passes the configured maximum, it logs this
 * and publishes a LOCKED event. On a success, it clears the count and timestamp, but only for an
 * Account principal that has failures recorded.
 */
package org.renvano.gmc.web.security;

import java.time.Clock;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.config.AccountConfiguration;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.event.AccountEventType;
import org.renvano.gmc.event.Event;
import org.renvano.gmc.event.EventPublisher;
import org.renvano.gmc.service.IgniteAccountDetailsService;
import org.springframework.context.event.EventListener;
import org.springframework.security.authentication.event.AuthenticationFailureBadCredentialsEvent;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;

/**
 * Counts failed logins of stored accounts: an account with more than {@code account.authentication.max-attempts}
 * failed logins in a row is locked (see {@code AccountStatusChecker}); a successful login resets the count.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class LoginAttemptsListener {
    /** Stored accounts. */
    private final IgniteAccountDetailsService accDetailsSrvc;

    /** Account settings. */
    private final AccountConfiguration accCfg;

    /** Event publisher. */
    private final EventPublisher evtPublisher;

    /** Clock. */
    private final Clock clock;

    /**
     * @param evt Failed login with a wrong password.
     */
    @EventListener
    public void onBadCredentials(AuthenticationFailureBadCredentialsEvent evt) {
        Account acc;

        try {
            acc = accDetailsSrvc.loadUserByUsername(evt.getAuthentication().getName());
        }
        catch (UsernameNotFoundException ignored) {
            // Names not found in the stored accounts have nothing to count, so the event is
            // ignored.
            return;
        }

        // Saturating increment: at Integer.MAX_VALUE the count stays put instead of overflowing to
        // a negative number.
        int attempts = acc.getFailedLoginAttempts() == Integer.MAX_VALUE ? Integer.MAX_VALUE
            : acc.getFailedLoginAttempts() + 1;

        acc.setFailedLoginAttempts(attempts);
        // Time of this failure in epoch milliseconds, taken from the injected clock.
        acc.setLastFailedLogin(clock.millis());

        // The count is saved before the lock check, so it persists even if publishing fails.
        accDetailsSrvc.updateUser(acc);

        // Equality rather than >= means the LOCKED event fires once per run of failures. With
        // maxAttempts 5, the sixth failure (attempts 6) publishes it, and the seventh and later do
        // not.
        if (attempts == accCfg.getAuthentication().getMaxAttempts() + 1) {
            log.info("Account locked after failed logins [accountId={}, attempts={}]", acc.getId(), attempts);

            evtPublisher.publish(new Event<>(AccountEventType.LOCKED, acc));
        }
    }

    /**
     * @param evt Successful login.
     */
    @EventListener
    public void onSuccess(AuthenticationSuccessEvent evt) {
        // Skips principals that are not Account, such as those from other providers, and skips
        // accounts already at zero, which avoids a write on every normal login.
        if (!(evt.getAuthentication().getPrincipal() instanceof Account principal) ||
            principal.getFailedLoginAttempts() == 0)
            return;

        try {
            // Reloads the account by e-mail and updates that copy, not the principal object held
            // by the authentication.
            Account acc = accDetailsSrvc.loadUserByUsername(principal.getEmail());

            acc.setFailedLoginAttempts(0);
            // 0L clears the last failure timestamp together with the count.
            acc.setLastFailedLogin(0L);

            accDetailsSrvc.updateUser(acc);
        }
        catch (UsernameNotFoundException ignored) {
            // Not a stored account.
        }
    }
}
