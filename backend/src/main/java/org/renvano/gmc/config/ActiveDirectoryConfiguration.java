package org.renvano.gmc.config;

import java.util.UUID;

import org.renvano.gmc.dto.Account;
import org.renvano.gmc.service.AccountDetailsService;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.ldap.authentication.ad.ActiveDirectoryLdapAuthenticationProvider;

import static java.util.Collections.emptyList;

/**
 * Active Directory configuration.
 */
@Configuration
@ConfigurationProperties(prefix = "spring.activedirectory")
@ConditionalOnProperty(prefix = "spring.activedirectory", name = "urls")
public class ActiveDirectoryConfiguration {

    /** Active Directory domain. */
    private String domain;

    /** Ldap urls. */
    private String urls;

    /** The base DN from which the search for ldap context should be run (and which needs to be supplied in the URL). */
    private String rootDn;

    /** Admin role name which need to be provided by Active Directory. */
    private String adminRole = "Domain Admins";

    /** */
    @Bean
    @ConfigurationProperties(prefix = "spring.activedirectory.authentication-provider")
    public AuthenticationProvider authenticationProvider() {
        ActiveDirectoryLdapAuthenticationProvider provider = new ActiveDirectoryLdapAuthenticationProvider(domain, urls,
            rootDn);

        provider.setConvertSubErrorCodesToExceptions(true);

        // Bind with the credentials from the authentication request.
        provider.setUseAuthenticationRequestCredentials(true);

        provider.setUserDetailsContextMapper(new AccountLDAPContextMapper(adminRole));

        return provider;
    }

    /**
     * Primary {@link AccountDetailsService} bean that supports no account management,
     * because Active Directory accounts are only retrieved through authentication.
     */
    @Bean
    @Primary
    public AccountDetailsService noopUserDetailsManager() {
        return new NoopAccountDetailsService();
    }

    /**
     * @return Active Directory domain.
     */
    public String getDomain() {
        return domain;
    }

    /** @param domain Active Directory domain. */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * @return Ldap urls.
     */
    public String getUrls() {
        return urls;
    }

    /** @param urls Ldap urls.*/
    public void setUrls(String urls) {
        this.urls = urls;
    }

    /**
     * @return The base DN from which the search for ldap context should be run (and which needs to be supplied in the
     * URL).
     */
    public String getRootDn() {
        return rootDn;
    }

    /** @param rootDn The base DN from which the search for ldap context should be run (and which needs to be supplied
     * in the URL). */
    public void setRootDn(String rootDn) {
        this.rootDn = rootDn;
    }

    /**
     * @return Admin role name which need to be provided by Active Directory.
     */
    public String getAdminRole() {
        return adminRole;
    }

    /** @param adminRole Admin role name. */
    public void setAdminRole(String adminRole) {
        this.adminRole = adminRole;
    }

    /** Provides anonymous implementation which should not be used as a real account details service. */
    private static class NoopAccountDetailsService implements AccountDetailsService {
        /** {@inheritDoc} */
        @Override public boolean adminExists() {
            return true;
        }

        /** {@inheritDoc} */
        @Override public Iterable<Account> findAll() {
            return emptyList();
        }

        /** {@inheritDoc} */
        @Override public Account findByAccountId(UUID accId) {
            throw new UnsupportedOperationException("Active Directory doesn't support retrieving an account by its ID.");
        }

        /** {@inheritDoc} */
        @Override public void deleteUser(UUID accId) {
            throw new UnsupportedOperationException("Active Directory doesn't support deleting account.");
        }

        /** {@inheritDoc} */
        @Override public UserDetails updatePassword(UserDetails user, String newPwd) {
            throw new UnsupportedOperationException("Active Directory doesn't support changing account password.");
        }

        /** {@inheritDoc} */
        @Override public void createUser(UserDetails user) {
            throw new UnsupportedOperationException("Active Directory doesn't support creating account.");
        }

        /** {@inheritDoc} */
        @Override public void updateUser(UserDetails user) {
            throw new UnsupportedOperationException("Active Directory doesn't support updating account.");
        }

        /** {@inheritDoc} */
        @Override public void deleteUser(String username) {
            throw new UnsupportedOperationException("Active Directory doesn't support deleting account.");
        }

        /** {@inheritDoc} */
        @Override public void changePassword(String oldPwd, String newPwd) {
            throw new UnsupportedOperationException("Active Directory doesn't support changing account password.");
        }

        /** {@inheritDoc} */
        @Override public boolean userExists(String username) {
            throw new UnsupportedOperationException("Active Directory doesn't support retrieving account by it's " +
                "username.");
        }

        /** {@inheritDoc} */
        @Override public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
            throw new UnsupportedOperationException("Active Directory doesn't support retrieving account by it's " +
                "username.");
        }
    }
}
