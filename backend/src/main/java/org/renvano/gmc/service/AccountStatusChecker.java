package org.renvano.gmc.service;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.config.AccountConfiguration;
import org.renvano.gmc.dto.Account;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsChecker;

/**
 * Checks that an account may act: it is not locked (manually or by too many failed logins) and, when activation is
 * on, it is activated.
 */
@RequiredArgsConstructor
public class AccountStatusChecker implements UserDetailsChecker {
    /** Account settings. */
    private final AccountConfiguration accCfg;

    /** {@inheritDoc} */
    @Override public void check(UserDetails user) {
        boolean tooManyAttempts = user instanceof Account acc &&
            acc.getFailedLoginAttempts() > accCfg.getAuthentication().getMaxAttempts();

        if (!user.isAccountNonLocked() || tooManyAttempts)
            throw new LockedException("Account is locked: " + user.getUsername());

        if (accCfg.getActivation().isEnabled() && !user.isEnabled())
            throw new DisabledException("Account is not activated: " + user.getUsername());
    }
}
