package org.renvano.gmc.services.account;

import java.util.UUID;

import org.renvano.gmc.dto.Account;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.service.AccountDetailsService;
import org.renvano.gmc.service.IgniteAccountDetailsService;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.ldap.search.LdapUserSearch;
import org.springframework.security.ldap.userdetails.LdapAuthoritiesPopulator;
import org.springframework.security.ldap.userdetails.LdapUserDetailsService;

/**
 * {@link AccountDetailsService} implementation for LDAP users.
 */
public class LdapAccountDetailsService
    extends LdapUserDetailsService
    implements AccountDetailsService {
    /** Account details service works with Ignite as a storage. */
    private final IgniteAccountDetailsService detailsMgr;

    /**
     * @param userSearch Strategy used to search users in LDAP directory.
     * @param authoritiesPopulator Strategy used to load authorities for a user.
     * @param detailsMgr Account details service based on Ignite as a storage.
     */
    public LdapAccountDetailsService(LdapUserSearch userSearch, LdapAuthoritiesPopulator authoritiesPopulator,
        IgniteAccountDetailsService detailsMgr) {
        super(userSearch, authoritiesPopulator);

        this.detailsMgr = detailsMgr;
    }

    /** {@inheritDoc} */
    @Override public UserDetails updatePassword(UserDetails user, String newPwd) {
        throw new UnsupportedOperationException("LDAP doesn't support reset password.");
    }

    /** {@inheritDoc} */
    @Override public boolean adminExists() {
        // Admin is always considered present in LDAP installation.
        return true;
    }

    /** {@inheritDoc} */
    @Override public Iterable<Account> findAll() {
        return detailsMgr.findAll();
    }

    /** {@inheritDoc} */
    public Account findByAccountId(UUID accId) {
        return detailsMgr.findByAccountId(accId);
    }

    /** {@inheritDoc} */
    public void deleteUser(UUID accId) {
        Account acc = findByAccountId(accId);

        deleteUser(acc.getUsername());
    }

    /** {@inheritDoc} */
    public void createUser(UserDetails user) {
        throw new UnsupportedOperationException("LDAP doesn't support create user.");
    }

    /** {@inheritDoc} */
    public void updateUser(UserDetails user) {
        throw new UnsupportedOperationException("LDAP doesn't support update user.");
    }

    /** {@inheritDoc} */
    public void deleteUser(String username) {
        throw new UnsupportedOperationException("LDAP doesn't support delete user.");
    }

    /** {@inheritDoc} */
    public void changePassword(String oldPwd, String newPwd) {
        throw new AccessDeniedException(GmcMessageSource.message("err.ldap-users-change-password-forbidden"));
    }

    /** {@inheritDoc} */
    @Override public boolean userExists(String username) {
        try {
            return loadUserByUsername(username) != null;
        }
        catch (UsernameNotFoundException ex) {
            return false;
        }
    }
}
