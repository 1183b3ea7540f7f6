/*
 * Turns the directory entry of a user signing in over LDAP into an Account, taking first and last
 * names from their own attributes with the common name as a fallback. It also marks the user as
 * admin when any granted authority matches the configured role, ignoring case. With an account
 * store, the first sign-in saves a new account, while later sign-ins load the saved one and
 * refresh only its names and admin flag. Writing a user back to the directory is not supported.
 */
package org.renvano.gmc.config;

import java.util.Collection;
import java.util.UUID;

import org.renvano.gmc.dto.Account;
import org.renvano.gmc.service.IgniteAccountDetailsService;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.ldap.userdetails.UserDetailsContextMapper;

import static org.renvano.gmc.common.Utils.coalesce;
import static org.renvano.gmc.common.Utils.mapToSet;

/** Models core user information retrieved from an LDAP server. */
public class AccountLDAPContextMapper implements UserDetailsContextMapper {

    /** Role name to detect 'admin' user. */
    private final String role;

    /** Stored accounts: the account of a signed-in directory user is created or updated there ({@code null}: not stored). */
    private final IgniteAccountDetailsService detailsMgr;

    /**
     * @param role Role name to detect 'admin' user.
     */
    public AccountLDAPContextMapper(String role) {
        this(role, null);
    }

    /**
     * @param role Role name to detect 'admin' user.
     * @param detailsMgr Stored accounts.
     */
    public AccountLDAPContextMapper(String role, IgniteAccountDetailsService detailsMgr) {
        // Upper-cased once so the authority comparison in mapUserFromContext ignores case; a null
        // role throws here.
        this.role = role.toUpperCase();
        this.detailsMgr = detailsMgr;
    }

    /** {@inheritDoc} */
    @Override public UserDetails mapUserFromContext(DirContextOperations ctx, String username,
        Collection<? extends GrantedAuthority> authorities) {

        // For cn "Ada King Lovelace", the fallbacks are "Ada" and "Lovelace"; with no cn the array
        // is [""], so both fallbacks become empty.
        String[] cn = coalesce(ctx.getStringAttribute("cn"), "").split(" ");
        String firstName = coalesce(ctx.getStringAttribute("givenname"), cn[0]);
        String lastName = coalesce(ctx.getStringAttribute("sn"), cn.length > 1 ? cn[cn.length - 1] : "");

        boolean admin = mapToSet(authorities, a -> a.getAuthority().toUpperCase()).contains(role);

        // The name-based UUID makes the same username yield the same id on every sign-in.
        Account acc = new Account()
            .setId(UUID.nameUUIDFromBytes(username.getBytes()))
            .setEmail(username)
            .setFirstName(firstName)
            .setLastName(lastName)
            .setAdmin(admin)
            .setCompany(coalesce(ctx.getStringAttribute("o"), "n/a"))
            .setCountry(coalesce(ctx.getStringAttribute("c"), "Rest of the World"))
            .setIndustry("Other");

        // Without a store, a freshly built account is returned on every sign-in.
        if (detailsMgr == null)
            return acc;

        if (!detailsMgr.userExists(username)) {
            detailsMgr.createUser(acc);

            return acc;
        }

        // Company, country, industry and id keep their stored values; only the names and admin
        // flag follow the directory.
        Account stored = detailsMgr.loadUserByUsername(username)
            .setFirstName(acc.getFirstName())
            .setLastName(acc.getLastName())
            .setAdmin(admin);

        detailsMgr.updateUser(stored);

        return stored;
    }

    /** {@inheritDoc} */
    @Override public void mapUserToContext(UserDetails user, DirContextAdapter ctx) {
        throw new UnsupportedOperationException("LdapUserDetailsMapper only supports reading from a context. " +
            "Please use a subclass if mapUserToContext() is required.");
    }
}
