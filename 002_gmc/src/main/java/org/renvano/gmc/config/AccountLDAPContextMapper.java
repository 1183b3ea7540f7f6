package org.renvano.gmc.config;

import java.util.Collection;
import java.util.UUID;

import org.renvano.gmc.dto.Account;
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

    /**
     * @param role Role name to detect 'admin' user.
     */
    public AccountLDAPContextMapper(String role) {
        this.role = role.toUpperCase();
    }

    /** {@inheritDoc} */
    @Override public UserDetails mapUserFromContext(DirContextOperations ctx, String username,
        Collection<? extends GrantedAuthority> authorities) {

        String[] cn = coalesce(ctx.getStringAttribute("cn"), "").split(" ");
        String firstName = coalesce(ctx.getStringAttribute("givenname"), cn[0]);
        String lastName = coalesce(ctx.getStringAttribute("sn"), cn.length > 1 ? cn[cn.length - 1] : "");

        boolean admin = mapToSet(authorities, a -> a.getAuthority().toUpperCase()).contains(role);

        return new Account()
            .setId(UUID.nameUUIDFromBytes(username.getBytes()))
            .setEmail(username)
            .setFirstName(firstName)
            .setLastName(lastName)
            .setAdmin(admin)
            .setCompany(coalesce(ctx.getStringAttribute("o"), "n/a"))
            .setCountry(coalesce(ctx.getStringAttribute("c"), "Rest of the World"))
            .setIndustry("Other");
    }

    /** {@inheritDoc} */
    @Override public void mapUserToContext(UserDetails user, DirContextAdapter ctx) {
        throw new UnsupportedOperationException("LdapUserDetailsMapper only supports reading from a context. " +
            "Please use a subclass if mapUserToContext() is required.");
    }
}
