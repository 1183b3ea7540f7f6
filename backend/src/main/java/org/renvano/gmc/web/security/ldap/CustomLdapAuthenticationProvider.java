package org.renvano.gmc.web.security.ldap;

import org.springframework.security.authentication.AccountStatusUserDetailsChecker;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsChecker;
import org.springframework.security.ldap.authentication.LdapAuthenticationProvider;
import org.springframework.security.ldap.authentication.LdapAuthenticator;
import org.springframework.security.ldap.userdetails.LdapAuthoritiesPopulator;

/**
 * LDAP authentication provider that also checks the status (locked, disabled, expired) of the account
 * mapped from the LDAP entry before it authenticates the user.
 */
public class CustomLdapAuthenticationProvider extends LdapAuthenticationProvider {
    /** Account status checker. */
    private final UserDetailsChecker statusChecker = new AccountStatusUserDetailsChecker();

    /**
     * @param authenticator LDAP authenticator.
     * @param authoritiesPopulator Authorities populator.
     */
    public CustomLdapAuthenticationProvider(LdapAuthenticator authenticator,
        LdapAuthoritiesPopulator authoritiesPopulator) {
        super(authenticator, authoritiesPopulator);
    }

    /** {@inheritDoc} */
    @Override protected Authentication createSuccessfulAuthentication(UsernamePasswordAuthenticationToken auth,
        UserDetails user) {
        statusChecker.check(user);

        return super.createSuccessfulAuthentication(auth, user);
    }
}
